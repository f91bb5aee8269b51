package ai.fenvatra.agent

/**
 * The class of a run's failure and what the user can do about it. `kind` is one of `auth`,
 * `rate_limit`, `context_overflow`, `model_not_found`, `timeout`, `network` or
 * `provider_unavailable`.
 */
final case class FaultInfo(kind: String, remedy: String)

object FaultInfo:
  private final case class Rule(kind: String, remedy: String, pattern: scala.util.matching.Regex)

  /** Checked in order; the first rule whose pattern occurs in the text wins. */
  private val Rules = List(
    Rule("context_overflow",
      "Shorten the conversation (/clear or /new) or pick a model with a larger context window.",
      "(?i)context[ _-]?length|context[ _-]?window|maximum context|too many tokens|prompt is too long".r),
    Rule("auth",
      "Check the provider's API key and that it may use this model.",
      "(?i)\\b(?:http|status)\\D{0,3}(?:401|403)\\b|unauthori[sz]ed|forbidden|invalid[ _-]?api[ _-]?key|authentication".r),
    Rule("rate_limit",
      "Wait a moment and retry, or raise the provider's rate limit or quota.",
      "(?i)\\b(?:http|status)\\D{0,3}429\\b|rate[ _-]?limit|too many requests|quota".r),
    Rule("model_not_found",
      "Pick a model the provider offers (/model).",
      "(?i)model[ _-]?not[ _-]?found|unknown model|no such model|model .{0,80}does not exist".r),
    Rule("timeout",
      "The provider did not answer in time; retry, or check the network.",
      "(?i)timed? ?out|timeout".r),
    Rule("network",
      "The provider cannot be reached; check its base URL and the network.",
      "(?i)connection refused|connect ?exception|unknown ?host|unresolved address|no route to host|connection reset|network is unreachable".r),
    Rule("provider_unavailable",
      "The provider failed on its side; retry later.",
      "(?i)\\b(?:http|status)\\D{0,3}5\\d\\d\\b|internal server error|bad gateway|service unavailable|overloaded".r)
  )

  /** Classifies a run's error text; `None` when no rule recognises it. */
  def fromText(text: String): Option[FaultInfo] =
    Rules.find(_.pattern.findFirstIn(text).isDefined).map(r => FaultInfo(r.kind, r.remedy))
