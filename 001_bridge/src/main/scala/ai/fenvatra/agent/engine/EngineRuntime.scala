package ai.fenvatra.agent.engine

import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.{Admit, ChannelMessageWindow, EventRow, RouteResult}
import io.circe.Json

import scala.concurrent.Future

/** A started engine: it opens the sessions that run on it and answers calls addressed to it. */
trait EngineRuntime:
  /** The engine's id. */
  def id: EngineId

  /** Opens the engine's view of a session. */
  def open(ctx: EngineSessionContext): Future[EngineSession]

  /** Answers a call of `method`; a session method goes to the session the payload's `sessionId` names. */
  def call(method: String, payload: Json): Future[EngineCallResult]

  /** Ends the engine. */
  def close(): Future[Unit]

/** What an engine needs to open a session. */
final case class EngineSessionContext(sessionId: String)

/** What an engine session supports beyond a message: answering questions, rerunning a run. */
final case class EngineCaps(question: Boolean, rerun: Boolean)

/** A session as one engine runs it. */
trait EngineSession:
  /** True while the session has a live run. */
  def busy: Boolean

  /** The id of the session's live run. */
  def liveRun: Option[String]

  /** The rows of the session's event log after `fromSeq`. */
  def events(fromSeq: Long): Future[List[EventRow]]

  /** At most `limit` stored messages, the newest before `beforeTurnId` if given. */
  def restore(beforeTurnId: Option[String], limit: Int): Future[ChannelMessageWindow]

  /** Hands a user message to the session. */
  def submit(cmd: Command.SubmitUserMessage): Future[Admit]

  /** Answers a call of a session method; `Failed` with a code for a method the engine does not know. */
  def call(method: String, payload: Json): Future[EngineCallResult]

  /** What the session supports. */
  def caps: EngineCaps

  /** True while a child (subagent) session of this one is open. */
  def childOpen(): Boolean

  /** Answers a batch of questions. */
  def answer(cmd: Command.AnswerQuestionBatch): Future[RouteResult]

  /** Decides an approval. */
  def decide(cmd: Command.DecideApproval): Future[RouteResult]

  /** Runs a run again. */
  def rerun(cmd: Command.RerunRun): Future[RouteResult]

  /** Lets go of the session. */
  def close(): Future[Unit]

/** What an engine call came to. */
enum EngineCallResult:
  /** A value. */
  case Value(value: Json)
  /** A failure: an object with a `code` and a `message`. */
  case Failed(error: Json)
  /** A message handed to the session. */
  case Admitted(admit: Admit)

object EngineCallResult:
  /** A failure with `code` and `message`. */
  def failed(code: String, message: String): EngineCallResult =
    Failed(Json.obj("code" -> Json.fromString(code), "message" -> Json.fromString(message)))

/** The session's engine `id` is not registered. */
final class EngineUnavailable(val id: String) extends Exception(s"engine $id is not available")
