package ai.fenvatra.agent.storage.rel.table

import java.time.Instant

/**
 * A row of `goals`: a goal started from a session, with what its goal-updated snapshot carries.
 * `status` holds the `goal.GoalStatus` wire text; `workflowSnapshot`, `budgetJson` and
 * `progressJson` are JSON text.
 */
final case class Goal(
  id: String,
  originSessionId: String,
  teamId: String,
  name: String,
  statement: String,
  acceptance: Option[String],
  status: String,
  workflowSnapshot: Option[String],
  budgetJson: Option[String],
  loopAgentId: Option[String],
  resultSummary: Option[String],
  escalateActions: List[String],
  reason: Option[String],
  currentStepIds: List[String],
  activeRunIds: List[String],
  progressJson: Option[String],
  updatedAt: Option[Instant]
)
