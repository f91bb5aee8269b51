package ai.fenvatra.agent.bridge.goal

import ai.fenvatra.agent.bridge.OpenGoalStepCall
import ai.fenvatra.agent.goal.WorkflowSnapshot
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.meta.{GoalItem, MetaEntity, MetaShard}
import ai.fenvatra.agent.workload.{SteerAck, WorkId, WorkloadHub, Workloads}
import org.apache.pekko.util.Timeout

import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.*
import scala.util.{Failure, Success}

private[bridge] final class GoalControl:

  /** Sends a free-form steering note to a running goal's workload and reports the outcome
    * as a command result.
    */
  def steerGoalCmd(goalId: String, note: String, tenantId: Option[String], appId: Option[String]): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Empty tenant or app ids are treated as absent and replaced by the defaults.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    // If the ask takes longer than this, it fails and `recover` reports it as an error.
    given Timeout = Timeout(15.seconds)
    MetaShard.ref(using system)(tid, aid).ask[Either[String, GoalItem]](
      MetaEntity.Cmd.GoalStatus(goalId, _)
    ).flatMap {
      case Left(err) =>
        writer.commandResult("SteerGoal", err, "error", persist = false); Future.unit
      case Right(g) =>
        Workloads.resolve(WorkId.goal(goalId), g.originSessionId)(using WorkloadHub.wiring).flatMap {
          case Left(fail) =>
            writer.commandResult("SteerGoal", fail.toString, "error", persist = false); Future.unit
          case Right(h) =>
            h.steer match
              case None =>
                writer.commandResult("SteerGoal", "steer unsupported", "error", persist = false); Future.unit
              case Some(port) =>
                port.steer(note).map {
                  case SteerAck.Accepted =>
                    // Accepted only means the note was queued; the workload reads it at its next
                    // step boundary.
                    writer.commandResult("SteerGoal", "steer noted (digested at next step boundary)", "accepted", persist = false)
                  case SteerAck.Rejected(why) =>
                    writer.commandResult("SteerGoal", why, "error", persist = false)
                }
        }
    }.recover { case e: Throwable => writer.commandResult("SteerGoal", e.getMessage, "error", persist = false); () }

  /** Streams a goal's events into `sessionId`, with at most one watch per goal. When the
    * stream ends, the goal is watched again after a backoff if it is still active.
    */
  def watchGoal(goalId: String, sessionId: String, fromSeqOpt: Option[Long] = None): Unit =
    given ExecutionContext = bridgeCommands
    // The set add returns false when a watch for this goal already exists, so a second call does
    // nothing; an empty session id never starts a watch.
    if sessionId.nonEmpty && goalWatches.add(goalId) then
      val done = AtomicBoolean(false)
      // Poll the goal's status every 3s and flip `done` once it is terminal or missing,
      // so the stream stops.
      def scheduleCheck(): Unit = system.scheduler.scheduleOnce(3.seconds, () => {
        if !done.get() then
          goals().read(_.goals.byId(goalId)).onComplete {
            case Success(row) =>
              val st = row.map(_.status).getOrElse("")
              // A missing row reads as an empty status and counts as terminal, so the poll stops
              // instead of running forever.
              if GoalWatch.isTerminal(st) || st.isEmpty then done.set(true)
              else scheduleCheck()
            // A failed read keeps polling rather than ending the stream.
            case Failure(_) => scheduleCheck()
          }
      })
      scheduleCheck()
      val fromSeqF = fromSeqOpt match
        case Some(s) => Future.successful(s)
        // Without a given sequence, the stream starts at the session's current maximum, so only
        // events from now on are sent.
        case None    => currentMaxSeq(sessionId)
      fromSeqF.flatMap { seq =>
        openActiveGoalStepCalls(goalId, sessionId).flatMap { calls =>
          stream.streamGoal(sessionId, seq)(
            until = () => done.get(),
            liveGoalStepCalls = calls
          )
        }
      }.recover { case _ =>
        // Free the watch guard when the stream fails.
        goalWatches.remove(goalId)
      }.onComplete { _ =>
        // Setting `done` also stops the status poll from rescheduling itself. The guard must be
        // freed before the re-watch below, or that `watchGoal` call would be skipped.
        done.set(true)
        goalWatches.remove(goalId)
        // Re-watch the goal after a backoff if it is still active when the stream ends.
        goals().read(_.goals.byId(goalId)).foreach {
          case Some(row) if GoalWatch.shouldWatch(row.status) =>
            system.scheduler.scheduleOnce(
              GoalWatch.RestartBackoff,
              () => watchGoal(goalId, sessionId)
            )
          case Some(row) if row.status == ai.fenvatra.agent.goal.GoalStatus.Passed.text =>
            // A passed goal gets its pending follow-up attached.
            flushPendingFollowUpAttach(sessionId)
          case Some(_) => ()
          case None =>
            log.warn("goal {}: watch ended but goal row missing", goalId)
        }
      }

  def openActiveGoalStepCalls(goalId: String, sessionId: String): Future[Seq[OpenGoalStepCall]] =
    goals().read { repos =>
      repos.goals.byId(goalId) match
        case None => Nil
        case Some(row) =>
          // An unparsable snapshot is logged and ignored; names then fall back to the step id.
          val snap = row.workflowSnapshot.flatMap(raw =>
            WorkflowSnapshot.parse(raw) match
              case Right(s)  => Some(s)
              case Left(err) =>
                log.warn("goal {} workflow_snapshot parse failed: {}", goalId, err)
                None
          )
          row.activeRunIds.map { runId =>
            val stepId = repos.runs.byId(runId).flatMap(_.stepId).map(_.trim).filter(_.nonEmpty)
            val name = stepId
              .flatMap(sid => snap.flatMap(_.nodes.find(_.id == sid)).map(_.use.trim).filter(_.nonEmpty))
              .orElse(stepId)
              .getOrElse(runId)
            val agentId = name
            writer.withSessionId(sessionId) {
              // One started event is written per active run on every call, including each
              // re-watch, so the stream can track calls already in flight.
              writer.agentCallStarted(agentId, None, 1, name, Some(runId), None, Some(goalId), stepId)
            }
            OpenGoalStepCall(runId, agentId, goalId, stepId)
          }
    }

  /** Starts a watch for `goalId` if the goal is still active; `watchGoal` no-ops when a
    * watch for it already exists.
    */
  def watchGoalIfActive(goalId: String): Unit =
    given ExecutionContext = bridgeCommands
    goals().read(_.goals.byId(goalId)).foreach {
      case Some(row) if GoalWatch.shouldWatch(row.status) =>
        // An empty origin session id makes `watchGoal` do nothing.
        watchGoal(goalId, row.originSessionId)
      case _ => ()
    }

  def goalStatusCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] =
    given ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    given Timeout = Timeout(15.seconds)
    MetaShard.ref(using system)(tid, aid).ask[Either[String, GoalItem]](
      MetaEntity.Cmd.GoalStatus(goalId, _)
    ).map {
      case Left(err) => writer.commandResult("GoalStatus", err, "error", persist = false)
      case Right(g) =>
        writer.commandResult("GoalStatus", g.status, "accepted", goal = Some(goalJson(g)), persist = false)
    }.recover { case e: Throwable => writer.commandResult("GoalStatus", e.getMessage, "error", persist = false); () }
