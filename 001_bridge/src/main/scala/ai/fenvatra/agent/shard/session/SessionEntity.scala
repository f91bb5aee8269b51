package ai.fenvatra.agent.shard.session

import ai.fenvatra.agent.channel.AgentAttachProtocol.{PlanBuildPayload, SubmitImage}
import ai.fenvatra.agent.channel.{ClientCommand, RouteResult, RunMode}
import ai.fenvatra.agent.runtime.db.{Tenancy, TenantCtx}
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.runtime.engine.{RunEvents, RunHandle, RunOutcome}
import ai.fenvatra.agent.shard.RuntimeDb
import io.circe.Json
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{ActorRef, Behavior}

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * The entity of one chat session. It owns the session's event log (`session_events`), numbering
 * each appended envelope by `seq` and storing the envelopes one after another in that order, and
 * the session's run: one run at a time, later messages queued as follow-ups that run in turn
 * ([[SessionRuns]] answers the routed commands).
 */
object SessionEntity:

  sealed trait Cmd
  object Cmd:
    /** Answers the session's current state. */
    final case class Snapshot(replyTo: ActorRef[State]) extends Cmd
    /** Stops the entity once every append it accepted is stored. */
    final case class Close(replyTo: ActorRef[Done]) extends Cmd
    /** Appends a live event (a payload with its `type`) to the log, stamped with the run and agent it belongs to. */
    final case class Live(event: Json, runId: Option[String], agentId: Option[String], replyTo: ActorRef[AppendReply]) extends Cmd
    /** A client command for this session, answered with what became of it. */
    final case class Route(cmd: ClientCommand, replyTo: ActorRef[RouteResult]) extends Cmd
    /** The session is now bound to the workspace with this hash. */
    final case class Bind(workspaceId: String) extends Cmd
    /** Answers the seq after which run `runId` of this session appends its events, while the entity remembers it. */
    final case class RunFrom(runId: String, replyTo: ActorRef[Option[Long]]) extends Cmd
    /** Answers, once run `runId` of this session has ended, its final text or its error. */
    final case class AwaitRun(runId: String, replyTo: ActorRef[Either[String, String]]) extends Cmd
    /**
     * Starts a run of `text` now, by `agentId`, as step `stepId` of goal `goalId`, fired by
     * `triggerKey` or called by run `parentRunId`: answered `accepted` with the run id, or `busy`
     * with the id of the live run.
     */
    final case class StartRun(text: String, agentId: Option[String], goalId: Option[String], stepId: Option[String],
        triggerKey: Option[String], replyTo: ActorRef[RouteResult], parentRunId: Option[String] = None) extends Cmd
    private[session] final case class Loaded(state: Try[State]) extends Cmd
    private[session] case object Drained extends Cmd
    private[session] final case class Prepared(runId: String, started: Try[RunHandle]) extends Cmd
    private[session] final case class RunEnded(runId: String, outcome: Try[RunOutcome]) extends Cmd
    private[session] final case class Reply(result: RouteResult, replyTo: ActorRef[RouteResult]) extends Cmd
    private[session] final case class OnEntity(body: () => Unit) extends Cmd

  /** A message waiting for the live run to end, with its images; a plan build names its plan. */
  final case class FollowUp(id: String, text: String, clientMessageId: Option[String], agentId: Option[String],
      planBuild: Option[PlanBuildPayload] = None, images: List[SubmitImage] = Nil)

  /** The session's live run; `handle` is set once the run has started, `cancelled` once a cancel was asked. */
  final case class LiveRun(runId: String, handle: Option[RunHandle], cancelled: Option[String])

  /** The session's tenant (with its project and bound workspace), the seq its next event gets, its mode and model, its run and queue. */
  final case class State(
    sessionId: String,
    tenant: TenantCtx,
    nextSeq: Long,
    mode: RunMode = RunMode.Agent,
    model: Option[String] = None,
    live: Option[LiveRun] = None,
    followUps: Vector[FollowUp] = Vector.empty,
    followUpsPaused: Boolean = false
  )

  /** The seq an appended event was stored at; `error` when it could not be stored. */
  final case class AppendReply(seq: Long, error: Option[String] = None)

  /** The envelope of a log entry: the payload first, then where it belongs and when it was made. */
  def envelope(event: Json, runId: Option[String], agentId: Option[String]): Json =
    Json.obj(
      "payload" -> event,
      "runId" -> runId.fold(Json.Null)(Json.fromString),
      "agentId" -> agentId.fold(Json.Null)(Json.fromString),
      "at" -> Json.fromString(Instant.now().toString)
    ).dropNullValues

  /** The mode named `text` (`agent`, `yolo`, `plan`, `ask`, any case). */
  def parseMode(text: String): Option[RunMode] = RunMode.values.find(_.toString.equalsIgnoreCase(text.trim))

  def apply(sessionId: String): Behavior[Cmd] =
    Behaviors.withStash(1000) { stash =>
      Behaviors.setup { ctx =>
        given ExecutionContext = AgentRuntimeDispatchers(ctx.system).db
        val tables = RuntimeDb.tables(ctx.system, AgentRuntimeDispatchers(ctx.system))
        val loaded = for
          row <- tables.read(r => (r.sessions.byId(sessionId), r.sessions.runSettings(sessionId)))
          max <- RuntimeDb.appendLog(ctx.system).sessionEvents.maxSeq(sessionId)
        yield
          val (session, (mode, modelSettings)) = row
          State(sessionId, session.fold(TenantCtx(Tenancy.DefaultTenant, None, None))(r =>
            TenantCtx(r.tenantId, r.projectId, r.workspaceId)), max + 1,
            mode.flatMap(parseMode).getOrElse(RunMode.Agent),
            modelSettings.flatMap(io.circe.parser.parse(_).toOption).flatMap(_.hcursor.get[String]("model").toOption))
        ctx.pipeToSelf(loaded)(Cmd.Loaded(_))
        Behaviors.receiveMessage {
          case Cmd.Loaded(Success(state)) => stash.unstashAll(new SessionRuns(ctx, state).behavior)
          case Cmd.Loaded(Failure(e)) =>
            ctx.log.error("session {} could not be loaded: {}", sessionId, e.getMessage)
            Behaviors.stopped
          case other =>
            stash.stash(other)
            Behaviors.same
        }
      }
    }

  /** The entity once loaded: its log appends, run lifecycle and routed commands. */
  private[session] final class SessionRuns(val ctx: ActorContext[Cmd], initial: State) extends SessionRouting:
    var state: State = initial
    private var lastAppend: Future[Unit] = Future.unit
    private val waiters = scala.collection.mutable.Map.empty[String, List[ActorRef[Either[String, String]]]]
    private val endedRuns = scala.collection.mutable.LinkedHashMap.empty[String, Either[String, String]]
    val ec: ExecutionContext = AgentRuntimeDispatchers(ctx.system).db
    private given ExecutionContext = ec

    /** Appends `event` at the next seq, after every earlier append is stored. */
    def append(event: Json, runId: Option[String], agentId: Option[String]): Future[Long] =
      val seq = state.nextSeq
      state = state.copy(nextSeq = seq + 1)
      val text = envelope(event, runId, agentId).noSpaces
      val stored = lastAppend.recover { case _ => () }.flatMap(_ =>
        RuntimeDb.appendLog(ctx.system).sessionEvents.append(state.sessionId, seq, text))
      lastAppend = stored
      stored.map(_ => seq)

    def behavior: Behavior[Cmd] =
      Behaviors.receiveMessage {
        case Cmd.Snapshot(replyTo) =>
          replyTo ! state
          Behaviors.same
        case Cmd.Live(event, runId, agentId, replyTo) =>
          val seq = state.nextSeq
          append(event, runId, agentId).onComplete(t => replyTo ! AppendReply(seq, t.failed.toOption.map(_.getMessage)))
          Behaviors.same
        case Cmd.Route(cmd, replyTo) =>
          route(cmd).onComplete {
            case Success(r) => ctx.self ! Cmd.Reply(r, replyTo)
            case Failure(e) => ctx.self ! Cmd.Reply(RouteResult("error", Option(e.getMessage).getOrElse(e.toString), ""), replyTo)
          }
          Behaviors.same
        case Cmd.StartRun(text, agentId, goalId, stepId, triggerKey, replyTo, parentRunId) =>
          replyTo ! startNow(text, agentId, goalId, stepId, triggerKey, parentRunId)
          Behaviors.same
        case Cmd.Reply(result, replyTo) =>
          replyTo ! result
          Behaviors.same
        case Cmd.OnEntity(body) =>
          body()
          Behaviors.same
        case Cmd.Bind(workspaceId) =>
          state = state.copy(tenant = state.tenant.copy(workspaceId = Some(workspaceId)))
          Behaviors.same
        case Cmd.Prepared(runId, started) =>
          started match
            case Success(handle) if state.live.exists(l => l.runId == runId && l.cancelled.isEmpty) =>
              state = state.copy(live = state.live.map(_.copy(handle = Some(handle))))
              ctx.pipeToSelf(handle.outcome)(Cmd.RunEnded(runId, _))
            case Success(handle) =>
              // Cancelled while it was being prepared.
              handle.cancel(state.live.flatMap(_.cancelled).getOrElse("cancelled"))
              ctx.pipeToSelf(handle.outcome)(Cmd.RunEnded(runId, _))
            case Failure(e) =>
              val error = Option(e.getMessage).getOrElse(e.toString)
              append(RunEvents.runFailed(runId, error), Some(runId), None)
              ctx.self ! Cmd.RunEnded(runId, Success(RunOutcome.Failed(error)))
          Behaviors.same
        case Cmd.RunEnded(runId, outcome) =>
          ended(runId, outcome.fold(e => RunOutcome.Failed(Option(e.getMessage).getOrElse(e.toString)), identity))
          Behaviors.same
        case Cmd.RunFrom(runId, replyTo) =>
          replyTo ! runStarts.get(runId)
          Behaviors.same
        case Cmd.AwaitRun(runId, replyTo) =>
          endedRuns.get(runId) match
            case Some(result) => replyTo ! result
            case None         => waiters.update(runId, replyTo :: waiters.getOrElse(runId, Nil))
          Behaviors.same
        case Cmd.Close(replyTo) =>
          ctx.pipeToSelf(lastAppend)(_ => Cmd.Drained)
          closing(replyTo)
        case Cmd.Loaded(_) | Cmd.Drained => Behaviors.same
      }

    /** Records the end of a run, tells those waiting for it, and starts the next queued follow-up. */
    private def ended(runId: String, outcome: RunOutcome): Unit =
      val (status, result) = outcome match
        case RunOutcome.Completed(text)   => ("completed", Right(text))
        case RunOutcome.Failed(error)     => ("failed", Left(error))
        case RunOutcome.Cancelled(reason) => ("cancelled", Left(s"cancelled: $reason"))
        case RunOutcome.Exhausted(reason) => ("exhausted", Left(reason))
      tables.write(_.runs.setStatus(runId, status, Instant.now()))
      checkpoint(state, runId, "end")
      endedRuns.update(runId, result)
      if endedRuns.size > 100 then endedRuns.remove(endedRuns.head._1)
      waiters.remove(runId).getOrElse(Nil).foreach(_ ! result)
      if state.live.exists(_.runId == runId) then
        state = state.copy(live = None)
        drainFollowUp()

    private def closing(replyTo: ActorRef[Done]): Behavior[Cmd] =
      Behaviors.receiveMessage {
        case Cmd.Drained =>
          replyTo ! Done
          Behaviors.stopped
        case _ => Behaviors.same
      }
