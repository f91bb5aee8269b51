package ai.fenvatra.agent.bridge

/**
 * A spawned-agent child run announced on the parent session's river (RunCreated):
 * its child runId → who+depth. The bridge tags the child's own live events
 * (ToolStarted/assistant/…) with this agent context, then closes the child run
 * (RunCompleted/RunFailed/RunCancelled/RunExhausted keyed by the child runId)
 * into a child card.
 */
final case class ChildRun(
    agentId: String,
    startedAt: Long,
    toolCalls: Int,
    depth: Int = 1,
    finalText: Option[String] = None,
    goalId: Option[String] = None,
    stepId: Option[String] = None,
    /** Goal that owns this child, from its own goalId or its parent run's. */
    ownerGoal: Option[String] = None,
    /** Display name for the agent. */
    name: String = ""
)
