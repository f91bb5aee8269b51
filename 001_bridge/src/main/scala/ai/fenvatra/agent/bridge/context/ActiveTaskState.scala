/*
 * Holds the current task's goal, status, steps and evidence node ids; idle starts with an empty
 * goal.
 */
package ai.fenvatra.agent.bridge.context

case class ActiveTaskState(
    goal: String,
    status: TaskStatus,
    steps: Vector[TaskStep],
    evidenceIds: Vector[ContextNodeId]
)

object ActiveTaskState:
  val idle: ActiveTaskState = ActiveTaskState("", TaskStatus.Idle, Vector.empty, Vector.empty)
