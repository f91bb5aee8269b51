package ai.fenvatra.agent.bridge.context

/**
 * Carries its own string id, separate from ContextNodeId.
 */
case class RetrievedMemory(
    id: String,
    content: String,
    score: Double,
    source: String
)
