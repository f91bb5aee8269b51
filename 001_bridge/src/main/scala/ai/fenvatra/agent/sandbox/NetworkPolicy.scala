package ai.fenvatra.agent.sandbox

/** What network access sandboxed commands get. */
enum NetworkPolicy:
  /** Every domain. */
  case Open
  /** No network. */
  case Deny
  /** Only these domains. */
  case Allow(domains: List[String])
