/*
 * Three rule kinds: Cmd and Path hold prefixes, Args a pattern.
 */
package ai.fenvatra.agent.bridge.approval

enum RuleKind {
  case Cmd(prefix: String)
  case Path(prefix: String)
  case Args(pattern: String)
}
