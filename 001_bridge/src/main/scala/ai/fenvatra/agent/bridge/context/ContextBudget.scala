/*
 * Token limits for context: an overall window, a retained target and per-section budgets; the
 * defaults' sections sum to 86000, under retainedTokens.
 */
package ai.fenvatra.agent.bridge.context

case class ContextBudget(
    maxTokens: Int = 128000,
    retainedTokens: Int = 96000,
    pinnedBudget: Int = 8000,
    headerBudget: Int = 16000,
    activeTaskBudget: Int = 4000,
    recentBudget: Int = 32000,
    summaryBudget: Int = 8000,
    memoryBudget: Int = 6000,
    toolPreviewBudget: Int = 12000
)
