package ai.fenvatra.agent.workload

import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.RouteResult
import ai.fenvatra.agent.shard.session.{SessionEntity, SessionShard}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout

import scala.annotation.targetName
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/** Why no live work item answers an id; its text is the reason. */
final case class WorkMissing(detail: String):
  override def toString: String = detail

/** What resolving work needs: the actor system whose sessions run it (none before `WorkloadHub.start`). */
final class WorkWiring private[workload] (val system: Option[ActorSystem[?]])

/** Finds live work items. */
object Workloads:
  private given Timeout = Timeout(15.seconds)

  /**
   * The live work item `id` of session `sessionId`: a goal whose loop runs, or the session's live
   * run; `Left` when none is live.
   */
  def resolve(id: WorkId, sessionId: String)(implicit wiring: WorkWiring): Future[Either[WorkMissing, WorkHandle]] =
    WorkloadHub.live(id) match
      case Some(handle) => Future.successful(Right(handle))
      case None =>
        WorkId.parts(id) match
          case WorkId.Parts.Goal(goalId) => Future.successful(Left(WorkMissing(s"goal $goalId has no live loop")))
          case WorkId.Parts.Run(runId) =>
            wiring.system match
              case None => Future.successful(Left(WorkMissing("workloads are not started")))
              case Some(system) =>
                given ExecutionContext = system.executionContext
                SessionShard.ref(system, sessionId).ask[SessionEntity.State](SessionEntity.Cmd.Snapshot(_)).map { state =>
                  if state.live.exists(_.runId == runId) then Right(RunWork(system, sessionId, runId))
                  else Left(WorkMissing(s"run $runId is not live in session $sessionId"))
                }

  /** [[resolve]] with the wiring as a plain argument. */
  @targetName("resolveWith")
  def resolve(id: WorkId, sessionId: String, wiring: WorkWiring): Future[Either[WorkMissing, WorkHandle]] =
    resolve(id, sessionId)(using wiring)

/** A live run of a session: steered and cancelled through its session; it has no pause of its own. */
private final class RunWork(system: ActorSystem[?], sessionId: String, runId: String) extends WorkHandle:
  private given Timeout = Timeout(15.seconds)
  private given ExecutionContext = system.executionContext
  private def route(cmd: Command): Future[RouteResult] =
    SessionShard.ref(system, sessionId).ask[RouteResult](SessionEntity.Cmd.Route(cmd, _))

  val steer: Option[SteerPort] = Some(note =>
    route(Command.SteerMsg(sessionId, note, Some(runId), None)).map(r =>
      if r.status == "accepted" then SteerAck.Accepted else SteerAck.Rejected(r.detail)))

  val control: WorkControl = new WorkControl:
    def pause(): Future[ControlAck] = Future.successful(ControlAck.Unsupported("pause"))
    def resume(): Future[ControlAck] = Future.successful(ControlAck.Unsupported("resume"))
    def cancel(reason: String): Future[ControlAck] =
      route(Command.CancelRun(sessionId, runId, reason)).map(r =>
        if r.status == "accepted" then ControlAck.Accepted else ControlAck.Failed(r.detail))
