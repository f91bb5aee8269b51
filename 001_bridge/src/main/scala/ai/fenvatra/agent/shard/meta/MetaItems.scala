package ai.fenvatra.agent.shard.meta

/** A goal as the Meta entity reports it (a row of `goals`). Times are ISO-8601 instants. */
final case class GoalItem(
  id: String,
  status: String,
  name: String,
  statement: String,
  acceptance: Option[String],
  originSessionId: String,
  controlSessionId: Option[String],
  teamId: String,
  projectId: String,
  currentStepIds: List[String],
  activeRunIds: List[String],
  confirmedAt: Option[String],
  createdAt: String,
  resultSummary: Option[String],
  escalateActions: List[String],
  workflowSnapshot: Option[String],
  budgetJson: Option[String],
  loopAgentId: Option[String],
  progressJson: Option[String]
)

/** A member of a team: the agent that holds the role. */
final case class TeamMemberItem(name: String, teamRole: String, agentId: String)

/** A member to create with a team; its declaration is the agent's `AgentDeclaration` as compact JSON. */
final case class TeamMemberPlan(name: String, teamRole: String, taskBrief: Option[String], declarationJson: Option[String])

/** One team with its members. `kind` is `team` for a team made by a user, `goal` for one made for a goal. */
final case class TeamItem(
  id: String,
  name: String,
  kind: String,
  status: String,
  projectId: Option[String],
  workspaceId: Option[String],
  originGoalId: Option[String],
  verifierAgentId: Option[String],
  defaultWorkflowSpec: Option[String],
  description: Option[String],
  members: Seq[TeamMemberItem]
)

/** A team in a listing: the same fields as a [[TeamItem]]. */
type TeamListItem = TeamItem

/** An agent (a row of `agents`) with the id of its latest run. */
final case class AgentListItem(
  id: String,
  name: String,
  status: String,
  projectId: Option[String],
  teamId: Option[String],
  teamRole: Option[String],
  model: Option[String],
  taskBrief: Option[String],
  declarationJson: Option[String],
  latestRunId: Option[String],
  createdAt: String
)

/** The open run of an agent and its session. */
final case class AgentRunTarget(sessionId: String, runId: String)

/** A scheduled job; `sessionId` is empty for a job that belongs to no session. */
final case class ScheduledJobItem(
  id: String,
  kind: String,
  status: String,
  sessionId: String,
  projectId: Option[String],
  cronExpr: String,
  timezone: String,
  nextFireAt: Option[String],
  title: Option[String],
  promptText: Option[String],
  targetKind: String,
  targetRef: Option[String]
)

/** One firing of a scheduled job. */
final case class ScheduledJobRunItem(
  id: String,
  jobId: String,
  sessionId: Option[String],
  status: String,
  startedAt: String,
  finishedAt: Option[String],
  summary: Option[String],
  error: Option[String],
  runId: Option[String]
)
