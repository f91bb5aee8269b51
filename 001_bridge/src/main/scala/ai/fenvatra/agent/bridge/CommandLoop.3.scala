package ai.fenvatra.agent
package bridge

import channel.{AgentAttachProtocol, AgentChannel, ClientCommand, isEngineBusy}
import engine.{EngineHost, EngineId, EngineIds, EngineRegistry, Wave1Host}
import dispatch.RuntimeDispatchers
import runtime.bus.Bus
import runtime.ext.Catalog
import runtime.engine.FastEngine
import runtime.hook.Hooks
import admin.AdminSecurity
import shard.RuntimeDb
import shard.session.{MessageExchangeWindows, SessionEntity, SessionShard}
import context.ContextState
import goal.GoalControl
import host.{Connections, Daemon, ReadySnapshot}
import meta.MetaSessionMeta
import session.{GitWorkspaceStatus, Reviews, SessionMeta, Sessions, WorkspaceFiles, WorkspaceWatch, Workspaces}
import slash.LocalCommands
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.CoordinatedShutdown
import org.apache.pekko.actor.typed.scaladsl.adapter.*
import org.slf4j.LoggerFactory
import scala.concurrent.Await
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.*
import scala.util.control.NonFatal

/** Session coordinator. Engines own their run loops; this routes each
  * operation to the engine bound to the session ([[EngineRegistry]])
  * and keeps the CLI catalog (active session, model, slash commands). The
  * reasoning loop is reached only THROUGH an engine runtime. */
class CommandLoop(
    config: BridgeConfig,
    system: ActorSystem[?],
    clusterManager: Option[CliCluster],
    channel: AgentChannel,
    writer: JsonEvents,
    registry: Option[Connections],
    router: Option[SessionRouter],
    contextSummary: (ContextState, String) => String,
    engines: EngineRegistry,
    host: EngineHost
)(using ec: ExecutionContext, dispatchers: RuntimeDispatchers) {

  // Bridge-scoped dispatchers; command and filesystem work run on
  // reply-aware wrappers of them.
  private val bridge = dispatchers.bridge
  private val bridgeCommands = BridgeReply.wrapping(bridge.commands)
  private val bridgeFs = BridgeReply.wrapping(bridge.fs)

  private val currentModel = new AtomicReference[String](config.model)
  private val currentMode = new AtomicReference[String]("agent")
  private val debugEnabled = new AtomicBoolean(false)

  private val workspaces = new Workspaces(
    system,
    writer,
    channel,
    bridgeCommands,
    log,
    config.model,
    currentModel,
    () => router.flatMap(_.currentReply),
    () => emitSessionSwitch(),
    dispatchers
  )

  // Durable-session turn bookkeeping, shared with the run lifecycle below.
  private val dshPending =
    java.util.concurrent.ConcurrentHashMap[String, (String, String, String, String)]()
  private val dshEnding = java.util.concurrent.ConcurrentHashMap[String, Future[Unit]]()
  // Hook fired when an engine opens a child session; a no-op until the
  // subagent tail is wired up below.
  private val childOpenHook = new AtomicReference[String => Unit](_ => ())
  private val subagentTails = java.util.concurrent.ConcurrentHashMap[String, Future[?]]()
  private val subagentAborts = java.util.concurrent.ConcurrentHashMap[String, scala.concurrent.Promise[Unit]]()
  // Per-child replay cursor.
  private val subagentCursor = new java.util.concurrent.ConcurrentHashMap[String, Long]()
  // Children whose tail is still being armed.
  private val subagentArming = new java.util.concurrent.ConcurrentHashMap[String, Boolean]()

  // Make sure the in-process fast engine is registered.
  if (engines.get(EngineId.Fast).isEmpty) {
    // Blocks construction for up to 3 seconds while the fast engine starts, and throws on timeout.
    // An engine already registered under EngineId.Fast is reused, not started again.
    engines.register(Await.result(FastEngine(channel).start(host), 3.seconds))
  }

  // Services the bridge supplies to engines running on a Wave1 host.
  host match {
    // Only a Wave1Host receives these bridge services. Any other host is left exactly as it was
    // passed in.
    case w: Wave1Host =>
      // Workspace resolution: the session's OWN workspace path, or empty
      // when it cannot be resolved.
      w.workspace_=((sessionId: String) => try
        workspaces.sessionsFor(sessionId).workspacePath.toAbsolutePath.normalize.toString
      catch { case NonFatal(_) => "" })
      // Engine-driven rename persists + emits the sidebar event.
      w.sessions_=((sessionId: String, title: String) =>
        workspaces.setSessionTitleAsync(sessionId, title))
      w.runs_=(new engine.RunLifecycle {
        def turnBegin(sessionId: String, runId: String): Future[Unit] =
          dshTurnBegin(sessionId, runId)
        def turnEnd(sessionId: String, runId: String, ids: Vector[String]): Future[Unit] =
          dshTurnEnd(sessionId, runId, ids)
        // A child session opened: hand it to the current child-open hook.
        def childOpen(sessionId: String): Unit =
          // The hook is read on each call, not captured here. A child opened before the stream
          // below installs the tail hook reaches the no-op and is not tailed.
          childOpenHook.get().apply(sessionId)
      })
      w.events_=(new engine.EngineEventSink {
        // Engine failures are emitted on the session they belong to.
        def error(sessionId: String, message: String): Unit =
          writer.withSessionId(sessionId)(writer.error(message))
        // Goal mutations reported by engines, emitted on their session.
        def goal(sessionId: String, op: String, phase: String, title: String, text: String): Unit =
          writer.withSessionId(sessionId)(writer.dshGoalChanged(sessionId, op, phase, title, text))
      })
      // No engine-level cancellation tap: never reports a cancel.
      w.cancellation_=(_ => false)
      // The global hook registry.
      w.hooks_=(Hooks)
      // Engine-runtime services from the global `Catalog`, pinned to the bus.
      w.serviceCatalog_=(Catalog.current())
      // Runs after every setter above, so the host is pinned with all of these services already
      // set.
      Bus.pin(w)
    case _ => ()
  }

  // Close the engines before the service unbinds on shutdown.
  CoordinatedShutdown(system.toClassic)
    .addTask(CoordinatedShutdown.PhaseBeforeServiceUnbind, "engines-close") { () =>
      // CoordinatedShutdown tasks must yield Future[Done]. Whether engines.close succeeds or
      // fails, its outcome becomes the outcome of this task.
      engines.close()(using ec).map(_ => Done)
    }

  // Engine-session cache keyed by session id.
  private val opened = new OpenedSessions(engines)

  // Report an engine as busy while any opened session bound to it is busy.
  if (runtime.engine.EngineAdmin.bound()) {
    // Each busy query scans every known opened session, so its cost grows with the number of
    // sessions opened.
    runtime.engine.EngineAdmin.current.attachBusy(id =>
      opened.knownIds.exists(s => opened.idOf(s) == id && opened.busyOf(s)))
  }

  private val reviews = new Reviews(
    system,
    writer,
    sessionId => Option(workspaces.sessionBindings.get(sessionId)),
    () => workspaces.hostWorkspaceHash.get(),
    dispatchers
  )
  /**
   * The closure reaches workspaceWatch, which is declared later, only when it is invoked. Because
   * workspaceWatch is lazy, the closure still gets a built instance.
   */
  private val workspaceFiles = new WorkspaceFiles(writer, (hash, root) => workspaceWatch.ensure(hash, root), dispatchers)
  private val workspaceGit = new GitWorkspaceStatus(writer, dispatchers)
  // One SessionTurn per session, keyed by session id.
  private val turns = java.util.concurrent.ConcurrentHashMap[String, SessionTurn]()
  private val stream: SessionEventStream = {
    val s = new SessionEventStream(
      channel,
      writer,
      (sessionId, agentId) => agentDisplayName(sessionId, agentId),
      CommandLoop.streamMaxSilent,
      CommandLoop.streamMaxWall,
      Some((sid: String, seq: Long) => opened.session(sid).events(seq)),
      dispatchers
    )

    // Start watching a goal once the stream reports it for a session.
    s.onGoalWatchable = (sid, goalId, _, seq) => {
      // goalControl is a lazy val, so the first callback builds it. Reports with an empty session
      // or goal id are dropped.
      if (sid.nonEmpty && goalId.nonEmpty) goalControl.watchGoal(goalId, sid, Some(seq))
    }
    s.onFollowUpDrained = landed => goalControl.noteFollowUpDrained(landed)

    // A child session was opened: tail it.
    childOpenHook.set(sid => armSubagentTail(sid))

    // Landed work: a goal is watched, an engine run is attached to the goal
    // control of its session.
    ai.fenvatra.agent.workload.WorkloadHub.onFireLanded { land =>
      ai.fenvatra.agent.workload.WorkId.parts(land.landed) match {
        case ai.fenvatra.agent.workload.WorkId.Parts.Goal(goalId) =>
          goalControl.watchGoal(goalId, land.sessionId)
        case ai.fenvatra.agent.workload.WorkId.Parts.Run(runId) =>
          goalControl.attachEngineRun(land.sessionId, runId, land.clientMessageId, land.text)
        case _ => ()
      }
    }
    shard.session.FollowUpHub.onDrained { landed => goalControl.noteFollowUpDrained(landed) }
    // Follow-up projection changes are emitted on their session.
    shard.session.FollowUpHub.onChanged { surface =>
      writer.withSessionId(surface.sessionId) { writer.followUpChanged(surface.paused, surface.itemsJson, surface.notice) }
    }
    // Child-work rows are emitted on their session.
    ai.fenvatra.agent.workload.WorkloadHub.onChildWork { cw =>
      writer.withSessionId(cw.sessionId) {
        writer.childWorkChanged(
          cw.row.kind.toString.toLowerCase, ai.fenvatra.agent.workload.WorkId.value(cw.row.id),
          cw.row.parentRef.map(ai.fenvatra.agent.workload.WorkId.value), cw.row.title,
          cw.row.status, cw.row.summary, cw.row.outputPreview,
          cw.row.goalId, cw.row.stepId)
      }
    }
    s
  }

  // Orders queued commands: per-session lanes, a serial host lane and
  // unpinned parallel work.
  private val commandQueue = SessionCommandQueue(dispatchers)

  /** Enqueue a host/config-scoped closure under side-effect reply pinning. */
  private def enqueueWithReply(connId: String)(queued: () => Future[Unit]): Unit = {
    // The reply id is set and pinned on the router inside the task, not at enqueue time. Clearing
    // runs once the returned future completes, whether it succeeds or fails.
    val f = commandQueue.enqueueHost { () =>
      ai.fenvatra.agent.bridge.BridgeReply.set(connId)
      router.foreach(_.pinReply(connId))
      queued().andThen { case _ => ai.fenvatra.agent.bridge.BridgeReply.clear(connId) }(using bridgeCommands)
    }
    // Failures are only reported to the client as an error event. Nothing is rethrown, so later
    // host tasks still run.
    f.failed.foreach(e => writer.error(s"Command failed: ${e.getMessage}"))(using bridgeCommands)
  }

  /** Enqueue a Command on the lane it belongs to. */
  private def enqueueProtocol(command: ClientCommand, replyTo: Option[String] = None): Unit = {
    // An explicit replyTo takes precedence over the router. The origin is captured at enqueue
    // time, so routing changes before the task runs do not redirect its reply.
    val origin = replyTo.orElse(router.flatMap(_.currentReply))
    // Unpinned work runs without waiting on any session lane but still
    // installs its reply socket per task.
    def enqueueUnpinned(using runOn: ExecutionContext): Future[Unit] =
      commandQueue.enqueueParallel { () =>
        origin.foreach(ai.fenvatra.agent.bridge.BridgeReply.set)
        dispatchProtocol(command).andThen { case _ => origin.foreach(ai.fenvatra.agent.bridge.BridgeReply.clear) }
      }
    val f = lane(command) match {
      // Filesystem-bound commands run on the fs dispatcher. HostParallel commands run on the
      // commands dispatcher.
      case Lane.ParallelIo => enqueueUnpinned(using bridgeFs)
      case Lane.HostParallel => enqueueUnpinned(using bridgeCommands)
      // Host-scoped serial: outside all session lanes, but still installs
      // the origin socket.
      case Lane.HostSerial =>
        commandQueue.enqueueHost { () =>
          // Only the host lanes pin the router reply. Session-lane and unpinned tasks only set
          // BridgeReply.
          origin.foreach(id => { ai.fenvatra.agent.bridge.BridgeReply.set(id); router.foreach(_.pinReply(id)) })
          dispatchProtocol(command).andThen { case _ => origin.foreach(ai.fenvatra.agent.bridge.BridgeReply.clear) }(using bridgeCommands)
        }
      // Pinned to the command's session lane.
      case Lane.Session =>
        // Commands that share a session id run one after another. Different sessions do not wait
        // on each other.
        commandQueue.enqueue(commandSessionId(command)) { () =>
          origin.foreach(ai.fenvatra.agent.bridge.BridgeReply.set)
          dispatchProtocol(command).andThen { case _ => origin.foreach(ai.fenvatra.agent.bridge.BridgeReply.clear) }(using bridgeCommands)
        }
    }
    f.failed.foreach(e => writer.error(s"Command failed: ${e.getMessage}"))(using bridgeCommands)
  }

  private val CancelHardTimeout: FiniteDuration = config.cancelHardTimeout
  private val agentNames = scala.collection.concurrent.TrieMap[String, Option[String]]()
  // Why each run was cancelled, keyed by run id.
  private val runCancelledReasons = scala.collection.concurrent.TrieMap[String, String]()

  /**
   * Lazy, because its arguments refer to members declared further down. It is first built when
   * start or startUnix sets ready.
   */
  private lazy val daemon: Daemon = new Daemon(
    config = config,
    system = system,
    writer = writer,
    registryOpt = registry,
    routerOpt = router,
    onCommands = bridgeCommands,
    clearConnection = onConnectionClosed,
    localCommand = localCommand,
    handleLocalCommand =
      (connId, name, args, sessionIdOpt, generateTitle) =>
        enqueueWithReply(connId)(() => handleLocalCommand(name, args, sessionIdOpt, generateTitle)),
    enqueueProtocolCommand = enqueueProtocol
  )

  private lazy given SessionMeta = new MetaSessionMeta(system)

  private lazy val workspaceWatch = new WorkspaceWatch(writer, workspaceFiles, dispatchers)

  /**
   * Lazy so the stream callbacks above can refer to it before it is declared. It receives the
   * stream as a thunk, which breaks the cycle between the two.
   */
  private lazy val goalControl: GoalControl =
    new GoalControl(
      system,
      writer,
      channel,
      bridgeCommands,
      log,
      turnFor,
      () => stream,
      currentMaxSeq,
      dispatchers
    )

  private lazy val localCommands: LocalCommands = new LocalCommands(
    config,
    system,
    writer,
    channel,
    bridgeCommands,
    d => bridge.delayed(d),
    clusterManager,
    contextSummary,
    sessionId => turnFor(sessionId),
    () => stream,
    sessionId => currentMaxSeq(sessionId),
    () => sessionManager,
    sessionId => sessionsFor(sessionId),
    (sessionId, workspaceHash) => trackSession(sessionId, workspaceHash),
    activeSessionId,
    sessionBindings,
    sessionsById,
    currentModel,
    currentMode,
    debugEnabled,
    sid => goalControl.emitLatestFollowUpProjection(sid),
    sid => goalControl.flushPendingFollowUpAttach(sid),
    (args, sid) => goalControl.handleConfirmGoalSlash(args, sid),
    (sessionId, text, useModel) => maybeAutoTitle(sessionId, text, useModel),
    args => workspaces.listSessionsForCommandAsync(args),
    args => handleResumeCommandAsync(args),
    args => handleDeleteSessionAsync(args),
    args => handleTitleCommandAsync(args),
    (args, focused) => handleRuleSlashAsync(args, focused),
    { (hash, title, name) =>
      // New session in a workspace: the engine kind is resolved up front and
      // the session row is bound through `bindAfterKind`.
      val kind  = ai.fenvatra.agent.engine.EngineIds.newSession(None, engines.defaultId)
      val pin   = (sid: String, stored: Option[String]) => pinKind(sid, stored)
      val entity: (String, Option[String]) => Future[Unit] = bindAfterKind
      workspaces.newSessionAt(hash, title, name, engineKind = kind, pinKind = pin, bindEntity = entity)
    }
  )

  /**
   * Lazy because workspaces, declared above, already receives it. A plain val would still be null
   * at that point.
   */
  private lazy val log           = LoggerFactory.getLogger(getClass)

  private given AgentChannel = channel
  private given ActorSystem[?] = system
  private given JsonEvents = writer

  /** Records the engine kind known for a session in `opened`. */
  private def pinKind(sessionId: String, stored: Option[String]): Unit =
    opened.pin(sessionId, stored)

  /** Resolve a session's stored kind from its row onto `opened`. Known
    * sessions skip the DB read unless `refresh` is set. */
  private def hydrateKind(sessionId: String, refresh: Boolean = false): Future[Unit] = {
    given ExecutionContext = bridgeCommands
    if (!refresh && opened.known(sessionId)) Future.unit
    else
      RuntimeDb
        .tables(system, dispatchers)
        .read(_.sessions.byId(sessionId))
        .map(row => pinKind(sessionId, row.flatMap(_.engineKind)))
  }

  /** True when the session's turn is routing or its engine session is busy. */
  private def sessionBusy(sessionId: String): Boolean =
    isEngineBusy(
      turnFor(sessionId).isRouting,
      opened.busyOf(sessionId),
      opened.busyOf(sessionId))

  /** Busy verdict for switching INTO a session: opens it when it is not
    * open yet; a failed open counts as idle. */
  private def switchBusy(sessionId: String)(using ExecutionContext): Future[Boolean] =
    // A routing turn counts as busy without opening anything. If no engine is registered under the
    // session's id, the result is idle and nothing is opened.
    if (turnFor(sessionId).isRouting) Future.successful(true)
    else opened.peek(sessionId) match {
      case Some(s) => Future.successful(s.busy)
      case None =>
        if (engines.get(opened.idOf(sessionId)).isEmpty) Future.successful(false)
        else opened.open(sessionId).map(_.busy)
          .recover { case NonFatal(_) => false }
    }

  /** The live run of the session's bound engine session, opening it when
    * it is not open yet. */
  private def liveRunBound(sessionId: String)(using ExecutionContext): Future[Option[String]] =
    opened.peek(sessionId) match {
      case Some(s) => Future.successful(s.liveRun)
      case None =>
        // If the bound engine is not registered, or opening fails, the result is None and no error
        // is raised.
        if (engines.get(opened.idOf(sessionId)).isEmpty) Future.successful(None)
        else opened.open(sessionId).map(_.liveRun).recover { case NonFatal(_) => None }
    }

  // Workspace/session tracking lives in `workspaces`; these aliases keep the
  // loop's call sites short.
  private def bootWorkspace: java.nio.file.Path = workspaces.bootWorkspace
  private def bootHash: String = workspaces.bootHash
  private def bootSessions: Sessions = workspaces.bootSessions
  private def sessionManager: Sessions = workspaces.sessionManager
  private def sessionsByHash = workspaces.sessionsByHash
  private def sessionsById = workspaces.sessionsById
  private def sessionBindings = workspaces.sessionBindings
  private def activeSessionId = workspaces.activeSessionId
  private def hostWorkspaceHash = workspaces.hostWorkspaceHash
  private def sessionsFor(sessionId: String): Sessions = workspaces.sessionsFor(sessionId)
  private def trackSession(sessionId: String, workspaceHash: String): Unit = workspaces.trackSession(sessionId, workspaceHash)

  /** The turn for one session, created on first use. */
  private def turnFor(sessionId: String): SessionTurn =
    // computeIfAbsent keeps one turn per session even when callers race. The callbacks call
    // turnFor again later, and that call returns this same instance.
    turns.computeIfAbsent(sessionId, _ =>
      new SessionTurn(
        hardTimeout = CancelHardTimeout,
        schedule = (delay, runnable) => system.scheduler.scheduleOnce(delay, runnable)(using bridge.commands),
        onClearActive = () => clearActiveTurn(),
        onCancelTimeout = () =>
          writer.withSessionId(sessionId) {
            // The cancel reason is read when the timeout fires, not when the turn is created.
            turnFor(sessionId).currentRunCancelledReason match {
              case Some(reason) => writer.turnCancelled(reason)
              case None         => writer.turnCancelled("no active turn")
            }
          },
        onTurnFinish = (cancelled, success, error) =>
          writer.withSessionId(sessionId) {
            if (cancelled) writer.turnCancelled(error.getOrElse("cancelled"))
            else writer.turnFinished(success, error)
          },
        traceWatchdog = () => channel.trace("bridge.cancel_hard_timeout"),
        cancelReasonFor = rid => Option(runCancelledReasons.get(rid)).flatten
      )
    )

  private def agentDisplayName(sessionId: String, agentId: String): Future[Option[String]] =
    // A skill display name always wins and overwrites any cached entry.
    ai.fenvatra.agent.bridge.skills.SkillSlashRun.displayName(agentId) match {
      case some @ Some(_) =>
        agentNames.update(agentId, some)
        Future.successful(some)
      case None =>
        agentNames.get(agentId) match {
          case Some(name) => Future.successful(name)
          case None =>
            channel.agentName(sessionId, agentId)
              .map { name => agentNames.update(agentId, name); name }
              .recover {
                // A failed lookup is cached as None, so later calls for this id are answered from
                // the cache without asking the channel.
                case _ =>
                  agentNames.update(agentId, None)
                  None
              }(using bridgeCommands)
        }
    }

  /** Initialize and enter the interactive JSONL loop over stdin/stdout.
    * Returns once stdin ends. */
  def start(): Unit = {
    bootSessions.init()
    // Precedence: a new session first, then continue, then resume, then existing history. Each
    // await throws if it takes longer than 5 seconds.
    val bootEstablished =
      if (config.newSession) {
        workspaces.mintBootSession()
        true
      } else if (config.continue_) Await.result(bootSessions.continueLatestAsync(), 5.seconds).isDefined
      else if (config.resume.isDefined) Await.result(bootSessions.resumeAsync(config.resume.get), 5.seconds).isDefined
      else bootSessions.currentHistory.nonEmpty
    if (bootEstablished) {
      trackSession(bootSessions.sessionId, bootHash)
      currentModel.set(bootSessions.model)
      // The restored window goes out before ready. emitReady is false because ready is emitted
      // once, just below.
      if (bootSessions.currentHistory.nonEmpty) {
        Await.result(
          emitSessionRestoredWindow(bootSessions.sessionId, MessageExchangeWindows.DefaultLimit, emitReady = false),
          5.seconds
        )
      }
    }

    val readySnapshot = ReadySnapshot(
      model = currentModel.get(),
      modelDisplay = LLMModelLookup.displayName(currentModel.get()),
      maxTurns = config.maxTurns,
      standalone = config.standalone,
      cwd = bootWorkspace.toString,
      sessionId = if bootEstablished then Some(bootSessions.sessionId) else None,
      sessionTitle = None,
      restoredMessageCount = if bootEstablished then Some(bootSessions.restoredMessageCount) else None,
      adminUrl = AdminSecurity.adminUrl()
    )
    // Also forces the lazy daemon in stdio mode.
    daemon.ready = Some(readySnapshot)

    writer.ready(
      readySnapshot.model,
      readySnapshot.modelDisplay,
      readySnapshot.maxTurns,
      readySnapshot.standalone,
      readySnapshot.cwd,
      readySnapshot.sessionId,
      readySnapshot.sessionTitle,
      readySnapshot.restoredMessageCount,
      readySnapshot.adminUrl
    )
    scheduleAdminUrlNotification()

    // handleLine always returns true, so the loop ends only when stdin reaches EOF. Each line is
    // only enqueued, so reading never waits on a command.
    scala.io.Source.stdin.getLines().takeWhile(handleLine).foreach(_ => ())

    if (bootEstablished) {
      closeSession()
      log.info(s"Session saved. To resume: fast --resume ${sessionManager.sessionId}")
    }
  }

  /** Long-lived-host entry: serve clients through the daemon; no stdio REPL. */
  def startUnix(): Unit = {
    // Fails fast when the host was not given connections and a router. The values themselves are
    // discarded.
    registry.getOrElse(sys.error("startUnix requires Connections"))
    router.getOrElse(sys.error("startUnix requires SessionRouter"))

    // The run directory must exist before the pid and token files are written into it.
    BridgePaths.ensureRunDir()
    daemon.writePidAndToken()

    bootSessions.init()
    val bootEstablished =
      if (config.newSession) {
        workspaces.mintBootSession()
        true
      } else if (config.continue_) Await.result(bootSessions.continueLatestAsync(), 5.seconds).isDefined
      else if (config.resume.isDefined) Await.result(bootSessions.resumeAsync(config.resume.get), 5.seconds).isDefined
      else bootSessions.currentHistory.nonEmpty
    if (bootEstablished) {
      trackSession(bootSessions.sessionId, bootHash)
      currentModel.set(bootSessions.model)
    }

    // Unlike start, daemon mode emits no restored window and no ready event. Clients receive this
    // snapshot through the daemon.
    daemon.ready = Some(ReadySnapshot(
      model = currentModel.get(),
      modelDisplay = LLMModelLookup.displayName(currentModel.get()),
      maxTurns = config.maxTurns,
      standalone = config.standalone,
      cwd = bootWorkspace.toString,
      sessionId = if bootEstablished then Some(bootSessions.sessionId) else None,
      sessionTitle = None,
      restoredMessageCount = if bootEstablished then Some(bootSessions.restoredMessageCount) else None,
      adminUrl = AdminSecurity.adminUrl()
    ))
    scheduleAdminUrlNotification()

    daemon.listen()
  }

  /** Transport close: drop the connection and its leases but leave the host
    * running. The daemon is machine-scoped; "no bridge clients attached" is
    * observable activity state, not a shutdown trigger. */
  private def onConnectionClosed(connId: String): Unit =
    registry.foreach { reg =>
      reg.get(connId).foreach { conn =>
        // Read before detaching and removing, since the entry is gone afterwards.
        val wasHelloed = conn.helloOk
        reg.detachAll(connId)
        reg.remove(connId)
        // Logs only when this was a hello'd connection and it held the last lease. The host keeps
        // running either way.
        if (wasHelloed && reg.activeLeaseCount == 0) {
          log.info("no bridge clients left; host stays up (machine-scoped daemon)")
        }
      }
    }

  /** Close the current session's entity; failures are only logged. */
  private def closeSession(): Unit =
    // The close reply goes to ignoreRef. Only failures thrown while sending are caught here.
    try SessionShard.ref(system, sessionManager.sessionId) ! SessionEntity.Cmd.Close(system.ignoreRef)
    catch { case NonFatal(ex) => log.warn(s"session close failed: ${ex.getMessage}") }

  /** @return whether to keep reading; every line keeps the loop going. */
  private def handleLine(line: String): Boolean =
    localCommand(line) match {
      case Some((name, args, sessionIdOpt, generateTitle)) =>
        // Local commands from stdin go on the serial host lane without any reply id or router
        // pinning.
        commandQueue.enqueueHost(() => handleLocalCommand(name, args, sessionIdOpt, generateTitle))
        true
      case None =>
        StdioProtocol.decodeCommand(line) match {
          case Left(error) =>
            writer.error(s"Invalid command: $error")
            true
          case Right(command) =>
            // Log submits and attaches as they arrive.
            command match {
              case s: AgentAttachProtocol.Command.SubmitUserMessage =>
                log.info(s"cmd SubmitUserMessage session=${s.sessionId()} loop=${opened.idOf(s.sessionId()).value}")
              case a: AgentAttachProtocol.Command.AttachSession =>
                log.info(s"cmd AttachSession session=${a.sessionId()}")
              case _ => ()
            }
            enqueueProtocol(command)
            true
        }
    }

  private def onCommands(body: => Unit): Future[Unit] =
    Future(body)(using bridgeCommands)

}
