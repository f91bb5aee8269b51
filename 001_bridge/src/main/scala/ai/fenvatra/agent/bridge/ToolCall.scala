/*
 * A named tool invocation with string-valued arguments keyed by name.
 */
package ai.fenvatra.agent.bridge

case class ToolCall(name: String, arguments: Map[String, String])
