/*
 * Lists the seven standard context processors; each call to v1 builds fresh instances.
 */
package ai.fenvatra.agent.bridge.context

object DefaultProcessors:
  def v1: List[ContextProcessor] =
    List(
      ConversationNodeProcessor(),
      RulePinnedContextProcessor(),
      ActiveTaskProcessor(),
      ToolResultProcessor(),
      SummaryTriggerProcessor(),
      SummaryResultProcessor(),
      MemoryRetrievalProcessor()
    )
