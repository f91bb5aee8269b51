package ai.fenvatra.agent.storage.rel.table

/**
 * A row of `runs`: one run of an agent in a session. `status` is `running`, `paused`,
 * `waiting_question`, `waiting_approval` or a terminal status. A waiting run keeps the envelope of
 * its pending approval or question (JSON text) so that a client attaching later can be asked again.
 */
final case class Run(
  id: String,
  sessionId: String,
  agentId: Option[String],
  parentRunId: Option[String],
  goalId: Option[String],
  stepId: Option[String],
  status: Option[String],
  runMode: Option[String],
  triggerKey: Option[String],
  pendingApprovalId: Option[String],
  pendingApprovalJson: Option[String],
  pendingQuestionId: Option[String],
  pendingQuestionJson: Option[String]
)
