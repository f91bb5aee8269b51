/*
 * Requests a processor hands back for outside work: summarising nodes to a token target, or a
 * top-K memory query.
 */
package ai.fenvatra.agent.bridge.context

enum ContextEffect:
  case RequestSummary(sourceIds: List[ContextNodeId], targetTokens: Int, reason: SummaryReason)
  case RequestMemoryQuery(query: String, topK: Int)
