package ai.fenvatra.agent.bridge

/**
 * Structured event about a tool invocation. Consumers can pattern-match on
 * the variants instead of parsing banner strings.
 */
trait ToolEvent {
  /**
   * Every variant carries the tool name, so events can be grouped per tool.
   */
  def toolName: String
}
