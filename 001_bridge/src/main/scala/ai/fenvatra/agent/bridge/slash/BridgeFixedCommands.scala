/*
 * Holds a fixed set of slash command names and checks whether a given name is one of them,
 * ignoring surrounding whitespace and letter case.
 */
package ai.fenvatra.agent.bridge.slash

/** Bridge-specific fixed slash commands. */
object BridgeFixedCommands:
  /**
   * Entries must stay lowercase and trimmed, because isFixed normalizes its input before the
   * lookup.
   */
  val Names: Set[String] = Set(
    "agents", "clear", "confirm-goal", "confirmgoal", "context", "copy", "ctx",
    "debug", "delete-session", "exit-plan", "exit_plan", "history", "mode",
    "model", "new", "nodes", "reset", "restore", "resume", "rule", "sandbox",
    "sessions", "skills", "tasks", "title", "usage"
  )

  def isFixed(name: String): Boolean =
    // For example, " Reset " becomes "reset" and matches, while a blank name becomes "" and never
    // matches.
    Names.contains(name.trim.toLowerCase)
