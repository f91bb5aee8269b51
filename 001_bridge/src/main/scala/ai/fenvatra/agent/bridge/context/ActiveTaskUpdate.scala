/*
 * A partial task change in which every field defaults to None or Nil, so callers set only the
 * parts that change.
 */
package ai.fenvatra.agent.bridge.context

case class ActiveTaskUpdate(
    goal: Option[String] = None,
    status: Option[TaskStatus] = None,
    addStep: Option[TaskStep] = None,
    completeStepId: Option[String] = None,
    addEvidence: List[ContextNodeId] = Nil
)
