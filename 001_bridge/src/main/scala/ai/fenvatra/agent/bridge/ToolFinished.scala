/*
 * ToolEvent variant with a ToolStatus and string key-value fields, shaped exactly like
 * ToolStarted.
 */
package ai.fenvatra.agent.bridge

case class ToolFinished(toolName: String, status: ToolStatus, fields: Map[String, String])
    extends ToolEvent
