/*
 * Asks for a long-term memory lookup on each non-blank user message, then appends one System node
 * per item when the MemoryRetrieved event returns.
 */
package ai.fenvatra.agent.bridge.context

import java.time.Instant

/** Requests long-term memory retrieval and folds returned items into state. */
class MemoryRetrievalProcessor(topK: Int = 5) extends ContextProcessor:
  override val name: String = "MemoryRetrievalProcessor"

  override def process(state: ContextState, event: ContextEvent): ContextProcessorResult =
    event match
      case ContextEvent.UserMessageReceived(text, _) if text.trim.nonEmpty =>
        // The query text is capped at its first 1000 characters, and topK defaults to 5.
        ContextProcessorResult(effects = List(ContextEffect.RequestMemoryQuery(text.take(1000), topK)))
      case ContextEvent.MemoryRetrieved(items) =>
        ContextProcessorResult(items.map(toMutation))
      case _ => ContextProcessorResult.empty

  private def toMutation(item: RetrievedMemory): ContextMutation =
    val content = s"[Retrieved memory: ${item.source}, score=${item.score}]\n${item.content}"
    // The id is "mem_" plus the item id, so a repeated item gets the same id; all such nodes share
    // the turn id "memory".
    ContextMutation.AppendNode(
      ContextNode(
        id = ContextNodeId.wrap(s"mem_${item.id}"),
        kind = ContextNodeKind.RetrievedMemory,
        role = ContextRole.System,
        content = content,
        turnId = "memory",
        createdAt = Instant.now()
      )
    )
