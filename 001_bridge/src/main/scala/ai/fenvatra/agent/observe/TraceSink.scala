package ai.fenvatra.agent.observe

/** Where trace spans are sent. */
trait TraceSink:
  /** Records one span. */
  def span(span: TraceSpan): Unit
