package ai.fenvatra.agent.bridge

/** An in-flight goal step to pre-seed into a fresh goal stream's childRuns. See
  * the `openCalls` streamGoal param. */
final case class OpenGoalStepCall(runId: String, agentId: String, goalId: String, stepId: Option[String] = None)
