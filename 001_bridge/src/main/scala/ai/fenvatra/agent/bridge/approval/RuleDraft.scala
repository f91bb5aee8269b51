/*
 * Holds only tool and kind; Rule also carries scope and creation time.
 */
package ai.fenvatra.agent.bridge.approval

case class RuleDraft(tool: String, kind: RuleKind)
