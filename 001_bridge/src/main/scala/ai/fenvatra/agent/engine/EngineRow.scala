package ai.fenvatra.agent.engine

/** Where an engine comes from: built into the host, or installed from the local engine registry. */
enum EngineKind:
  case Builtin, Extension

/** The state of an engine's adapter: usable, disabled, or failed (its install or its process failed). */
enum AdapterPhase:
  case Ready, Disabled, Failed

/** The state of an engine's program. */
enum ProgramPhase:
  case Builtin, Installed, Missing, Installing

/** The state of an engine's process: none (built in, or not installed), stopped or running. */
enum ProcessPhase:
  case None, Stopped, Running

/** One output line of an engine install: its stream (`stdout` or `stderr`), its text, and its number in the install. */
final case class EngineLog(stream: String, text: String, seq: Long)

/**
 * One engine as the engine admin lists it.
 *
 * @param processDetail the pid of its running process
 * @param inRegistry    true when the local engine registry offers it
 * @param actions       the admin actions that apply to it now (`enable`, `disable`, `setDefault`, `install`,
 *                      `cancelInstall`, `uninstall`, `start`, `stop`)
 * @param installLog    the output of its last install
 */
final case class EngineRow(
  id: EngineId,
  kind: EngineKind,
  adapter: AdapterPhase,
  program: ProgramPhase,
  process: ProcessPhase,
  processDetail: Option[String],
  isDefault: Boolean,
  inRegistry: Boolean,
  actions: List[String],
  installLog: Seq[EngineLog]
)
