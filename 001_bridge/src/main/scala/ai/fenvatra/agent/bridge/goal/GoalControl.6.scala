package ai.fenvatra.agent.bridge.goal

import ai.fenvatra.agent.goal.GoalStatus
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.meta.{GoalItem, MetaEntity, MetaShard}
import io.circe.syntax._
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Scheduler}
import org.apache.pekko.util.Timeout
import ai.fenvatra.agent.loop.Loop

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._

/**
 * Goal command and query handlers for the bridge; results are reported
 * through the `JsonEvents` writer.
 */
final class GoalControl {

  def deleteGoalCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] = {
    implicit val t: Timeout = Timeout(15.seconds)
    implicit def ec: ExecutionContext = bridgeCommands
    // An empty string is treated like an absent value and falls back to the default tenant. The
    // same applies to the app id below.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid).ask[Either[String, GoalItem]](r => MetaEntity.Cmd.DeleteGoal(goalId, r)).map {
      case Left(err) => writer.commandResult("DeleteGoal", err, "error")
      // Option(...) also turns a null projectId into None. An empty projectId is omitted as well.
      case Right(g)  => writer.commandResult("DeleteGoal", g.status, "accepted",
        projectId = Option(g.projectId).filter(_.nonEmpty), goal = Some(goalJson(g)))
    }.recover { case e => writer.commandResult("DeleteGoal", err = e.getMessage, stage = "error") }
  }

  // --- loop control / review ------------------------------------------------
  /** Generic wrapper: check that the goal exists, then run `run` and surface
   *  the [[Loop.StatusReply]] as a command result. `run` performs the actual
   *  loop call. */
  def loopControlCmd(name: String, goalId: String,
      tenantId: Option[String], appId: Option[String],
      run: (String, ActorSystem[?], ExecutionContext, Timeout) => Future[Loop.StatusReply]): Future[Unit] = {
    implicit val t: Timeout = Timeout(30.seconds)
    implicit def ec: ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    // The goal itself is discarded; this ask only checks that the goal exists before the loop is
    // touched.
    MetaShard.ref(system, tid, aid).ask[Either[String, GoalItem]](r => MetaEntity.Cmd.GoalStatus(goalId, r))
      .flatMap {
        case Left(err) =>
          writer.commandResult(name, err, "error")
          Future.unit
        // runGated recovers its own failures, so the recover below only sees failures of the
        // existence check.
        case Right(_) => runGated(name, goalId, run)
      }
      .recover {
        case e =>
          writer.commandResult(name, err = e.getMessage, stage = "error")
          ()
      }
  }

  def runGated(name: String, goalId: String,
      run: (String, ActorSystem[?], ExecutionContext, Timeout) => Future[Loop.StatusReply]): Future[Unit] = {
    implicit val t: Timeout = Timeout(30.seconds)
    implicit def ec: ExecutionContext = bridgeCommands
    // run is a function value and cannot take implicits, so the context and the 30-second timeout
    // are passed to it explicitly.
    run(goalId, system, ec, t).map { r =>
      if (r.ok) writer.commandResult(name, r.detail, "accepted")
      else writer.commandResult(name, r.detail, "error")
    }.recover {
      case e =>
        writer.commandResult(name, err = e.getMessage, stage = "error")
        ()
    }
  }

  /** Sends `cmd` to the goal's meta shard; when the reply is ok, re-reads the
   *  goal and reports it together with the reply's detail. */
  def goalEscalateCmd(name: String, goalId: String,
      tenantId: Option[String], appId: Option[String],
      cmd: ActorRef[MetaEntity.StatusResult] => MetaEntity.Cmd): Future[Unit] = {
    implicit val t: Timeout = Timeout(15.seconds)
    implicit def ec: ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid).ask[MetaEntity.StatusResult](cmd).flatMap { r =>
      if (r.ok)
        // The goal is re-read after an ok reply so the reported snapshot reflects the command. If
        // this read returns Left, the result is reported as an error even though the command was
        // applied.
        MetaShard.ref(system, tid, aid).ask[Either[String, GoalItem]](rr => MetaEntity.Cmd.GoalStatus(goalId, rr)).map {
          case Right(g) =>
            writer.commandResult(name, r.detail, "accepted", goal = Some(goalJson(g)))
          case Left(err) =>
            writer.commandResult(name, err, "error")
        }
      else Future(writer.commandResult(name, r.detail, "error"))(bridgeCommands)
    }.recover {
      case e => writer.commandResult(name, err = e.getMessage, stage = "error")
    }
  }

  // --- session attach --------------------------------------------------------

  /** Find the goal whose `originSessionId == sessionId` and which is paused on
   *  `AwaitingConfirm`. Multiple goals may match; we return the most recently
   *  updated one. */
  def resolveAwaitingGoalId(sessionId: String)(implicit ec: ExecutionContext): Future[Option[String]] =
    resolveGoalIdByStatuses(sessionId, Set(GoalStatus.AwaitingConfirm.text))

  /** Like [[resolveAwaitingGoalId]] but matches over an arbitrary status set. */
  def resolveGoalIdByStatuses(sessionId: String, statuses: Set[String])
      (implicit ec: ExecutionContext): Future[Option[String]] =
    // An empty session id returns None without querying the goals table.
    if (sessionId.isEmpty) Future.successful(None) else
      goals.read(_.goals.byOriginSession(sessionId)).map { rows =>
        // Rows with no updatedAt sort as EPOCH, so they lose to any dated row. sortBy is stable,
        // so among equal timestamps the row read last wins. No matching rows gives None.
        rows.filter(r => statuses.contains(r.status))
          .sortBy(_.updatedAt.getOrElse(Instant.EPOCH)).lastOption.map(_.id)
      }

  /** Latest goal whose `originSessionId == sessionId`, any status. Used by
   *  [[hydrateGoalOnAttach]]. */
  def resolveLatestGoal(sessionId: String)(implicit ec: ExecutionContext): Future[Option[ai.fenvatra.agent.storage.rel.table.Goal]] =
    if (sessionId.isEmpty) Future.successful(None) else
      goals.read(_.goals.byOriginSession(sessionId)).map { rows =>
        // Same ordering as resolveGoalIdByStatuses, but with no status filter, so a finished goal
        // can be returned.
        rows.sortBy(_.updatedAt.getOrElse(Instant.EPOCH)).lastOption
      }

  /** Push a goal-updated snapshot for the most recent goal on this session
   *  (if any) and start watching it when it still needs watching. Failures
   *  are ignored. */
  def hydrateGoalOnAttach(sessionId: String): Future[Unit] = {
    implicit def ec: ExecutionContext = bridgeCommands
    // Any failure here, including the members lookup, is swallowed by the recover below. The
    // caller's future always succeeds.
    resolveLatestGoal(sessionId).flatMap {
      case None => Future.unit
      case Some(row) =>
        ai.fenvatra.agent.loop.GoalMembers.json(ai.fenvatra.agent.shard.RuntimeDb.tables(system), row.teamId).map { members =>
          val phase = GoalWatch.uiPhase(row.status)
          val evt = ai.fenvatra.agent.loop.GoalNotify.event(row, phase, members = members)
          // The event is scoped to the attaching session rather than to whatever session is
          // current on the writer.
          writer.withSessionId(sessionId) {
            writer.goalUpdated(
              evt.goalId, evt.phase, evt.status, evt.name, evt.statement, evt.acceptance,
              evt.workflowJson, evt.membersJson, evt.budgetJson, evt.loopAgentId,
              evt.resultSummary, evt.escalateActions, evt.reason, evt.currentStepIds,
              evt.activeRunIds, evt.progressJson, evt.escalateKind)
          }
          // Watching starts only after the snapshot has been written, and only for statuses that
          // GoalWatch.shouldWatch accepts.
          if (GoalWatch.shouldWatch(row.status)) watchGoal(row.id, sessionId)
        }
    }.recover { case _ => () }
  }

  // Scheduler, actor system and execution context accessors for the other handlers.
  private def scheduler1: Scheduler = system.scheduler

  private def scheduler2: Scheduler = system.scheduler

  private def givenActorSystem2: ActorSystem[?] = system

  private def givenScheduler1: Scheduler = system.scheduler

  private def scheduler4: Scheduler = system.scheduler

  private def givenExecutionContext10: ExecutionContext = bridgeCommands

  private def scheduler5: Scheduler = system.scheduler

  private def scheduler6: Scheduler = system.scheduler

  private def scheduler7: Scheduler = system.scheduler

  private def givenScheduler2: Scheduler = system.scheduler

  private def scheduler8: Scheduler = system.scheduler

  private def givenScheduler3: Scheduler = system.scheduler

  private def scheduler9: Scheduler = system.scheduler

}
