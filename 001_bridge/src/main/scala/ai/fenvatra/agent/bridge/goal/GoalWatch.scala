/*
 * Classifies goal status strings for the bridge: which ones a watcher should follow, which are
 * terminal, which phase label the UI shows, and when a result-stream loop must stop.
 */
package ai.fenvatra.agent.bridge.goal

import ai.fenvatra.agent.goal.GoalStatus

import scala.concurrent.duration.*

/** Pure goal-watch helpers. */
object GoalWatch:

  val WatchStatuses: Set[String] =
    Set(GoalStatus.Running.text, GoalStatus.Paused.text, GoalStatus.Blocked.text)

  val TerminalStatuses: Set[String] =
    Set(GoalStatus.Passed.text, GoalStatus.Failed.text, GoalStatus.Cancelled.text)

  def shouldWatch(status: String): Boolean = WatchStatuses.contains(status)

  def isTerminal(status: String): Boolean = TerminalStatuses.contains(status)

  /**
   * The AwaitingConfirm and Planning statuses share one label, terminal statuses all become
   * "finished", and anything unmatched (for example Running) falls through to "started".
   */
  def uiPhase(status: String): String =
    status match
      case GoalStatus.AwaitingConfirm.text | GoalStatus.Planning.text => "awaiting_confirm"
      case GoalStatus.Paused.text  => "paused"
      case GoalStatus.Blocked.text => "escalated"
      case s if isTerminal(s)      => "finished"
      case _                       => "started"

  val RestartBackoff: FiniteDuration = 1.second

  /** Returns true when a result-stream loop should keep going. */
  def shouldContinueStream(
      terminalSeen: Boolean,
      externalDone: Boolean,
      abortCompleted: Boolean,
      elapsedMs: Long,
      maxWall: Option[FiniteDuration]
  ): Boolean =
    // A None maxWall means no time limit; otherwise the comparison is strict, so with maxWall
    // 5.seconds an elapsedMs of 5000 already stops the loop.
    !terminalSeen && !externalDone && !abortCompleted && maxWall.forall(w => elapsedMs < w.toMillis)
