/*
 * Immutable record of a tool name, context, reason and persistence flag.
 */
package ai.fenvatra.agent.bridge.approval

case class Request(
  tool: String,
  context: String,
  reason: String,
  canPersist: Boolean,
)
