/*
 * Implements the bridge's channel on this host in three ways: asking the session and Meta shard
 * entities with a 30-second timeout, reading and writing the runtime database through its tables,
 * and reading each session's event log from the append log. Title and summary requests share one
 * completion path that resolves the model through the Meta entity before calling its provider.
 * Trace writes and the workspace bind are fire-and-forget, and their storage failures are only
 * logged.
 */
package ai.fenvatra.agent.channel

import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.observe.TraceSpan
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{AgentListItem, MetaEntity, MetaShard, ProviderApi, SettingsDefaults}
import ai.fenvatra.agent.shard.session.{SessionEntity, SessionShard}
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.slf4j.LoggerFactory

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/**
 * The channel of this host: session rows, messages, session lines and traces in the runtime
 * database, the event log of each session, commands routed to the session's entity, and titles
 * and summaries asked of the provider that serves the model (the Meta entity's providers).
 */
final class RuntimeAgentChannel(system: ActorSystem[?], dispatchers: RuntimeDispatchers) extends AgentChannel:
  private val log = LoggerFactory.getLogger(classOf[RuntimeAgentChannel])
  /**
   * Every map, flatMap and recover below runs its callback on the bridge's command pool.
   */
  private given ExecutionContext = dispatchers.bridge.commands
  /**
   * Bounds each ask to a shard entity; an entity that does not reply within 30 seconds fails the
   * returned future with a timeout.
   */
  private given Timeout = Timeout(30.seconds)
  /**
   * A def, so the tables are fetched from RuntimeDb on each use rather than held by the channel.
   */
  private def tables = RuntimeDb.tables(system, dispatchers)

  def route(sessionId: String, cmd: ClientCommand): Future[RouteResult] =
    SessionShard.ref(system, sessionId).ask[RouteResult](SessionEntity.Cmd.Route(cmd, _))

  def liveRun(sessionId: String): Future[Option[String]] =
    // Asks for the entity's whole state and keeps only the live run's id; no live run gives None.
    SessionShard.ref(system, sessionId).ask[SessionEntity.State](SessionEntity.Cmd.Snapshot(_)).map(_.live.map(_.runId))

  def events(sessionId: String, afterSeq: Long): Future[List[EventRow]] =
    RuntimeDb.appendLog(system).sessionEvents.after(sessionId, afterSeq).map(_.map(e => EventRow(e.seq, e.envelopeJson)).toList)

  def trace(event: String, detail: Option[String] = None, runId: Option[String] = None): Unit =
    record("event", event, None, runId, detail)

  def agentName(sessionId: String, agentId: String): Future[Option[String]] =
    MetaShard.ref(system).ask[Either[String, AgentListItem]](MetaEntity.Cmd.GetAgent(agentId, _))
      .map(_.toOption.map(_.name))

  def noteRunCancel(sessionId: String, runId: String, reason: String): Unit =
    record("run_cancel", reason, Some(sessionId), Some(runId), None)

  def generateSessionTitle(text: String, model: String): Future[Option[String]] =
    // The answer is capped at 24 tokens, and one surrounding pair of quotes is stripped, so "Fix
    // login" becomes Fix login; a blank answer or any completion error gives None.
    complete(model, 24,
      "Write a short title, at most six words, for a conversation that starts with the user's message below. " +
        "Answer with the title only.", text)
      .map(_.toOption.map(_.trim.stripPrefix("\"").stripSuffix("\"").trim).filter(_.nonEmpty))

  def compress(transcript: String, targetTokens: Int, model: String): Future[Either[Throwable, String]] =
    complete(model, targetTokens,
      s"Summarize the conversation below in at most $targetTokens tokens. Keep the facts, decisions, open tasks " +
        "and file names a continuation needs.", transcript)

  /** One completion by the provider that serves `model`; its error when the model has no provider or the call fails. */
  private def complete(model: String, maxTokens: Int, instruction: String, text: String): Future[Either[Throwable, String]] =
    // The default model is looked up first because ResolveModel takes it alongside the requested
    // one; an unresolvable model comes back as Left and is wrapped in an IllegalStateException.
    SettingsDefaults.defaultModel(system).flatMap(default =>
      MetaShard.ref(system).ask[Either[String, ProviderApi.Access]](MetaEntity.Cmd.ResolveModel(Some(model), default, _))).flatMap {
      // The recover also turns a failed default lookup, ask or chat call into Left, so this future
      // does not fail.
      case Left(err)     => Future.successful(Left(new IllegalStateException(err)))
      case Right(access) => ProviderApi.chat(access, Seq("system" -> instruction, "user" -> text), maxTokens).map(Right(_))
    }.recover { case e => Left(e) }

  def appendSessionLine(sessionId: String, lineNo: Int, turn: Int, encoded: String, fields: Map[String, String]): Future[Unit] =
    tables.write(_.channel.appendLine(sessionId, lineNo, turn, encoded, fields.asJson.noSpaces))

  def loadSessionMessages(sessionId: String): Future[List[ChannelMessage]] =
    // Int.MaxValue as the limit with no cursor reads every message; the has-older flag is dropped.
    tables.read(_.channel.messages(sessionId, Int.MaxValue, None)._1.toList)

  def loadSessionMessageWindow(sessionId: String, limit: Int, beforeMessageId: Option[String]): Future[ChannelMessageWindow] =
    tables.read { r =>
      val (rows, older) = r.channel.messages(sessionId, limit, beforeMessageId)
      ChannelMessageWindow(rows.toList, older, r.channel.exchangeCount(sessionId))
    }

  def listSessions(projectHash: String, limit: Int): Future[List[SessionRow]] =
    tables.read(_.channel.sessions(projectHash, limit).toList)

  def sessionTitle(sessionId: String): Future[Option[String]] = tables.read(_.channel.title(sessionId))

  def traceSpan(span: TraceSpan): Unit =
    // startedAt and durationMs go in first, so an attribute with either name replaces it in the
    // stored JSON.
    record("span", span.name, None, None, Some(Map("startedAt" -> span.startedAt.toString,
      "durationMs" -> span.durationMs.toString).++(span.attributes).asJson.noSpaces))

  def traceSessionLine(sessionId: String, lineNo: Int, traceType: String, content: String): Unit =
    record(traceType, s"line $lineNo", Some(sessionId), None, Some(content))

  def bindSessionWorkspace(sessionId: String, workspaceHash: String): Unit =
    // The Bind to the entity is sent at once and does not wait for this write, so the entity is
    // bound even when the write later fails.
    tables.write(_.sessions.bindWorkspace(sessionId, workspaceHash, java.time.Instant.now())).failed
      .foreach(e => log.warn("binding of session {} not stored: {}", sessionId, e.getMessage))
    SessionShard.ref(system, sessionId) ! SessionEntity.Cmd.Bind(workspaceHash)

  /** Stores a trace row; a failure is logged, never raised to the caller. */
  private def record(kind: String, name: String, sessionId: Option[String], runId: Option[String], detail: Option[String]): Unit =
    tables.write(_.channel.trace(kind, name, sessionId, runId, detail)).failed
      .foreach(e => log.warn("trace {} {} not stored: {}", kind, name, e.getMessage))
