package ai.fenvatra.agent.tool

/** The id of one tool call, as the model named it. */
type CallId = String

/** What a tool call came to, as the model is told. */
enum ToolObservation:
  case Success(payload: Map[String, String], summary: String)
  case Failed(error: String, recoverable: Boolean, summary: String)
  case Denied(reason: String)
  case Cancelled(reason: String)
  case TimedOut(durationMs: Long)

  /** True only for a call that succeeded. */
  def success: Boolean = this match
    case _: Success => true
    case _          => false
