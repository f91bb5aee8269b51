/*
 * Describes one tool call with string-valued arguments; it is not a SessionLine and appears inside
 * MessageRecord.toolCalls.
 */
package ai.fenvatra.agent.bridge.session

case class ToolCallRecord(
  name: String,
  arguments: Map[String, String],
  status: Option[String] = None,
  summary: Option[String] = None,
  id: Option[String] = None,
)
