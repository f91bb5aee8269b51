package ai.fenvatra.agent.runtime.engine

import ai.fenvatra.agent.channel.AgentAttachProtocol.{Command, SubmitImage}
import ai.fenvatra.agent.channel.{Admit, AgentChannel, ChannelMessageWindow, EventRow, RouteResult}
import ai.fenvatra.agent.engine.*
import ai.fenvatra.agent.newId
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax.*

import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.Try

/**
 * The built-in engine: the run loop that the session entity drives, reached through the channel.
 * It holds no state of its own, so starting it only makes its runtime and keeps its host.
 */
final class FastEngine(channel: AgentChannel):
  /**
   * The engine's runtime, registered under [[EngineId.Fast]]; the engine reaches the bridge through
   * the channel, and tells the host's run lifecycle of the runs it starts on its own.
   */
  def start(host: EngineHost): Future[EngineRuntime] =
    FastEngine.host = host
    Future.successful(FastEngine.Runtime(channel))

object FastEngine:
  private given ExecutionContext = ExecutionContext.parasitic
  @volatile private var host: EngineHost = new BridgeEngineHost

  /**
   * Tells the host that run `runId` of the session began without a chat submit (a rerun, a
   * triggered agent, an interrupt or a steer on an idle session), so that the bridge streams it.
   */
  def turnBegin(sessionId: String, runId: String): Unit = host match
    case w: BridgeEngineHost => w.runs.turnBegin(sessionId, runId)
    case _            => ()

  /** The runtime of the built-in engine: its sessions are views of the session entities. */
  private final class Runtime(channel: AgentChannel) extends EngineRuntime:
    val id: EngineId = EngineId.Fast

    def open(ctx: EngineSessionContext): Future[EngineSession] = Future.successful(AgentLoopSession(channel, ctx.sessionId))

    def call(method: String, payload: Json): Future[EngineCallResult] =
      payload.hcursor.get[String]("sessionId").toOption.map(_.trim).filter(_.nonEmpty) match
        case Some(sessionId) => AgentLoopSession(channel, sessionId).call(method, payload)
        case None            => Future.successful(EngineCallResult.failed("bad-request", s"$method: the payload names no sessionId"))

    def close(): Future[Unit] = Future.unit

/**
 * One session of the built-in engine as the bridge sees it: the session entity's run loop, reached
 * through the channel. Messages, answers and decisions are routed to the entity; the events and the
 * transcript are read from the session's log and messages.
 *
 * Session methods of [[call]]: `steer` (`{text, images?}`: into the live run, or a new run when
 * none is live), `queue` (`{itemId, action, text?}` with action `remove`, `update` or `send`, which
 * runs the item now, ahead of the rest, cutting the live run short) and `status`
 * (`{sessionId, busy, liveRun}`).
 */
final class AgentLoopSession(channel: AgentChannel, sessionId: String) extends EngineSession:
  private given ExecutionContext = ExecutionContext.parasitic

  /** How long a synchronous look at the session (its live run, its children) waits. */
  private val LookTimeout = 5.seconds

  // The children seen in the log so far: cursor and open child session ids.
  private var childCursor = 0L
  private var children = Set.empty[String]

  def busy: Boolean = liveRun.nonEmpty

  /** The entity's live run; none when the entity does not answer in time. */
  def liveRun: Option[String] = Try(Await.result(channel.liveRun(sessionId), LookTimeout)).toOption.flatten

  def events(fromSeq: Long): Future[List[EventRow]] = channel.events(sessionId, fromSeq)

  def restore(beforeTurnId: Option[String], limit: Int): Future[ChannelMessageWindow] =
    channel.loadSessionMessageWindow(sessionId, limit, beforeTurnId)

  def submit(cmd: Command.SubmitUserMessage): Future[Admit] = channel.route(sessionId, cmd).map(admit)

  def call(method: String, payload: Json): Future[EngineCallResult] =
    val c = payload.hcursor
    val text = c.get[String]("text").toOption.filter(_.trim.nonEmpty)
    method match
      case "steer" =>
        text match
          case None => Future.successful(EngineCallResult.failed("bad-request", "steer: no text"))
          case Some(t) =>
            val images = c.get[Vector[Json]]("images").getOrElse(Vector.empty).flatMap { i =>
              for mt <- i.hcursor.get[String]("mediaType").toOption; d <- i.hcursor.get[String]("data").toOption
              yield SubmitImage(mt, d)
            }
            channel.route(sessionId, Command.SteerMsg(sessionId, t, None, None)).flatMap {
              case r if r.status == "accepted" => Future.successful(EngineCallResult.Admitted(Admit.Steered(r.targetId)))
              case _ =>
                submit(Command.SubmitUserMessage(sessionId, newId, t, images = images.toList)).map { admitted =>
                  admitted match
                    case Admit.Accepted(runId) => FastEngine.turnBegin(sessionId, runId)
                    case _                     => ()
                  EngineCallResult.Admitted(admitted)
                }
            }
      case "queue" =>
        (c.get[String]("itemId").toOption.filter(_.nonEmpty), c.get[String]("action").getOrElse("")) match
          case (None, _) => Future.successful(EngineCallResult.failed("bad-request", "queue: no itemId"))
          case (Some(item), "remove") => edit(item, "remove", Command.FollowUpRemove(sessionId, item))
          case (Some(item), "update") =>
            text.fold(Future.successful(EngineCallResult.failed("bad-request", "queue update: no text")))(t =>
              edit(item, "update", Command.FollowUpUpdate(sessionId, item, t)))
          case (Some(item), "send") =>
            text match
              case None => Future.successful(EngineCallResult.failed("bad-request", "queue send: no text"))
              case Some(t) =>
                channel.route(sessionId, Command.FollowUpRemove(sessionId, item)).flatMap {
                  case r if r.status != "accepted" => Future.successful(EngineCallResult.Admitted(Admit.Rejected(r.detail)))
                  case _ =>
                    channel.route(sessionId, Command.InterruptWithMessage(sessionId, t, item, 0L, Some(item), None, None, None))
                      .map(r => EngineCallResult.Admitted(admit(r)))
                }
          case (Some(_), other) => Future.successful(EngineCallResult.failed("bad-action", s"queue: no action '$other'"))
      case "status" =>
        channel.liveRun(sessionId).map(live => EngineCallResult.Value(Json.obj("sessionId" -> sessionId.asJson,
          "busy" -> live.nonEmpty.asJson, "liveRun" -> live.asJson)))
      case other => Future.successful(EngineCallResult.failed("unknown-method", s"the fast engine has no method '$other'"))

  /**
   * Questions are answered and runs rerun through the routed commands (`AnswerQuestion`, `RerunRun`);
   * `rerun` is not advertised, so the bridge routes `RerunRun` like any other command.
   */
  val caps: EngineCaps = EngineCaps(question = true, rerun = false)

  /** True while a subagent started in the live run has not finished (read from the session's log). */
  def childOpen(): Boolean = synchronized {
    Try(Await.result(channel.events(sessionId, childCursor), LookTimeout)).getOrElse(Nil).foreach { row =>
      childCursor = row.seq
      parse(row.envelopeJson).toOption.map(_.hcursor.downField("payload")).foreach { p =>
        val child = p.get[String]("childSessionId").getOrElse("")
        p.get[String]("type").getOrElse("") match
          case "SubagentStarted"  => children += child
          case "SubagentFinished" => children -= child
          case _                  => ()
      }
    }
    children.nonEmpty && busy
  }

  def answer(cmd: Command.AnswerQuestionBatch): Future[RouteResult] = channel.route(sessionId, cmd)

  def decide(cmd: Command.DecideApproval): Future[RouteResult] = channel.route(sessionId, cmd)

  def rerun(cmd: Command.RerunRun): Future[RouteResult] = channel.route(sessionId, cmd)

  /** The view holds nothing of the session, so letting go of it leaves the session's run as it is. */
  def close(): Future[Unit] = Future.unit

  /** Ends the session's live run, if it has one, for `reason`. */
  def close(reason: String): Future[Unit] =
    channel.liveRun(sessionId).flatMap {
      case Some(runId) => channel.route(sessionId, Command.CancelRun(sessionId, runId, reason)).map(_ => ())
      case None        => Future.unit
    }

  /** A queue edit: its outcome as a value, or the refusal. */
  private def edit(item: String, action: String, cmd: Command): Future[EngineCallResult] =
    channel.route(sessionId, cmd).map {
      case r if r.status == "accepted" =>
        EngineCallResult.Value(Json.obj("itemId" -> item.asJson, "action" -> action.asJson, "detail" -> r.detail.asJson))
      case r if r.status == "rejected" => EngineCallResult.Admitted(Admit.Rejected(r.detail))
      case r                           => EngineCallResult.failed(r.status, r.detail)
    }

  /** What a routed message came to. */
  private def admit(r: RouteResult): Admit = r.status match
    case "accepted" => Admit.Accepted(r.targetId)
    case "queued"   => Admit.Queued(r.targetId)
    case _          => Admit.Rejected(r.detail)
