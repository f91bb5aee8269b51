package ai.fenvatra.agent.channel

import ai.fenvatra.agent.observe.TraceSpan

import scala.concurrent.Future

/** What [[AgentChannel.route]] answers for a command handed to a session's owner.
  *
  * @param status   `accepted`, `queued`, `busy`, `rejected`, `error` or `fetched`
  * @param detail   a message for the client; for a `fetched` timeline, its JSON
  * @param targetId the run id when accepted, the follow-up id when queued, the live run's id when busy
  */
case class RouteResult(status: String, detail: String, targetId: String)

/** One stored session as [[AgentChannel.listSessions]] lists it.
  *
  * @param updatedAt         ISO instant of the last change, if known
  * @param modelSettingsJson the session's model settings as raw JSON, if set
  */
case class SessionRow(
  id: String,
  updatedAt: Option[String],
  messageCount: Int,
  title: Option[String],
  summary: Option[String],
  runMode: Option[String],
  modelSettingsJson: Option[String],
  engineKind: Option[String]
)

/** The facade through which the bridge reads and writes session rows, messages, lines and events,
  * records traces, routes commands to a session's entity, and asks the LLM for titles and summaries.
  */
trait AgentChannel:

  /** Hands `cmd` to the owner of session `sessionId`. */
  def route(sessionId: String, cmd: ClientCommand): Future[RouteResult]

  /** The id of the session's live run, if it has one. */
  def liveRun(sessionId: String): Future[Option[String]]

  /** The rows of the session's event log with `seq > afterSeq`, in order. */
  def events(sessionId: String, afterSeq: Long): Future[List[EventRow]]

  /** Records a trace event of the bridge. */
  def trace(event: String, detail: Option[String] = None, runId: Option[String] = None): Unit

  /** The display name of agent `agentId` in the session, if it has one. */
  def agentName(sessionId: String, agentId: String): Future[Option[String]]

  /** Records that run `runId` was cancelled, whatever the cancel came to. */
  def noteRunCancel(sessionId: String, runId: String, reason: String): Unit

  /** A title for a session opened with `text`, made by `model`; None when none could be made. */
  def generateSessionTitle(text: String, model: String): Future[Option[String]]

  /** An LLM summary of `transcript` within `targetTokens`, made by `model`. */
  def compress(transcript: String, targetTokens: Int, model: String): Future[Either[Throwable, String]]

  /** Appends one encoded session line, numbered `lineNo`, with its indexed `fields`. */
  def appendSessionLine(sessionId: String, lineNo: Int, turn: Int, encoded: String, fields: Map[String, String]): Future[Unit]

  /** All stored messages of the session, oldest first. */
  def loadSessionMessages(sessionId: String): Future[List[ChannelMessage]]

  /** At most `limit` stored messages of the session, the newest ones before `beforeMessageId` if given. */
  def loadSessionMessageWindow(sessionId: String, limit: Int, beforeMessageId: Option[String]): Future[ChannelMessageWindow]

  /** At most `limit` stored sessions of the project with hash `projectHash`. */
  def listSessions(projectHash: String, limit: Int): Future[List[SessionRow]]

  /** The session's stored title, if it has one. */
  def sessionTitle(sessionId: String): Future[Option[String]]

  /** Records one timed span. */
  def traceSpan(span: TraceSpan): Unit

  /** Records the trace of session line `lineNo`. */
  def traceSessionLine(sessionId: String, lineNo: Int, traceType: String, content: String): Unit

  /** Binds the session to the workspace with hash `workspaceHash`. */
  def bindSessionWorkspace(sessionId: String, workspaceHash: String): Unit
