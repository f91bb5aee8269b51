/*
 * Three-way tier: Blocked with a reason, Safe, or Guarded with an optional RuleDraft.
 */
package ai.fenvatra.agent.bridge.approval

enum Tier {
  case Blocked(reason: String)
  case Safe
  case Guarded(draft: Option[RuleDraft])
}
