/*
 * One chat-history turn: a role string paired with its text.
 */
package ai.fenvatra.agent.bridge

case class CliMessage(role: String, content: String)
