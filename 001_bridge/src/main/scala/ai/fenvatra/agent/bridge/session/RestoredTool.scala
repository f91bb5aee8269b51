/*
 * Holds one tool call's id, name, string arguments and status, listed in restored turns and steps.
 */
package ai.fenvatra.agent.bridge.session

case class RestoredTool(id: String, tool: String, args: Map[String, String], status: String, summary: Option[String])
