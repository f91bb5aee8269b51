/*
 * Folds a finished summary back into state as one RollingSummary node that replaces its source
 * nodes. The summary is accepted only if it still fits the current state; otherwise the result is
 * empty.
 */
package ai.fenvatra.agent.bridge.context

import java.time.Instant

/** Applies an externally-generated rolling summary back into context state. */
class SummaryResultProcessor extends ContextProcessor:
  override val name: String = "SummaryResultProcessor"

  override def process(state: ContextState, event: ContextEvent): ContextProcessorResult =
    event match
      case ContextEvent.SummaryReady(sourceIds, summary, atVersion) =>
        val sourceSet = sourceIds.toSet
        val existingIds = state.nodes.map(_.id).toSet
        // Ids already abstracted by some node; a source found here has been summarized before.
        val covered = state.nodes.flatMap(_.abstractsIds).toSet
        val duplicate = state.nodes.exists { node =>
          node.kind == ContextNodeKind.RollingSummary && node.abstractsIds.toSet == sourceSet
        }
        // This rejects summaries over fewer than two sources, over any id no longer in state, over
        // any already-covered id, over exactly the sources of an existing summary, or made at a
        // version above the state's version.
        if sourceIds.size < 2 ||
          !sourceSet.subsetOf(existingIds) ||
          sourceSet.exists(covered.contains) ||
          duplicate ||
          atVersion > state.version
        then ContextProcessorResult.empty
        else
          // The id is derived from the source ids, and the turn id records the version the summary
          // was made at, for example "summary_7".
          val summaryNode = ContextNode(
            id = ContextNodeId.derive(sourceIds),
            kind = ContextNodeKind.RollingSummary,
            role = ContextRole.System,
            content = s"[Context summary]\n$summary",
            turnId = s"summary_$atVersion",
            createdAt = Instant.now(),
            abstractsIds = sourceIds
          )
          ContextProcessorResult(List(
            ContextMutation.AbstractNodes(sourceIds, summaryNode)
          ))

      case _ => ContextProcessorResult.empty
