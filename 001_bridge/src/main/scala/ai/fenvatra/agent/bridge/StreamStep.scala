package ai.fenvatra.agent.bridge

/** One agent-loop iteration: reasoning → tool calls → assistant text. */
final case class StreamStep(
    reasoning: Option[String] = None,
    toolIds: List[String] = Nil,
    text: Option[String] = None
)
