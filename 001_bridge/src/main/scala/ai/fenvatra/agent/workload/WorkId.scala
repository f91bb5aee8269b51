package ai.fenvatra.agent.workload

/** The id of a work item: a goal (its loop) or a run. */
opaque type WorkId = String

object WorkId:
  /** What a work id names. */
  enum Parts:
    case Goal(goalId: String)
    case Run(runId: String)

  private val GoalPrefix = "goal:"
  private val RunPrefix = "run:"

  /** The work of goal `goalId`: its loop. */
  def goal(goalId: String): WorkId = GoalPrefix + goalId

  /** The work of run `runId`. */
  def run(runId: String): WorkId = RunPrefix + runId

  /** The id as text, e.g. `goal:g1` or `run:r1`. */
  def value(id: WorkId): String = id

  def parts(id: WorkId): Parts =
    if id.startsWith(GoalPrefix) then Parts.Goal(id.drop(GoalPrefix.length))
    else Parts.Run(id.stripPrefix(RunPrefix))
