package ai.fenvatra.agent.bridge.context

/**
 * Per-section token counts mirroring the ContextBudget sections, all defaulting to zero.
 */
case class TokenBreakdown(
    system: Int = 0,
    pinned: Int = 0,
    task: Int = 0,
    recent: Int = 0,
    summary: Int = 0,
    memory: Int = 0,
    tool: Int = 0,
    total: Int = 0,
    compressionRatio: Double = 0.0
)
