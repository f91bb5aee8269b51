package ai.fenvatra.agent.bridge.goal

import ai.fenvatra.agent.shard.meta.{GoalItem, MetaEntity, MetaShard}
import ai.fenvatra.agent.workload.{ControlAck, WorkId, WorkloadHub, Workloads}
import ai.fenvatra.agent.runtime.db.Tenancy
import org.apache.pekko.util.Timeout

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/** Goal control for the bridge: escalation and pause/resume/cancel. */
final class GoalControl {
  /**
  * Asks the goal's Meta entity to resume an escalated goal and reports the
  * result; on success the goal is watched again.
  */
  def escalateResumeCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] = {
    // An empty tenant or app id falls back to the default, the same as a missing one.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    implicit val timeout: Timeout = Timeout(30.seconds)
    implicit val ec: ExecutionContext = bridgeCommands
    MetaShard.ref(system, tid, aid)
      .ask[MetaEntity.StatusResult](ref => MetaEntity.Cmd.EscalateResume(goalId, ref))
      .map { r =>
        if (r.ok) {
          writer.commandResult("EscalateResume", r.detail, "accepted", replay = false)
          // The goal is watched again only when the Meta entity reports ok.
          watchGoalIfActive(goalId)
        } else {
          writer.commandResult("EscalateResume", r.detail, "error", replay = false)
        }
      }
      .recover {
        // Ask timeouts and other failures end here. The future completes normally, and the watch
        // is not re-armed.
        case e: Throwable =>
          System.err.println(s"[EscalateResume] failed: ${e.getMessage}")
          writer.commandResult("EscalateResume", e.getMessage, "error", replay = false)
      }
  }

  /**
  * Asks the goal's Meta entity to fail an escalated goal and reports the result.
  */
  def escalateFailCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] = {
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    implicit val timeout: Timeout = Timeout(30.seconds)
    implicit val ec: ExecutionContext = bridgeCommands
    MetaShard.ref(system, tid, aid)
      .ask[MetaEntity.StatusResult](ref => MetaEntity.Cmd.EscalateFail(goalId, ref))
      .map { r =>
        if (r.ok) writer.commandResult("EscalateFail", r.detail, "accepted", replay = false)
        else writer.commandResult("EscalateFail", r.detail, "error", replay = false)
      }
      .recover {
        case e: Throwable =>
          System.err.println(s"[EscalateFail] failed: ${e.getMessage}")
          writer.commandResult("EscalateFail", e.getMessage, "error", replay = false)
      }
  }

  /**
  * Shared plumbing for the three goal-control commands: fetch the goal (for its
  * origin session), resolve the live work handle, apply the action, report the
  * ack, and report resolve failures/exceptions the same way (`name` is used as
  * the command-result name).
  */
  def goalHandleControl(name: String, goalId: String, tenantId: Option[String], appId: Option[String])(
    act: ai.fenvatra.agent.workload.WorkHandle => Future[ControlAck]): Future[Unit] = {
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    implicit val timeout: Timeout = Timeout(30.seconds)
    implicit val ec: ExecutionContext = bridgeCommands
    MetaShard.ref(system, tid, aid).ask[Either[String, GoalItem]](ref => MetaEntity.Cmd.GoalStatus(goalId, ref))
      .flatMap {
        // If the goal status lookup fails, no work handle is resolved and no action runs.
        case Left(err) => writer.commandResult(name, err, "error", replay = false); Future.unit
        case Right(g) =>
          // The work handle is looked up by the goal's origin session, so the goal status must be
          // fetched first.
          Workloads.resolve(WorkId.goal(goalId), g.originSessionId)(WorkloadHub.wiring).flatMap {
            case Left(fail) =>
              val s = fail.toString; writer.commandResult(name, s, "error", replay = false); Future.unit
            case Right(h) =>
              act(h).map {
                case ControlAck.Accepted => writer.commandResult(name, "ok", "accepted", replay = false)
                case ControlAck.Failed(d) => writer.commandResult(name, d, "error", replay = false)
                // Acks other than Accepted and Failed are reported as "rejected", with the ack's
                // toString as the detail.
                case other => writer.commandResult(name, other.toString, "rejected", replay = false)
              }
          }
      }
      .recover {
        // This includes a missed 30-second ask timeout. The returned future always succeeds, so
        // callers learn the outcome only from the command result.
        case e: Throwable => System.err.println(s"[$name] failed: ${e.getMessage}"); writer.commandResult(name, e.getMessage, "error", replay = false)
      }
  }

  // Pause/resume/cancel drive the goal's work handle; `ResumeGoal` re-arms the
  // goal watch once the control call completes.
  def pauseGoalCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] =
    goalHandleControl("PauseGoal", goalId, tenantId, appId)(_.control.pause())

  def resumeGoalCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] = {
    implicit val ec: ExecutionContext = bridgeCommands
    // The map runs whatever the control result was, because goalHandleControl recovers every
    // failure into a completed future. So the watch is re-armed even after an error or a rejected
    // ack.
    goalHandleControl("ResumeGoal", goalId, tenantId, appId)(_.control.resume())
      .map(_ => watchGoalIfActive(goalId))
  }

  def cancelGoalCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] =
    goalHandleControl("CancelGoal", goalId, tenantId, appId)(_.control.cancel("bridge"))
}
