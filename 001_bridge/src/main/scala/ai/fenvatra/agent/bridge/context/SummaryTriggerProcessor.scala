/*
 * Checks token pressure after each committed turn or tool execution and, when it is too high,
 * requests a summary of older unpinned nodes. No state is changed here; the summary comes back
 * later through SummaryReady.
 */
package ai.fenvatra.agent.bridge.context

/** Requests summarization once node tokens exceed the trigger share of the retained budget. */
class SummaryTriggerProcessor(
  triggerRatio: Double = 0.75,
  targetTokens: Int = 8000
) extends ContextProcessor:
  override val name: String = "SummaryTriggerProcessor"

  override def process(state: ContextState, event: ContextEvent): ContextProcessorResult =
    event match
      case ContextEvent.TurnCommitted(_) | ContextEvent.ToolExecuted(_, _, _, _, _) =>
        summarize(state)
      case _ => ContextProcessorResult.empty

  private def summarize(state: ContextState): ContextProcessorResult =
    val budget = state.budget.budget
    val total = state.nodes.map(_.approxTokens).sum
    // For example, 10000 retained tokens times 0.75 gives a threshold of 7500, so a node total of
    // 8000 triggers a request.
    val threshold = (budget.retainedTokens * triggerRatio).toInt
    if total <= threshold then ContextProcessorResult.empty
    else
      // The cut uses the full node count; for example, 30 nodes with none excluded give 18
      // candidates, which is below the cap of 20.
      val candidates = state.nodes
        .filterNot(n => n.pinned || n.kind == ContextNodeKind.SystemPrompt || n.kind == ContextNodeKind.PinnedIntent)
        .take(math.max(0, state.nodes.size - 12))
        .take(20)
      // A single candidate is not summarized, which matches SummaryResultProcessor rejecting
      // summaries over fewer than two sources.
      if candidates.size < 2 then ContextProcessorResult.empty
      else
        ContextProcessorResult(effects = List(
          ContextEffect.RequestSummary(
            candidates.map(_.id).toList,
            targetTokens,
            SummaryReason.TokenPressure
          )
        ))
