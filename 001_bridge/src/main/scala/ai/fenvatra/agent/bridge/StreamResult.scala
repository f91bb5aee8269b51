package ai.fenvatra.agent.bridge

/**
 * Outcome of one streamRun. success is false whenever no terminal event for the run arrived;
 * cancelled covers both abort and a RunCancelled frame.
 */
final case class StreamResult(
    success: Boolean,
    finalText: Option[String],
    tools: List[StreamedTool] = Nil,
    cancelled: Boolean = false,
    assistantText: Option[String] = None,
    reasoning: Option[String] = None,
    /** Per-iteration trace (reasoning/tools/text). */
    steps: List[StreamStep] = Nil,
    runCancelledReason: Option[String] = None,
    /** Why an unsuccessful turn failed: the terminal event's detail (RunFailed
      * error / RunExhausted reason), or the stream's own timeout/idle reason. */
    failureReason: Option[String] = None,
    /** Highest event seq this stream consumed (persisted). */
    lastSeq: Long = 0L,
    /** True when a failure reason was read from a terminal river event;
      * false for the stream's own timeout/idle failure. */
    hasWiredFail: Boolean = false
)
