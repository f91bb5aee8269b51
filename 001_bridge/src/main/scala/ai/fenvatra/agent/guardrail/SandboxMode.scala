package ai.fenvatra.agent.guardrail

/** The OS sandbox backends a sandboxed command can run under; `id` is the name users type. */
enum SandboxMode(val id: String):
  /** macOS `sandbox-exec`. */
  case Seatbelt extends SandboxMode("seatbelt")
  /** The sandbox-runtime executable `srt`. */
  case Srt extends SandboxMode("srt")
  /** No OS sandbox. */
  case Off extends SandboxMode("off")
