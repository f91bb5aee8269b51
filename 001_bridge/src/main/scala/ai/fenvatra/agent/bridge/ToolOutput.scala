package ai.fenvatra.agent.bridge

/** A single line of output from a tool. */
case class ToolOutput(toolName: String, line: String) extends ToolEvent
