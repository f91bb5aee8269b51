/*
 * Pairs a tool with a RuleKind, a RuleScope and a Long creation time.
 */
package ai.fenvatra.agent.bridge.approval

case class Rule(
  tool: String,
  kind: RuleKind,
  scope: RuleScope,
  createdAt: Long,
)
