/*
 * Extends Decision's two cases with Prompt, which carries a canPersist flag.
 */
package ai.fenvatra.agent.bridge.approval

enum Verdict {
  case Allow
  case Deny(reason: String)
  case Prompt(canPersist: Boolean)
}
