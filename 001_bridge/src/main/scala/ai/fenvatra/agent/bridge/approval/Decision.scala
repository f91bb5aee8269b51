/*
 * Two-way outcome: Allow, or Deny carrying a reason string.
 */
package ai.fenvatra.agent.bridge.approval

enum Decision {
  case Allow
  case Deny(reason: String)
}
