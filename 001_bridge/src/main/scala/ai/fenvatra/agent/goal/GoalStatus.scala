/*
 * Names the statuses a goal can have, each with the string its stored row carries.
 */
package ai.fenvatra.agent.goal

/** The status of a goal; `text` is the stored string. */
enum GoalStatus(val text: String):
  case Planning        extends GoalStatus("planning")
  case AwaitingConfirm extends GoalStatus("awaiting_confirm")
  /**
   * A blocked goal loop reads this stored text as its escalation answered `resume`, and runs the
   * step again.
   */
  case Running         extends GoalStatus("running")
  case Paused          extends GoalStatus("paused")
  case Blocked         extends GoalStatus("blocked")
  case Passed          extends GoalStatus("passed")
  case Failed          extends GoalStatus("failed")
  case Cancelled       extends GoalStatus("cancelled")
