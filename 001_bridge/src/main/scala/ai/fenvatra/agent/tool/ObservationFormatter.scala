package ai.fenvatra.agent.tool

/** The prompt-visible text of a tool result. */
object ObservationFormatter:
  /**
   * Renders what the call of `toolName` came to: a success as its summary followed by its payload
   * fields in key order, any other outcome as one line that names it.
   */
  def format(toolName: String, observation: ToolObservation): String = observation match
    case ToolObservation.Success(payload, summary) =>
      val fields = payload.toVector.sortBy(_._1).map((k, v) => s"$k: $v")
      (s"[$toolName] ok: $summary" +: fields).mkString("\n")
    case ToolObservation.Failed(error, recoverable, summary) =>
      val retry = if recoverable then " (recoverable)" else ""
      val head = s"[$toolName] failed$retry: $error"
      if summary.isEmpty then head else s"$head\n$summary"
    case ToolObservation.Denied(reason)    => s"[$toolName] denied: $reason"
    case ToolObservation.Cancelled(reason) => s"[$toolName] cancelled: $reason"
    case ToolObservation.TimedOut(ms)      => s"[$toolName] timed out after $ms ms"
