/*
 * Holds one message as a SessionLine; role, content and ts must be supplied, unlike the context
 * records whose ts defaults to now, and every other field defaults to None.
 */
package ai.fenvatra.agent.bridge.session

import java.time.Instant

case class MessageRecord(
  role: String,
  content: String,
  ts: Instant,
  toolCalls: Option[List[ToolCallRecord]] = None,
  reasoning: Option[String] = None,
  toolCallId: Option[String] = None,
  toolStatus: Option[String] = None,
  id: Option[String] = None,
  origin: Option[String] = None,
  messageType: Option[String] = None,
  payloadJson: Option[String] = None,
  status: Option[String] = None,
) extends SessionLine
