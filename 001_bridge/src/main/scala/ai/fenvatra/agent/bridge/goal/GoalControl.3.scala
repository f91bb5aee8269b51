package ai.fenvatra.agent.bridge.goal

import ai.fenvatra.agent.bridge.BegunTurn
import ai.fenvatra.agent.channel.{AgentAttachProtocol, ClientCommand}
import ai.fenvatra.agent.loop.{GoalMembers, GoalNotify}
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{GoalItem, MetaEntity, MetaShard}
import ai.fenvatra.agent.shard.session.{FollowUpLanded, FollowUpSurface, SessionEntity, SessionShard}
import org.apache.pekko.actor.typed.Scheduler
import org.apache.pekko.util.Timeout

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

final class GoalControl {

  /** Applies a goal patch through the meta shard, reports the command result and
    * projects `goal.updated` to live subscribers. */
  def patchGoalCmd(goalId: String, patchJson: String, tenantId: Option[String],
      appId: Option[String]): Future[Unit] =
    given Timeout = Timeout(15.seconds)
    given Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    // A missing or empty tenant or app id falls back to the defaults.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid)
      .ask[Either[String, GoalItem]](rt => MetaEntity.Cmd.PatchGoal(goalId, patchJson, rt))
      .flatMap {
        case Left(err) =>
          writer.commandResult("PatchGoal", err, "error", broadcast = false); Future.unit
        case Right(g) =>
          GoalMembers.json(RuntimeDb.tables(system), g.teamId).flatMap { members =>
            writer.commandResult("PatchGoal", s"patched ${g.id}", "accepted",
              sessionId = Option(g.originSessionId).filter(_.nonEmpty), goal = Some(goalJson(g, members)),
              broadcast = false)
            GoalNotify.live(system, AgentAttachProtocol.Event.GoalUpdated(
              g.originSessionId, g.id, "awaiting_confirm", g.status, g.name, g.statement, g.acceptance,
              g.workflowSnapshot, members, g.budgetJson, g.loopAgentId,
              currentStepIds = g.currentStepIds, activeRunIds = g.activeRunIds,
              progressJson = g.progressJson.filter(_.nonEmpty)))
          }
      }
      .recover { case e =>
        // Catches the 15-second ask timeout and failures from the members lookup or notify, and
        // reports each as an error result.
        writer.commandResult("PatchGoal", e.getMessage, "error", broadcast = false); ()
      }

  /** Routes a follow-up command for a session through the channel and reports
   *  the routing result as a `command.result`. */
  def routeSessionFollowUp(sessionId: String, name: String, cmd: ClientCommand): Unit =
    given ExecutionContext = bridgeCommands
    // Captured before routing so the check after the result can tell whether the run that was live
    // then is still the session's current run.
    val preRouteRunId = turnFor(sessionId).runId
    channel.route(sessionId, cmd).onComplete {
      case Success(result) =>
        writer.withSessionId(sessionId) {
          writer.commandResult(name, result.detail, result.status)
        }
        // The follow-up projection is refreshed after every routing reply, accepted or not.
        emitLatestFollowUpProjection(sessionId)
        // An accepted pause may still need the drained run attached.
        if result.status == "accepted" && name == "FollowUpPause" &&
            pauseDrainNeedsAttach(
              followUpDrainSeen.get(sessionId),
              result.targetId,
              sessionId
            )
        then attachEngineRun(sessionId, result.targetId)
        // Request cancel settlement only while the run that was live before
        // routing is still the session's current run.
        if result.status == "accepted" && name == "InterruptWithMessage" then
          val t = turnFor(sessionId)
          if t.runId == preRouteRunId then t.requestCancelSettlement()
      case Failure(error) =>
        writer.withSessionId(sessionId) {
          writer.commandResult(name, error.getMessage, "error")
        }
    }

  def emitLatestFollowUpProjection(sessionId: String): Unit =
    given Timeout = Timeout(15.seconds)
    given Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    SessionShard.ref(system, sessionId).ask[SessionEntity.State](rt => SessionEntity.Cmd.Snapshot(rt)).onComplete {
      case Success(st) =>
        val surface = FollowUpSurface.from(st)
        writer.withSessionId(sessionId) {
          writer.followUpChanged(surface.paused, surface.itemsJson, surface.notice)
        }
      case Failure(e) =>
        // A failed snapshot is only logged, and no follow-up change is sent.
        System.err.println(s"[FollowUp] snapshot $sessionId failed: ${e.getMessage}")
    }

  /** A backend drained a follow-up turn. Incomplete or already seen drains are
    * ignored; while the session is routing the attach is deferred, otherwise the
    * drained run is attached right away. */
  def noteFollowUpDrained(landed: FollowUpLanded): Unit =
    if landed.sessionId.isEmpty then log.warn("FollowUpDrained ignored: empty sessionId")
    else if landed.runId.isEmpty then
      log.warn("session {}: FollowUpDrained missing runId — cannot attach stream", landed.sessionId)
    else if followUpDrainSeen.get(landed.sessionId).contains(landed.runId) then ()
    else
      // Only the latest run id per session is kept, so an older run arriving after a newer one is
      // not treated as seen.
      followUpDrainSeen.update(landed.sessionId, landed.runId)
      if turnFor(landed.sessionId).isRouting then
        // The routing turn holds the slot; attach once it has settled.
        rememberPending(landed)
      else attachEngineRun(landed.sessionId, landed.runId, landed.clientMessageId, landed.text)

  /** Attaches the follow-up that was deferred for the session, if any. */
  def flushPendingFollowUpAttach(sessionId: String): Unit =
    // The entry is removed before attaching; if the attach defers again, rememberPending stores a
    // fresh entry.
    pendingFollowUpAttach.remove(sessionId).foreach { landed =>
      attachEngineRun(landed.sessionId, landed.runId, landed.clientMessageId, landed.text)
    }

  /** Stores the deferred follow-up for its session. A repeat of the same run keeps
    * the latest non-empty text and client message id. */
  private def rememberPending(landed: FollowUpLanded): Unit =
    pendingFollowUpAttach.updateWith(landed.sessionId) {
      case Some(prev) if prev.runId == landed.runId =>
        Some(prev.copy(
          text = if landed.text.nonEmpty then landed.text else prev.text,
          clientMessageId = landed.clientMessageId.orElse(prev.clientMessageId)
        ))
      // A different run replaces the stored one, so at most one deferred follow-up exists per
      // session.
      case _ => Some(landed)
    }

  /** Streams an already-created engine run into the session's turn, or defers it
    * when the turn slot is taken. */
  def attachEngineRun(sessionId: String, runId: String, clientMessageId: Option[String] = None, text: String = ""): Unit =
    given ExecutionContext = bridgeCommands
    val turn = turnFor(sessionId)
    if turn.isRouting then
      // A run the routing turn already holds is neither deferred nor attached a second time.
      if !turn.runId.contains(runId) then
        // Another route still holds the turn; defer this run.
        rememberPending(FollowUpLanded(sessionId, runId, text, clientMessageId))
        ()
    else
      turn.tryBegin() match
        case Some(BegunTurn(abort, generation)) =>
          turn.setTurnRunId(Some(runId))
          writer.withSessionId(sessionId) {
            // Without a client message id, the run id stands in as the turn's message id.
            writer.turnStarted(runId, clientMessageId.orElse(Some(runId)), text)
            writer.withTurnId(runId)
          }
          // Streaming resumes from the session's current max sequence, so events already recorded
          // are not replayed.
          currentMaxSeq(sessionId).foreach { fromSeq =>
            stream().streamRun(sessionId, runId, fromSeq, abort.future).onComplete { r =>
              // Settle only if the current turn is still this stream's generation;
              // a newer turn may have started in the meantime.
              r match
                // A completed abort counts as cancelled even when the stream outcome itself does
                // not report a cancel.
                case Success(outcome) if turn.generationMatches(generation) =>
                  turn.settle(
                    outcome.cancelled || abort.isCompleted,
                    outcome.success,
                    outcome.runCancelledReason
                  )
                  flushPendingFollowUpAttach(sessionId)
                case Failure(e) if turn.generationMatches(generation) =>
                  writer.withSessionId(sessionId) { writer.error(e.getMessage) }
                  // A failed stream settles as neither cancelled nor successful.
                  turn.settle(false, false)
                  flushPendingFollowUpAttach(sessionId)
                // A result from an older generation changes nothing and does not flush, because a
                // newer turn owns the slot.
                case _ => ()
            }
          }
        // The slot was taken between the routing check and tryBegin, so the run is kept for the
        // next flush.
        case None =>
          log.warn("session {}: attachEngineRun tryBegin lost race; deferring runId={}", sessionId, runId)
          rememberPending(FollowUpLanded(sessionId, runId, text, clientMessageId))
}
