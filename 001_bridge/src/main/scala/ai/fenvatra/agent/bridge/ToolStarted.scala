/*
 * ToolEvent variant with the same fields as ToolFinished: a ToolStatus plus string key-value
 * fields.
 */
package ai.fenvatra.agent.bridge

case class ToolStarted(toolName: String, status: ToolStatus, fields: Map[String, String])
    extends ToolEvent
