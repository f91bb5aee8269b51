package ai.fenvatra.agent.bridge.session

/** Restored turn data for session restoration */
case class RestoredTurn(
  turnId: String,
  userText: String,
  assistantText: String,
  thinking: Option[String],
  tools: List[RestoredTool],
  tokensUsed: Option[Int],
  // Ordered agent steps.
  steps: List[RestoredStep] = Nil,
  origin: Option[String] = None,
  userMessageType: Option[String] = None,
  planId: Option[String] = None,
  planName: Option[String] = None,
  supersedes: Option[String] = None,
  supersedesFailed: Boolean = false,
  assistantMessageType: Option[String] = None,
  goalId: Option[String] = None,
  goalStatus: Option[String] = None,
  goalStepId: Option[String] = None,
  goalAgentName: Option[String] = None,
  goalVerdict: Option[String] = None,
  failed: Boolean = false
)
