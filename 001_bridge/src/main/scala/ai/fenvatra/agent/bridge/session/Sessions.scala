/*
 * Keeps one active chat session in memory as an atomic State of id, record lines, visible
 * messages, metadata and model name, and mirrors each change to the store through SessionIO. New
 * records go through appendRecord, which writes metadata first when none exists, appends the
 * record to lines and possibly to messages, persists it with its position, then refreshes
 * metadata. resumeAsync, ensureAsync, adopt and reset switch sessions by replacing the whole
 * State, and loaded rows pass through loadFromLines, where History rebuilds the messages.
 * syncFromChannelAsync polls the store until a session's rows settle, and the companion factory
 * normalizes the workspace path.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.CliMessage
import ai.fenvatra.agent.bridge.CliTimingSink
import ai.fenvatra.agent.bridge.context.ContextSession
import ai.fenvatra.agent.bridge.context.ContextState
import ai.fenvatra.agent.channel.AgentChannel
import ai.fenvatra.agent.channel.ChannelMessage
import ai.fenvatra.agent.newId
import ai.fenvatra.agent.observe.TraceSink
import ai.fenvatra.agent.observe.TraceSpan
import org.slf4j.{Logger, LoggerFactory}

import java.nio.file.{Files, Path, Paths}
import java.util.{Timer, TimerTask}
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{ExecutionContext, Future, Promise}

/** Public façade over session persistence (`~/.fast/projects/<hash>/sessions/`).
  *
  * Owns in-memory session state; delegates I/O to [[SessionIO]]; delegates
  * history logic to [[History]].
  *
  * Construct via [[Sessions.apply]] to get a workspace-scoped instance.
  */
class Sessions(
    workspace: Path,
    initialModel: String,
    channel: AgentChannel,
    meta: SessionMeta,
    val userHome: Path
)(using ec: ExecutionContext)
  extends ContextSession:

  private lazy val log: Logger = LoggerFactory.getLogger(getClass)
  private val projectHash: String = Projects.projectHash(workspace)
  /**
   * init creates this directory.
   */
  private val sessionsDir: Path =
    userHome.resolve(".fast").resolve("projects").resolve(projectHash).resolve("sessions")

  private val store: SessionIO = SessionIO(channel, projectHash, meta)

  /**
   * State is positional: id, lines, messages, metadata, modelName, as used by loadFromLines.
   */
  private val state = new AtomicReference[State](State(newId, Nil, Nil, None, initialModel))

  /**
   * Starts as the no-op sink; setTimingSink replaces it for every later timed step and store call.
   */
  private var timing: CliTimingSink = CliTimingSink.noop

  def sessionId: String = state.get.id
  def projectHashValue: String = projectHash
  def workspacePath: Path = workspace
  /**
   * Metadata's model wins over modelName; setModel keeps them in step once metadata exists, and
   * before that modelName is returned.
   */
  def model: String = state.get.metadata.map(_.model).getOrElse(state.get.modelName)

  def traceSink: TraceSink = new TraceSink:
    def span(span: TraceSpan): Unit = store.traceSpan(span)

  def setTimingSink(sink: CliTimingSink): Unit =
    timing = sink

  def init(): Unit = Files.createDirectories(sessionsDir)

  def setModel(model: String): Unit =
    state.updateAndGet(_.copy(modelName = model))
    updateMetadata()

  /**
   * Only the newest session is fetched; an empty store yields None and leaves the state as it was.
   */
  def continueLatestAsync(): Future[Option[List[CliMessage]]] =
    store.listSessionsAsync(limit = 1).flatMap:
      case latest :: _ => resumeAsync(latest.id)
      case Nil         => Future.successful(None)

  /**
   * A session with no lines yields None and keeps the current state; otherwise the state is
   * replaced and its materialized messages returned.
   */
  def resumeAsync(id: String): Future[Option[List[CliMessage]]] =
    flush()
    store.loadSessionMessagesAsync(id).map: rows =>
      val lines = store.rowsToSessionLines(rows)
      if lines.isEmpty then None
      else
        loadFromLines(lines, id)
        Some(state.get.messages)

  /** Polls the channel until the stored line count is stable across two reads
    * and has grown, or until `maxAttempts` is reached; then loads what was found.
    */
  def syncFromChannelAsync(maxAttempts: Int = 12, gapMs: Long = 40L): Future[Unit] =
    // localMin counts only message records, and so does the growth test below, so a channel that
    // holds the same messages plus metadata or context lines does not count as grown.
    val id       = state.get.id
    val localMin = state.get.lines.count(_.isInstanceOf[MessageRecord])
    // Each wait uses its own daemon timer, which cancels itself after firing so its thread ends.
    def after(ms: Long): Future[Unit] =
      val p     = Promise[Unit]()
      val timer = new Timer("session-sync", true)
      timer.schedule(new TimerTask:
        override def run(): Unit =
          timer.cancel()
          p.trySuccess(())
      , ms)
      p.future
    def go(attempt: Int, prevCount: Option[Int], firstCount: Option[Int]): Future[Unit] =
      store.loadSessionMessagesAsync(id).flatMap: rows =>
        val lines  = store.rowsToSessionLines(rows)
        val n      = lines.size
        // first is the row count of the first read, carried through all attempts. Example: local
        // has 2 message records and reads give 3, 5, 5: the third read is stable (5 equals
        // previous 5) and grew (5 > 3), so it loads.
        val first  = firstCount.getOrElse(n)
        val grew   = n > first || lines.count(_.isInstanceOf[MessageRecord]) > localMin
        val stable = n > 0 && prevCount.contains(n)
        if stable && grew then
          loadFromLines(lines, id)
          Future.unit
        else if attempt + 1 >= maxAttempts then
          if n > 0 then loadFromLines(lines, id)
          Future.unit
        else after(gapMs).flatMap: _ =>
          go(attempt + 1, Some(n), Some(first))

    go(0, None, None)

  /**
   * Switches only the id, with no load and no metadata; the next appendRecord writes metadata
   * because it is None.
   */
  def adopt(id: String): Unit =
    if state.get.id != id then
      flush()
      state.set(State(id, Nil, Nil, None, state.get.modelName))

  def ensureAsync(id: String): Future[Unit] =
    if state.get.id == id then Future.unit
    else
      flush()
      store.loadSessionMessagesAsync(id).map: rows =>
        val lines = store.rowsToSessionLines(rows)
        // An id with no stored rows becomes a fresh empty session whose metadata is written at
        // once; this runs inside the future, on ec.
        if lines.isEmpty then
          state.set(State(id, Nil, Nil, None, state.get.modelName))
          writeMetadata(createMetadata())
        else
          loadFromLines(lines, id)

  override def appendRecord(record: SessionLine): Unit =
    CliTimingSink.timed(timing, s"session.appendRecord.${record.getClass.getSimpleName.stripSuffix("$")}"):
      // Metadata goes first, so a new session's first record is preceded by it.
      if state.get.metadata.isEmpty then
        CliTimingSink.timed(timing, "session.writeMetadata.initial")(writeMetadata(createMetadata()))
      val lineNo = CliTimingSink.timed(timing, "session.currentLines.append"):
        // The size after appending is the record's 1-based position, passed to persistRecord.
        state.updateAndGet(st => st.copy(lines = st.lines :+ record)).lines.size
      CliTimingSink.timed(timing, "session.currentMessages.append"):
        record match
          // Only roles History accepts reach messages; other records live in lines alone.
          case m: MessageRecord if History.isPersistableRole(m.role) =>
            state.updateAndGet: st =>
              st.copy(messages = st.messages :+ CliMessage(m.role, m.content))
          case _ => ()
      CliTimingSink.timed(timing, s"session.appendLine.${record.getClass.getSimpleName.stripSuffix("$")}"):
        store.persistRecord(state.get.id, record, lineNo, userMessageCount(), timing)
      // Context events, context mutations and metadata records skip the refresh; everything else
      // updates lastUpdated and messageCount.
      if updatesMetadata(record) then CliTimingSink.timed(timing, "session.updateMetadata"):
        updateMetadata()

  def appendMessage(msg: CliMessage): Unit =
    appendRecord(MessageRecord(msg.role, msg.content, java.time.Instant.now()))

  def listSessionsAsync(limit: Int = 20): Future[List[Summary]] =
    store.listSessionsAsync(limit)

  def listInfosAsync(limit: Int = 20): Future[List[Info]] =
    store.listInfosAsync(limit, state.get.id, Some(workspace.toString))

  def currentHistory: List[CliMessage] = state.get.messages
  def flush(): Unit = ()

  def restoreContextState: ContextState =
    val s = state.get
    Context.restoreContextState(s.lines, s.messages)

  def appendContextCheckpoint(ctxState: ContextState): Unit =
    appendRecord(ContextCheckpointRecord(ctxState))

  /**
   * Same user/assistant rule that updateMetadata uses for messageCount.
   */
  def restoredMessageCount: Int =
    state.get.messages.count(m => m.role == "user" || m.role == "assistant")

  /**
   * Keeps the model name but gets a new id and writes its metadata right away.
   */
  def reset(): Unit =
    flush()
    state.set(State(newId, Nil, Nil, None, state.get.modelName))
    writeMetadata(createMetadata())

  def removeLastExchange(): Unit =
    val s = state.get
    if s.messages.nonEmpty then
      val lastUserIdx      = s.messages.lastIndexWhere(_.role == "user")
      // Cuts from the last user message, so its reply goes with it when there is one. Example:
      // user, assistant, user, assistant gives index 2, so take(2) keeps the first exchange, and
      // so does user, assistant, user. Without a user message the index is -1, which clamps to 0
      // and clears all messages.
      val removeFrom       = math.max(lastUserIdx, 0)
      val newMessages      = s.messages.take(removeFrom)
      val newState         = s.copy(messages = newMessages)
      // Only memory changes here: lines are rebuilt from the kept messages, and nothing is sent to
      // the store.
      state.set(newState.copy(lines = History.rebuildLinesFromMessages(newState)))

  def setTitleAsync(newTitle: String): Future[Unit] = setTitleAsync(state.get.id, newTitle)

  def setTitleAsync(id: String, newTitle: String): Future[Unit] =
    store.setTitleAsync(id, newTitle)

  def titleAsync: Future[Option[String]] = titleAsync(state.get.id)
  def titleAsync(id: String): Future[Option[String]] = store.titleAsync(id)

  def restoredTurns(): List[RestoredTurn] = Turns.restoredTurns(state.get.lines)
  def turnsFromRows(rows: List[ChannelMessage]): List[RestoredTurn] =
    Turns.restoredTurns(store.rowsToSessionLines(rows))

  def deleteSessionAsync(id: String): Future[Boolean] =
    // The active session is never deleted and gives false without a store call; otherwise true
    // once the store finishes, and a store failure fails the future.
    if id == state.get.id then Future.successful(false)
    else store.deleteSessionAsync(id).map(_ => true)

  /**
   * Floor of 1, so a session with no user messages still reports one.
   */
  private def userMessageCount(): Int =
    math.max(state.get.messages.count(_.role == "user"), 1)

  private def updatesMetadata(record: SessionLine): Boolean =
    record match
      case _: ContextEventRecord | _: ContextMutationRecord => false
      case _: MetadataRecord                                => false
      case _                                                => true

  /**
   * The first metadata record supplies the model; without one the current model name is kept.
   */
  private def loadFromLines(lines: List[SessionLine], id: String): Unit =
    val meta  = lines.collectFirst { case m: MetadataRecord => m }
    val model = meta.map(_.model).getOrElse(state.get.modelName)
    state.set(State(id, lines, History.materializeMessages(lines), meta, model))

  /**
   * Replaces the metadata line in memory, saves the summary, then persists the record at the
   * current line count.
   */
  private def writeMetadata(meta: MetadataRecord): Unit =
    state.updateAndGet: s =>
      s.copy(lines = History.replaceMetadata(s.lines, meta), metadata = Some(meta))
    store.saveMetadataAsync(state.get.id, workspace.toString, state.get.modelName, timing)
    store.persistRecord(state.get.id, meta, state.get.lines.size, userMessageCount(), timing)

  private def createMetadata(): MetadataRecord =
    MetadataRecord(
      sessionId = state.get.id,
      projectHash = projectHash,
      cwd = workspace.toString,
      model = state.get.modelName,
      startTime = java.time.Instant.now(),
      lastUpdated = java.time.Instant.now(),
      messageCount = 0
    )

  /**
   * Does nothing until metadata exists; unlike writeMetadata it persists no record, only the saved
   * summary.
   */
  private def updateMetadata(): Unit =
    state.get.metadata.foreach: meta =>
      val updated = meta.copy(
        model = state.get.modelName,
        lastUpdated = java.time.Instant.now(),
        messageCount = state.get.messages.count(m => m.role == "user" || m.role == "assistant")
      )
      state.updateAndGet: s =>
        s.copy(lines = History.replaceMetadata(s.lines, updated), metadata = Some(updated))
      store.saveMetadataAsync(state.get.id, workspace.toString, state.get.modelName, timing)

object Sessions:

  // ── Factory ───────────────────────────────────────────────────────────────

  def apply(
      workspace: Path,
      model: String = "default",
      userHome: Path = Paths.get(System.getProperty("user.home")),
  )(using channel: AgentChannel, meta: SessionMeta, ec: ExecutionContext): Sessions =
    // Absolute, normalized paths make different spellings of one directory share a project hash.
    val normalized = workspace.toAbsolutePath.normalize
    new Sessions(normalized, model, channel, meta, userHome)

  def projectHash(workspace: Path): String = Projects.projectHash(workspace)
