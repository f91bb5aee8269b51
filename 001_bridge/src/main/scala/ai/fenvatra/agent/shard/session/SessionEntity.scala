package ai.fenvatra.agent.shard.session

import ai.fenvatra.agent.runtime.db.{Tenancy, TenantCtx}
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.RuntimeDb
import io.circe.Json
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors, StashBuffer}
import org.apache.pekko.actor.typed.{ActorRef, Behavior}

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * The entity of one chat session: it owns the session's event log (`session_events`), numbering
 * each appended envelope by `seq` and storing the envelopes one after another in that order.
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
    private[session] final case class Loaded(state: Try[State]) extends Cmd
    private[session] final case class Stored(seq: Long, outcome: Try[Unit], replyTo: ActorRef[AppendReply]) extends Cmd
    private[session] case object Drained extends Cmd

  /** The session's tenant (with its project and bound workspace) and the seq its next event gets. */
  final case class State(sessionId: String, tenant: TenantCtx, nextSeq: Long)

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

  def apply(sessionId: String): Behavior[Cmd] =
    Behaviors.withStash(1000) { stash =>
      Behaviors.setup { ctx =>
        given ExecutionContext = AgentRuntimeDispatchers(ctx.system).db
        val tables = RuntimeDb.tables(ctx.system, AgentRuntimeDispatchers(ctx.system))
        val loaded = for
          row <- tables.read(_.sessions.byId(sessionId))
          max <- RuntimeDb.appendLog(ctx.system).sessionEvents.maxSeq(sessionId)
        yield State(sessionId, row.fold(TenantCtx(Tenancy.DefaultTenant, None, None))(r =>
          TenantCtx(r.tenantId, r.projectId, r.workspaceId)), max + 1)
        ctx.pipeToSelf(loaded)(Cmd.Loaded(_))
        Behaviors.receiveMessage {
          case Cmd.Loaded(Success(state)) => stash.unstashAll(running(ctx, state, Future.unit))
          case Cmd.Loaded(Failure(e)) =>
            ctx.log.error("session {} could not be loaded: {}", sessionId, e.getMessage)
            Behaviors.stopped
          case other =>
            stash.stash(other)
            Behaviors.same
        }
      }
    }

  private def running(ctx: ActorContext[Cmd], state: State, lastAppend: Future[Unit]): Behavior[Cmd] =
    given ExecutionContext = AgentRuntimeDispatchers(ctx.system).db
    Behaviors.receiveMessage {
      case Cmd.Snapshot(replyTo) =>
        replyTo ! state
        Behaviors.same
      case Cmd.Live(event, runId, agentId, replyTo) =>
        val seq = state.nextSeq
        val text = envelope(event, runId, agentId).noSpaces
        // Each append starts when the one before it is stored, so the log fills in seq order.
        val stored = lastAppend.recover { case _ => () }.flatMap(_ =>
          RuntimeDb.appendLog(ctx.system).sessionEvents.append(state.sessionId, seq, text))
        ctx.pipeToSelf(stored)(Cmd.Stored(seq, _, replyTo))
        running(ctx, state.copy(nextSeq = seq + 1), stored)
      case Cmd.Stored(seq, outcome, replyTo) =>
        replyTo ! AppendReply(seq, outcome.failed.toOption.map(_.getMessage))
        Behaviors.same
      case Cmd.Close(replyTo) =>
        ctx.pipeToSelf(lastAppend)(_ => Cmd.Drained)
        closing(replyTo)
      case Cmd.Loaded(_) | Cmd.Drained => Behaviors.same
    }

  private def closing(replyTo: ActorRef[Done]): Behavior[Cmd] =
    Behaviors.receiveMessage {
      case Cmd.Drained =>
        replyTo ! Done
        Behaviors.stopped
      case Cmd.Stored(seq, outcome, r) =>
        r ! AppendReply(seq, outcome.failed.toOption.map(_.getMessage))
        Behaviors.same
      case _ => Behaviors.same
    }
