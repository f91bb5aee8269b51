package ai.fenvatra.agent.channel

/** What became of a message handed to an engine session: queued, steered into the live run, started as a run, or refused. */
enum Admit:
  /** Queued behind the live run; `detail` is the follow-up's id. */
  case Queued(detail: String)
  /** Added to the live run `runId`. */
  case Steered(runId: String)
  /** Started as run `runId`. */
  case Accepted(runId: String)
  /** Refused, for the reason in `detail`. */
  case Rejected(detail: String)

  /** The status a command result reports: `queued`, `steered`, `accepted` or `rejected`. */
  def status: String = this match
    case Queued(_)   => "queued"
    case Steered(_)  => "steered"
    case Accepted(_) => "accepted"
    case Rejected(_) => "rejected"

  /** The id the admission concerns (the follow-up or the run), or the reason of a refusal. */
  def targetId: String = this match
    case Queued(detail)   => detail
    case Steered(runId)   => runId
    case Accepted(runId)  => runId
    case Rejected(detail) => detail
