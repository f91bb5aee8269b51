package ai.fenvatra.agent.bridge.session

/** Restored agent step data for session restoration. */
case class RestoredStep(
  reasoning: Option[String] = None,
  tools:     List[RestoredTool] = Nil,
  text:      Option[String] = None,
  textBeforeTools: Boolean = false,
  plan:      Option[RestoredPlan] = None
)
