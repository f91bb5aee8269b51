package ai.fenvatra.agent
package bridge

import channel.{AgentAttachProtocol, AgentChannel, ClientCommand, isEngineBusy}
import engine.{BridgeEngineHost, EngineHost, EngineId, EngineIds, EngineRegistry}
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
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel._
import ai.fenvatra.agent.engine._
import io.circe._
import io.circe.syntax._
import ai.fenvatra.agent.bridge.ext.{cancelEngineInstallCmd, disableEngineCmd, enableEngineCmd, extensionStatusCmd, installEngineCmd, installExtensionCmd, listEnginesCmd, listExtensionsCmd, setDefaultEngineCmd, startEngineCmd, stopEngineCmd, uninstallEngineCmd, uninstallExtensionCmd}
import ai.fenvatra.agent.bridge.meta.{deleteProviderCmd, getSettingsCmd, listLivingTasksCmd, listProvidersCmd, mentionResolveCmd, mentionSuggestCmd, mentionedText, patchProviderModelsCmd, patchSettingsCmd, runMeta, searchProviderModelsCmd, setProviderEnabledCmd, stopAgentRunCmd, testProviderCmd, upsertProviderCmd}
import ai.fenvatra.agent.bridge.session.{createHostDir, listHostDir}
import ai.fenvatra.agent.bridge.skills.{createSkillCmd, deleteSkillCmd, installSkillFromMarketCmd, listSkillsCmd, searchSkillMarketCmd, setSkillEnabledCmd, uninstallSkillFromMarketCmd}
import ai.fenvatra.agent.shard.SlotRegistry
import ai.fenvatra.agent.workload.*
import ai.fenvatra.agent.FaultInfo
import scala.util.{Failure, Success}
import ai.fenvatra.agent.LLMModelLookup
import ai.fenvatra.agent.checkpoint.Backends
import ai.fenvatra.agent.shard.checkpoint.CheckpointShard
import scala.jdk.CollectionConverters.*
import ai.fenvatra.agent.shard.meta.MetaEntity
import org.apache.pekko.util.Timeout
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import scala.concurrent.Promise
import scala.jdk.FutureConverters.*
import ai.fenvatra.agent.mention.ScopeIds
import io.circe.parser.parse as parseJson
import org.apache.pekko.actor.typed.Scheduler
import ai.fenvatra.agent.actor.SessionTitle
import ai.fenvatra.agent.message.PlanBuild
import ai.fenvatra.agent.bridge.goal.GoalWatch

/**
 * Map a decoded command to its lane. Specific commands are matched
 * directly; the rest of the host commands listed in [[isHostCommand]] go
 * to [[Lane.HostSerial]], and everything else to [[Lane.Session]].
 */
def lane(command: ClientCommand): Lane = command match
  // ---- host / workspace file IO ------------------------------------
  case _: Command.ListHostDir
     | _: Command.CreateHostDir      => Lane.ParallelIo
  // GitWorkspaceStatus is not in isHostCommand, so only this case keeps it off the Session lane.
  case _: Command.ListWorkspaceDir
     | _: Command.GetWorkspaceFile
     | _: Command.SaveWorkspaceFile
     | _: Command.GitWorkspaceStatus => Lane.ParallelIo

  // A DshCall whose optional fourth field is set runs on HostParallel.
  // Without it the call falls through to isHostCommand and so to
  // HostSerial.
  case Command.DshCall(_, _, _, Some(_)) => Lane.HostParallel

  // ---- mention and review reads ------------------------------------
  case _: Command.MentionSuggest
     | _: Command.MentionResolve
     | _: Command.ListReviewChanges
     | _: Command.GetReviewChange
     | _: Command.ListReviewDiff
     | _: Command.GetFileReviewDiff   => Lane.HostParallel

  // PreviewRevert is also in isHostCommand, so without this case it would still reach HostSerial
  // through the guard below.
  case _: Command.PreviewRevert => Lane.HostSerial

  // ---- remaining host-lane commands --------------------------------
  case c if isHostCommand(c) => Lane.HostSerial

  // A command that lands here is queued by enqueueProtocol under commandSessionId(command), so it
  // must be one of the commands that carry a session id, such as SubmitUserMessage, AttachSession,
  // CancelRun or BindSessionWorkspace; commandSessionId throws IllegalArgumentException for
  // host-level ones.
  case _ =>
    // Everything else runs on the session lane.
    Lane.Session

/** Set of commands the host lane is responsible for. */
def isHostCommand(command: ClientCommand): Boolean = command match
  // The file IO, mention and review commands listed here are caught by earlier cases in lane, so
  // that function never reaches this check for them. Moving the isHostCommand guard above those
  // cases would send them all to HostSerial.
  case _: Command.ListHostDir
     | _: Command.CreateHostDir
     | _: Command.ListWorkspaceDir
     | _: Command.GetWorkspaceFile
     | _: Command.SaveWorkspaceFile
     | _: Command.MentionSuggest
     | _: Command.MentionResolve
     | _: Command.ListReviewChanges
     | _: Command.GetReviewChange
     | _: Command.ListReviewDiff
     | _: Command.GetFileReviewDiff
     | _: Command.RegisterWorkspace
     | _: Command.UnregisterWorkspace
     | _: Command.NewSession
     | _: Command.SetSessionTitle
     | _: Command.SetSessionSummary
     | _: Command.UpdateSessionStatus
     | _: Command.GetOpenProjectSet
     | _: Command.SetOpenProjectSet
     | _: Command.GetWorkspaceMeta
     | _: Command.CreateProject
     | _: Command.EnsureProject
     | _: Command.CreateSession
     | _: Command.UpdateProjectStatus
     | _: Command.SetProjectDisplayName
     | _: Command.ListRules
     | _: Command.GetSettings
     | _: Command.PatchSettings
     | _: Command.ListProviders
     | _: Command.UpsertProvider
     | _: Command.DeleteProvider
     | _: Command.SetProviderEnabled
     | _: Command.TestProvider
     | _: Command.PatchProviderModels
     | _: Command.SearchProviderModels
     | _: Command.ListSkills
     | _: Command.CreateSkill
     | _: Command.DeleteSkill
     | _: Command.SetSkillEnabled
     | _: Command.SearchSkillMarket
     | _: Command.InstallSkillFromMarket
     | _: Command.UninstallSkillFromMarket
     | _: Command.ListExtensions
     | _: Command.ExtensionStatus
     | _: Command.InstallExtension
     | _: Command.UninstallExtension
     | _: Command.ListEngines
     | _: Command.EnableEngine
     | _: Command.DisableEngine
     | _: Command.StartEngine
     | _: Command.StopEngine
     | _: Command.SetDefaultEngine
     | _: Command.InstallEngine
     | _: Command.UninstallEngine
     | _: Command.CancelEngineInstall
     | _: Command.ListScheduledJobs
     | _: Command.CreateScheduledJob
     | _: Command.ListLivingTasks
     | _: Command.ListTeams
     | _: Command.ListGoals
     | _: Command.ListAgents
     | _: Command.CreateTeam
     | _: Command.UpdateTeam
     | _: Command.ArchiveTeam
     | _: Command.UnarchiveTeam
     | _: Command.DeleteTeam
     | _: Command.SaveAsTeam
     | _: Command.PromoteTeam
     | _: Command.GetTeam
     | _: Command.CreateAgent
     | _: Command.UpdateAgent
     | _: Command.ArchiveAgent
     | _: Command.UnarchiveAgent
     | _: Command.DeleteAgent
     | _: Command.CloneAgent
     | _: Command.GetAgent
     | _: Command.StopAgentRun
     | _: Command.PauseScheduledJob
     | _: Command.ResumeScheduledJob
     | _: Command.CancelScheduledJob
     | _: Command.FireNowScheduledJob
     | _: Command.UpdateScheduledJobCron
     | _: Command.ListScheduledJobRuns
     | _: Command.ConfirmGoal
     | _: Command.PatchGoal
     | _: Command.SteerGoal
     | _: Command.FollowUpRemove
     | _: Command.FollowUpUpdate
     | _: Command.FollowUpReorder
     | _: Command.FollowUpPause
     | _: Command.InterruptWithMessage
     | _: Command.CancelAssociated
     | _: Command.SteerMsg
     | _: Command.GoalStatus
     | _: Command.EscalateResume
     | _: Command.EscalateFail
     | _: Command.PauseGoal
     | _: Command.ResumeGoal
     | _: Command.CancelGoal
     | _: Command.DeleteGoal
     | _: Command.AddRule
     | _: Command.RemoveRule
     | _: Command.SetRuleEnabled
     | _: Command.KeepChanges
     | _: Command.PreviewRevert
     | _: Command.ApplyRevert
     | _: Command.RedoRevert
     | _: Command.GetDaemonStatus
     | _: Command.Hello
     | _: Command.Goodbye
     | _: Command.ClientHeartbeat
     | _: Command.Shutdown
     | Command.DshCall(_, _, _, _) => true
  // Anything not listed, for example SubmitUserMessage, AttachSession, DetachSession or
  // BindSessionWorkspace, is not a host command, and lane then sends it to the Session lane.
  case _ => false

/** True iff the command is owned by the host lane. */
def isHostLane(command: ClientCommand): Boolean =
  // This goes by lane, not by isHostCommand, so ListHostDir is false here (its lane is ParallelIo)
  // although isHostCommand lists it.
  val current = lane(command)
  // Examples: ListReviewDiff maps to HostParallel and gives true; RegisterWorkspace maps to
  // HostSerial and gives true; ListWorkspaceDir maps to ParallelIo and gives false;
  // SubmitUserMessage maps to Session and gives false.
  current == Lane.HostSerial || current == Lane.HostParallel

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
  /**
   * Most futures in this class run on bridgeCommands: handler bodies, continuations, error
   * reporting and turn scheduling all pass it explicitly or as a given.
   */
  private val bridgeCommands = BridgeReply.wrapping(bridge.commands)
  /**
   * ParallelIo lane tasks and the host-directory commands run on bridgeFs instead of
   * bridgeCommands.
   */
  private val bridgeFs = BridgeReply.wrapping(bridge.fs)

  /**
   * Starts at config.model and is replaced when a boot or resumed session is restored with its own
   * model, or when a restored window is emitted with emitReady. Workspaces and LocalCommands
   * receive this same reference, so they see every change.
   */
  private val currentModel = new AtomicReference[String](config.model)
  /**
   * The mode starts as "agent"; the reference is handed to LocalCommands, which reads and changes
   * it.
   */
  private val currentMode = new AtomicReference[String]("agent")
  /**
   * JsonCallbacks reads this flag through a closure on every callback, so toggling it takes effect
   * for context keepers that already exist.
   */
  private val debugEnabled = new AtomicBoolean(false)

  /**
   * The two trailing closures give Workspaces the router's current reply id at call time and a way
   * to trigger emitSessionSwitch; both are resolved lazily, so the later-defined members are
   * reached only when the closures run.
   */
  private val workspaces = new Workspaces(
    system,
    writer,
    channel,
    bridgeCommands,
    log,
    config.model,
    currentModel,
    () => router.flatMap(_.currentReply),
    () => emitSessionSwitch()
  )

  // Durable-session turn bookkeeping, shared with the run lifecycle below.
  private val dshPending =
    java.util.concurrent.ConcurrentHashMap[String, (String, String, String, String)]()
  private val dshEnding = java.util.concurrent.ConcurrentHashMap[String, Future[Unit]]()
  // Hook fired when an engine opens a child session; a no-op until the
  // subagent tail is wired up below.
  private val childOpenHook = new AtomicReference[String => Unit](_ => ())
  /**
   * Holds the running sub-agent tail future per parent session. armSubagentTail treats a tail as
   * running while its future is not completed, and finishArm removes an entry only when it is
   * still the same future.
   */
  private val subagentTails = java.util.concurrent.ConcurrentHashMap[String, Future[?]]()
  /**
   * Completing a session's promise stops its tail. Entries are removed by abortSubagentTail, which
   * completes them, and by finishArm once the tail ends.
   */
  private val subagentAborts = java.util.concurrent.ConcurrentHashMap[String, scala.concurrent.Promise[Unit]]()
  // Per-child replay cursor.
  private val subagentCursor = new java.util.concurrent.ConcurrentHashMap[String, Long]()
  // Children whose tail is still being armed.
  private val subagentArming = new java.util.concurrent.ConcurrentHashMap[String, java.lang.Boolean]()
  // The context keeper of each session, fed by the bridge's turns; it records into the session's lines.
  private val contexts = java.util.concurrent.ConcurrentHashMap[String, context.CliContext]()
  /**
   * Built on first use and shared by all context keepers; the debug check is a function, so each
   * call sees the current flag.
   */
  private lazy val contextCallbacks = JsonCallbacks(writer, () => debugEnabled.get)
  /**
   * computeIfAbsent creates at most one context keeper per session id; it is built with an LLM
   * summarizer on the channel, the session's Sessions store and the shared JSON callbacks.
   */
  private def contextFor(sessionId: String): context.CliContext =
    contexts.computeIfAbsent(sessionId, _ => context.CliContext(summarizer = context.LlmSummarizer(channel, currentModel.get)(using bridgeCommands),
      session = Some(sessionsFor(sessionId)), callbacks = Some(contextCallbacks))(using bridgeCommands))

  // Make sure the in-process fast engine is registered.
  if (engines.get(EngineId.Fast).isEmpty) {
    // Await.result blocks the constructor for at most 3 seconds; if the fast engine fails to start
    // or takes longer, the exception propagates and construction fails.
    engines.register(Await.result(FastEngine(channel).start(host), 3.seconds))
  }

  // Services the bridge supplies to engines running on a bridge engine host.
  host match {
    // Only a BridgeEngineHost receives these bridge services. Any other host is left exactly as it was
    // passed in.
    case w: BridgeEngineHost =>
      // Workspace resolution: the session's OWN workspace path, or empty
      // when it cannot be resolved.
      w.workspace_=((sessionId: String) => try
        workspaces.sessionsFor(sessionId).workspacePath.toAbsolutePath.normalize.toString
      catch { case NonFatal(_) => "" })
      // Engine-driven rename persists + emits the sidebar event.
      w.sessions_=((sessionId: String, title: String) =>
        workspaces.setSessionTitleAsync(sessionId, title))
      // Run lifecycle for engines: the start of a turn attaches the run to goal control through
      // dshTurnBegin, the end of a turn completes immediately, and a child-open report goes to
      // whatever hook is current.
      w.runs_=(new engine.RunLifecycle {
        def turnBegin(sessionId: String, runId: String): Future[Unit] =
          dshTurnBegin(sessionId, runId)
        def turnEnd(sessionId: String, runId: String, ids: Vector[String]): Future[Unit] =
          dshTurnEnd(sessionId, runId, ids)
        // A child session opened: hand it to the current child-open hook.
        def childOpen(sessionId: String): Unit =
          // The hook is read at call time, so engines that report a child before the stream is
          // built hit the no-op, and later reports reach armSubagentTail once the stream block has
          // replaced the hook.
          childOpenHook.get().apply(sessionId)
      })
      w.events_=(new engine.EngineEventSink {
        // Engine failures are emitted on the session they belong to.
        def error(sessionId: String, message: String): Unit =
          // withSessionId scopes the error event to that session id, so it is not attributed to
          // whichever session the writer held before.
          writer.withSessionId(sessionId)(writer.error(message))
        // Goal mutations reported by engines, emitted on their session.
        def goal(sessionId: String, op: String, phase: String, title: String, text: String): Unit =
          // The session id is passed twice: once to scope the event and once as a field of the
          // goal-changed payload.
          writer.withSessionId(sessionId)(writer.dshGoalChanged(sessionId, op, phase, title, text))
      })
      // No engine-level cancellation tap: never reports a cancel.
      w.cancellation_=(_ => false)
      // The global hook registry.
      w.hooks_=(Hooks)
      // Engine-runtime services from the global `Catalog`, pinned to the bus.
      w.serviceCatalog_=(Catalog.current())
      // Pinned only after every service above has been set on the host.
      Bus.pin(w)
    case _ => ()
  }

  // Close the engines before the service unbinds on shutdown.
  CoordinatedShutdown(system.toClassic)
    .addTask(CoordinatedShutdown.PhaseBeforeServiceUnbind, "engines-close") { () =>
      // Registered in the phase before service unbind; a failed close future fails this shutdown
      // task, and a successful one is mapped to Done.
      engines.close()(using ec).map(_ => Done)
    }

  // Engine-session cache keyed by session id.
  private val opened = new OpenedSessions(engines)

  // Report an engine as busy while any opened session bound to it is busy.
  if (runtime.engine.EngineAdmin.bound) {
    // An engine id reports busy when at least one known session resolves to that id and that
    // session is busy. For example, sessions a and b bound to dsh with only b busy make dsh busy,
    // while fast stays idle if none of its sessions is busy.
    runtime.engine.EngineAdmin.current.attachBusy(id =>
      opened.knownIds.exists(s => opened.idOf(s) == id && opened.busyOf(s)))
  }

  /**
   * Reviews looks a session's workspace binding up through this closure; Option turns a missing
   * map entry (null) into None. The host workspace hash is read at call time, not captured here.
   */
  private val reviews = new Reviews(
    system,
    writer,
    sessionId => Option(workspaces.sessionBindings.get(sessionId)),
    () => workspaces.hostWorkspaceHash.get(),
    dispatchers
  )
  /**
   * workspaceWatch is a lazy val that is itself built from workspaceFiles, so it is reached
   * through this closure and created on the first ensure call, not during construction.
   */
  private val workspaceFiles: WorkspaceFiles = new WorkspaceFiles(writer, (hash, root) => workspaceWatch.ensure(hash, root), dispatchers)
  private val workspaceGit = new GitWorkspaceStatus(writer, dispatchers)
  // One SessionTurn per session, keyed by session id.
  private val turns = java.util.concurrent.ConcurrentHashMap[String, SessionTurn]()
  /**
   * The event stream is built once; its last argument reads a session's engine events from a
   * sequence number through the opened-session cache, opening the session if needed.
   */
  private val stream: SessionEventStream = {
    val s = new SessionEventStream(
      channel,
      writer,
      (sessionId, agentId) => agentDisplayName(sessionId, agentId),
      CommandLoop.streamMaxSilent,
      CommandLoop.streamMaxWall,
      Some((sid: String, seq: Long) => opened.session(sid).events(seq))
    )

    // Start watching a goal once the stream reports it for a session.
    s.onGoalWatchable = (sid, goalId, _, seq) => {
      // Empty session or goal ids are ignored; otherwise the goal is watched from the sequence at
      // which the stream saw it.
      if (sid.nonEmpty && goalId.nonEmpty) goalControl.watchGoal(goalId, sid, Some(seq))
    }
    // Follow-up drains seen by the stream and by FollowUpHub (further down) both end in the same
    // goal-control call.
    s.onFollowUpDrained = landed => goalControl.noteFollowUpDrained(landed)

    // A child session was opened: tail it.
    childOpenHook.set(sid => armSubagentTail(sid))

    // Landed work: a goal is watched, an engine run is attached to the goal
    // control of its session.
    ai.fenvatra.agent.workload.WorkloadHub.onFireLanded { land =>
      // The landed work id is split into its kind. A goal id starts a goal watch on the landing
      // session, a run id attaches that engine run to goal control with its client message id and
      // text, and any other kind is ignored.
      ai.fenvatra.agent.workload.WorkId.parts(land.workId) match {
        case ai.fenvatra.agent.workload.WorkId.Parts.Goal(goalId) =>
          goalControl.watchGoal(goalId, land.sessionId)
        case ai.fenvatra.agent.workload.WorkId.Parts.Run(runId) =>
          goalControl.attachEngineRun(land.sessionId, runId, land.clientMessageId, land.text)
        case _ => ()
      }
    }
    // Registered on the global hub, not on this stream, so drains from any source reach goal
    // control.
    shard.session.FollowUpHub.onDrained { landed => goalControl.noteFollowUpDrained(landed) }
    // Follow-up projection changes are emitted on their session.
    shard.session.FollowUpHub.onChanged { surface =>
      // The writer scope switches to the follow-up's own session before emitting the paused flag,
      // items JSON and notice.
      writer.withSessionId(surface.sessionId) { writer.followUpChanged(surface.paused, surface.itemsJson, surface.notice) }
    }
    // Child-work rows are emitted on their session.
    ai.fenvatra.agent.workload.WorkloadHub.onChildWork { cw =>
      writer.withSessionId(cw.sessionId) {
        // The row's kind is sent as its lower-cased string form, and the row id and optional
        // parent reference are sent as their plain WorkId values.
        writer.childWorkChanged(
          cw.row.kind.toString.toLowerCase, ai.fenvatra.agent.workload.WorkId.value(cw.row.id),
          cw.row.parentRef.map(ai.fenvatra.agent.workload.WorkId.value), cw.row.title,
          cw.row.status, cw.row.summary, cw.row.outputPreview,
          cw.row.goalId, cw.row.stepId)
      }
    }
    // The configured stream is the value of the block, so every callback above is in place before
    // any other member can use the stream.
    s
  }

  // Orders queued commands: per-session lanes, a serial host lane and
  // unpinned parallel work.
  private val commandQueue = SessionCommandQueue(dispatchers)

  /** Enqueue a host/config-scoped closure under side-effect reply pinning. */
  private def enqueueWithReply(connId: String)(queued: () => Future[Unit]): Unit = {
    // The reply id is set and pinned on the router inside the task, not at enqueue time. Clearing
    // and unpinning run once the returned future completes, whether it succeeds or fails.
    val f = commandQueue.enqueueHost { () =>
      ai.fenvatra.agent.bridge.BridgeReply.set(connId)
      router.foreach(_.pinReply(connId))
      queued().andThen { case _ => ai.fenvatra.agent.bridge.BridgeReply.clear(connId); router.foreach(_.unpinReply(connId)) }(using bridgeCommands)
    }
    // A failure of the queued task is reported as a generic error event; no command name or
    // session scope is attached.
    f.failed.foreach(e => writer.error(s"Command failed: ${e.getMessage}"))(using bridgeCommands)
  }

  /** Enqueue a Command on the lane it belongs to. */
  private def enqueueProtocol(command: ClientCommand, replyTo: Option[String] = None): Unit = {
    // The reply origin is captured at enqueue time, so a later change of the router's current
    // reply does not redirect this command's output.
    val origin = replyTo.orElse(router.flatMap(_.currentReply))
    // Unpinned work runs without waiting on any session lane but still
    // installs its reply socket per task.
    def enqueueUnpinned(using runOn: ExecutionContext): Future[Unit] =
      // Parallel tasks set and clear BridgeReply around the handler but, unlike the HostSerial
      // lane, do not pin the reply on the router. The andThen here uses the given runOn pool.
      commandQueue.enqueueParallel(() => {
        origin.foreach(ai.fenvatra.agent.bridge.BridgeReply.set)
        dispatchProtocol(command).andThen { case _ => origin.foreach(ai.fenvatra.agent.bridge.BridgeReply.clear) }
      }, runOn)
    // The lane decides the pool and the ordering. ParallelIo and HostParallel run unordered,
    // HostSerial runs in host order, and Session runs in that session's order.
    val f = lane(command) match {
      // File IO work runs on the fs pool; host-parallel reads such as mention and review lookups
      // run on the command pool.
      case Lane.ParallelIo => enqueueUnpinned(using bridgeFs)
      case Lane.HostParallel => enqueueUnpinned(using bridgeCommands)
      // Host-scoped serial: outside all session lanes, but still installs
      // the origin socket.
      case Lane.HostSerial =>
        // On the serial host lane the origin is both set on BridgeReply and pinned on the router,
        // and both are undone after the handler's future completes, whether it succeeds or fails.
        commandQueue.enqueueHost { () =>
          origin.foreach(id => { ai.fenvatra.agent.bridge.BridgeReply.set(id); router.foreach(_.pinReply(id)) })
          dispatchProtocol(command).andThen { case _ => origin.foreach(id => { ai.fenvatra.agent.bridge.BridgeReply.clear(id); router.foreach(_.unpinReply(id)) }) }(using bridgeCommands)
        }
      // Pinned to the command's session lane.
      case Lane.Session =>
        // commandSessionId is evaluated here, before the task is queued, and throws
        // IllegalArgumentException for commands that carry no session id.
        commandQueue.enqueue(commandSessionId(command), () => {
          origin.foreach(ai.fenvatra.agent.bridge.BridgeReply.set)
          dispatchProtocol(command).andThen { case _ => origin.foreach(ai.fenvatra.agent.bridge.BridgeReply.clear) }(using bridgeCommands)
        })
    }
    // As with enqueueWithReply, a failed task becomes a generic "Command failed" error event.
    f.failed.foreach(e => writer.error(s"Command failed: ${e.getMessage}"))(using bridgeCommands)
  }

  /**
   * The hard timeout is used twice: each SessionTurn gets it as its hard cancel timeout, and
   * InterruptWithMessage forwards it in milliseconds.
   */
  private val CancelHardTimeout: FiniteDuration = config.cancelHardTimeout
  /**
   * Caches agent display names per agent id. A cached None records that a lookup found nothing or
   * failed, and agentDisplayName then returns it without asking the channel again.
   */
  private val agentNames = scala.collection.concurrent.TrieMap[String, Option[String]]()
  // Why each run was cancelled, keyed by run id.
  private val runCancelledReasons = scala.collection.concurrent.TrieMap[String, String]()

  /**
   * Lazy, because the daemon takes members defined later (onConnectionClosed, localCommand,
   * enqueueProtocol). Local commands arriving through it run on the serial host lane through
   * enqueueWithReply, so their output goes to the issuing connection.
   */
  private lazy val daemon: Daemon = new Daemon(
    config = config,
    system = system,
    writer = writer,
    registry = registry,
    router = router,
    bridgeCommands = bridgeCommands,
    onConnectionClosed = onConnectionClosed,
    localCommand = localCommand,
    runLocal =
      (connId, name, args, sessionIdOpt, generateTitle) =>
        enqueueWithReply(connId)(() => handleLocalCommand(name, args, sessionIdOpt, generateTitle)),
    enqueueProtocol = enqueueProtocol
  )

  /**
   * The SessionMeta given is lazy, so the meta actor wrapper is created only when a member that
   * needs the given first uses it.
   */
  private lazy given SessionMeta = new MetaSessionMeta(system)

  private lazy val workspaceWatch = new WorkspaceWatch(writer, workspaceFiles, dispatchers)

  /**
   * Lazy, because the stream callbacks above call it. It takes the stream as a function and the
   * max-sequence lookup as a function, so it reads both at call time.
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
      currentMaxSeq
    )

  /**
   * Lazy and given mostly closures, so the handlers it calls back into (goal control, resume,
   * delete, title, rule, auto-title) are resolved when a slash command runs, not at construction.
   */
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
      // New slash-created sessions follow the same order as NewSession: the engine kind is chosen,
      // pinned into the opened cache, and then the session is rebound to that kind.
      val pin   = (sid: String, stored: Option[String]) => pinKind(sid, stored)
      workspaces.newSessionAt(hash, title, name, engineKind = kind, pinKind = pin, afterPin = bindAfterKind)
    }
  )

  /**
   * Lazy because Workspaces, built near the top of the constructor, already takes log; a strict
   * val declared here would still be null at that point.
   */
  private lazy val log           = LoggerFactory.getLogger(getClass)

  /**
   * These givens let collaborators and extension-method calls below pick up the channel, actor
   * system and writer implicitly.
   */
  private given AgentChannel = channel
  private given ActorSystem[?] = system
  private given JsonEvents = writer

  /** Records the engine kind known for a session in `opened`. */
  private def pinKind(sessionId: String, stored: Option[String]): Unit =
    opened.pin(sessionId, stored)

  /** Resolve a session's stored kind from its row onto `opened`. Known
    * sessions skip the DB read unless `refresh` is set. */
  private def hydrateKind(sessionId: String, refresh: Boolean = false): Future[Unit] = {
    // All continuations of this read run on bridgeCommands.
    given ExecutionContext = bridgeCommands
    // The database is skipped for sessions already known to the cache unless refresh is set.
    // Attach and FetchSessionHistory pass refresh = true; submit, cancel and answer paths use the
    // cached kind.
    if (!refresh && opened.known(sessionId)) Future.unit
    else
      // A missing row or a row without an engine kind pins None, which the cache treats as the
      // session's kind being unknown.
      RuntimeDb
        .tables(system, dispatchers)
        .read(_.sessions.byId(sessionId))
        .map(row => pinKind(sessionId, row.flatMap(_.engineKind)))
  }

  /** True when the session's turn is routing or its engine session is busy. */
  private def sessionBusy(sessionId: String): Boolean =
    // A session counts as busy while its turn is routing or while its cached engine session
    // reports busy.
    isEngineBusy(
      turnFor(sessionId).isRouting,
      opened.busyOf(sessionId),
      opened.busyOf(sessionId))

  /** Busy verdict for switching INTO a session: opens it when it is not
    * open yet; a failed open counts as idle. */
  private def switchBusy(sessionId: String)(using ExecutionContext): Future[Boolean] =
    // The routing check comes first and needs no engine. A cached engine session answers directly;
    // otherwise the session is opened only when its engine is registered, and an unregistered
    // engine or a failed open counts as idle.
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
    // Same resolution order as switchBusy, but returns the engine's live run id. An unregistered
    // engine or a failed open gives None, so cancel paths then see no live engine run.
    opened.peek(sessionId) match {
      case Some(s) => Future.successful(s.liveRun)
      case None =>
        if (engines.get(opened.idOf(sessionId)).isEmpty) Future.successful(None)
        else opened.open(sessionId).map(_.liveRun).recover { case NonFatal(_) => None }
    }

  // Workspace/session tracking lives in `workspaces`; these aliases keep the
  // loop's call sites short.
  private def bootWorkspace: java.nio.file.Path = workspaces.bootWorkspace
  private def bootHash: String = workspaces.bootHash
  private def bootSessions: Sessions = workspaces.bootSessions
  private def sessionManager: Sessions = workspaces.sessionManager
  private def sessionsById = workspaces.sessionsById
  private def sessionBindings = workspaces.sessionBindings
  private def activeSessionId = workspaces.activeSessionId
  private def sessionsFor(sessionId: String): Sessions = workspaces.sessionsFor(sessionId)
  private def trackSession(sessionId: String, workspaceHash: String): Unit = workspaces.trackSession(sessionId, workspaceHash)

  /** The turn for one session, created on first use. */
  private def turnFor(sessionId: String): SessionTurn =
    // Creates at most one SessionTurn per session. The callbacks call turnFor again only when they
    // fire, by which time the map already holds this turn.
    turns.computeIfAbsent(sessionId, _ =>
      new SessionTurn(
        hardTimeout = CancelHardTimeout,
        scheduleOnce = (delay, runnable) => system.scheduler.scheduleOnce(delay, runnable)(using bridge.commands),
        clearActiveTurn = () => clearActiveTurn(),
        emitIdleCancelled = () =>
          writer.withSessionId(sessionId) {
            // The idle-cancel event carries the reason recorded for the turn's current run, or "no
            // active turn" when none was recorded.
            turnFor(sessionId).currentRunCancelledReason match {
              case Some(reason) => writer.turnCancelled(reason)
              case None         => writer.turnCancelled("no active turn")
            }
          },
        emitSettled = (cancelled, success, error) =>
          writer.withSessionId(sessionId) {
            // Stamped with the turn's own run, whatever turn the settling thread held before;
            // clearActiveTurn pops it right after.
            turnFor(sessionId).runId.foreach(writer.withTurnId)
            // A cancelled settle reports the error text as the reason, defaulting to "cancelled";
            // otherwise a finished event with the success flag and optional error is written.
            if (cancelled) writer.turnCancelled(error.getOrElse("cancelled"))
            else writer.turnFinished(success, error)
          },
        onHardTimeoutTrace = () => channel.trace("bridge.cancel_hard_timeout"),
        runCancelledReasonFor = rid => Option(runCancelledReasons.get(rid)).flatten
      )
    )

  /**
   * The lookup order is skill display name, then the cache, then the channel. Only the channel
   * call is asynchronous, and its result, including None or a failure, is cached.
   */
  private def agentDisplayName(sessionId: String, agentId: String): Future[Option[String]] =
    ai.fenvatra.agent.bridge.skills.SkillSlashRun.displayName(agentId) match {
      case some @ Some(_) =>
        // A skill display name always wins and overwrites any cached value for that agent id.
        agentNames.update(agentId, some)
        Future.successful(some)
      case None =>
        agentNames.get(agentId) match {
          case Some(name) => Future.successful(name)
          case None =>
            // A channel failure is recovered to None and cached, so later lookups for that agent
            // do not retry.
            channel.agentName(sessionId, agentId)
              .map { name => agentNames.update(agentId, name); name }
              .recover {
                case _ =>
                  agentNames.update(agentId, None)
                  None
              }(using bridgeCommands)
        }
    }

  /** Initialize and enter the interactive JSONL loop over stdin/stdout.
    * Returns once stdin ends. */
  def start(): Unit = {
    // The boot Sessions store is initialised before the host workspaces are read and any boot
    // session is chosen.
    bootSessions.init()
    val bootProject = workspaces.hostWorkspacesAtStart()
    // The boot session is picked in this order: --new-session mints one (counted as established),
    // --continue takes the latest, --resume takes the named id, and otherwise only existing
    // history counts. Each blocking wait has a 5-second limit and throws on timeout.
    val bootEstablished =
      if (config.newSession) {
        workspaces.mintBootSession(bootProject)
        true
      } else if (config.continue_) Await.result(bootSessions.continueLatestAsync(), 5.seconds).isDefined
      else if (config.resume.isDefined) Await.result(bootSessions.resumeAsync(config.resume.get), 5.seconds).isDefined
      else bootSessions.currentHistory.nonEmpty
    if (bootEstablished) {
      // The established session becomes the active one, and its stored model replaces the
      // configured one before ready is built.
      keepResumed(bootSessions)
      currentModel.set(bootSessions.model)
      if (bootSessions.currentHistory.nonEmpty) {
        // The restored window is sent only when there is history, with emitReady false because the
        // ready event below is written once for the whole boot.
        Await.result(
          emitSessionRestoredWindow(bootSessions.sessionId, MessageExchangeWindows.DefaultLimit, emitReady = false),
          5.seconds
        )
      }
    }

    // The same snapshot feeds the daemon's ready state and the stdout ready event, so both report
    // identical model, cwd and session fields.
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
    // Started after ready, so an admin URL that becomes known later is reported as a separate
    // engine_status event.
    scheduleAdminUrlNotification()

    // handleLine returns true on every path, so takeWhile never stops early and the loop runs
    // until stdin reaches end of input; commands are queued, not awaited.
    scala.io.Source.stdin.getLines().takeWhile(handleLine).foreach(_ => ())

    // After stdin ends, an established boot session is closed and its resume id is logged.
    if (bootEstablished) {
      closeSession()
      log.info(s"Session saved. To resume: fast --resume ${sessionManager.sessionId}")
    }
  }

  /** Long-lived-host entry: serve clients through the daemon; no stdio REPL. */
  def startUnix(): Unit = {
    // sys.error throws, so daemon mode fails immediately when the connection registry or the
    // session router was not supplied.
    registry.getOrElse(sys.error("startUnix requires Connections"))
    router.getOrElse(sys.error("startUnix requires SessionRouter"))

    // The run directory has to exist before the daemon writes its pid and token files.
    BridgePaths.ensureRunDir()
    daemon.writePidAndToken()

    // Boot-session selection repeats start(), but no restored window is emitted here; clients
    // fetch history when they attach.
    bootSessions.init()
    val bootProject = workspaces.hostWorkspacesAtStart()
    val bootEstablished =
      if (config.newSession) {
        workspaces.mintBootSession(bootProject)
        true
      } else if (config.continue_) Await.result(bootSessions.continueLatestAsync(), 5.seconds).isDefined
      else if (config.resume.isDefined) Await.result(bootSessions.resumeAsync(config.resume.get), 5.seconds).isDefined
      else bootSessions.currentHistory.nonEmpty
    if (bootEstablished) {
      keepResumed(bootSessions)
      currentModel.set(bootSessions.model)
    }

    // No ready event is written to the writer in daemon mode; the snapshot is only stored on the
    // daemon.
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

    // Hands control to the daemon's listener; commands then arrive through enqueueProtocol and
    // runLocal rather than stdin.
    daemon.listen()
  }

  /** Transport close: drop the connection and its leases but leave the host
    * running. The daemon is machine-scoped; "no bridge clients attached" is
    * observable activity state, not a shutdown trigger. */
  private def onConnectionClosed(connId: String): Unit =
    // An id that is not registered is ignored. Otherwise the helloed flag is read before the
    // connection's leases and entry are removed, because the connection object is no longer
    // reachable afterwards.
    registry.foreach { reg =>
      reg.get(connId).foreach { conn =>
        val wasHelloed = conn.helloOk
        reg.detachAll(connId)
        reg.remove(connId)
        // Only a helloed client that leaves the lease count at zero is logged; the host is not
        // stopped either way.
        if (wasHelloed && reg.activeLeaseCount() == 0) {
          log.info("no bridge clients left; host stays up (machine-scoped daemon)")
        }
      }
    }

  /** Close the current session's entity; failures are only logged. */
  private def closeSession(): Unit =
    // The close is a fire-and-forget tell to the current session's shard entity, with replies sent
    // to the ignore ref.
    try SessionShard.ref(system, sessionManager.sessionId) ! SessionEntity.Cmd.Close(system.ignoreRef)
    catch { case NonFatal(ex) => log.warn(s"session close failed: ${ex.getMessage}") }

  /** @return whether to keep reading; every line keeps the loop going. */
  private def handleLine(line: String): Boolean =
    // Local slash-style commands are tried before JSON decoding, so a line they recognise never
    // reaches the protocol decoder.
    localCommand(line) match {
      case Some((name, args, sessionIdOpt, generateTitle)) =>
        // Stdio local commands go straight to the serial host lane, without the reply pinning that
        // enqueueWithReply adds for daemon connections.
        commandQueue.enqueueHost(() => handleLocalCommand(name, args, sessionIdOpt, generateTitle))
        true
      case None =>
        StdioProtocol.decodeCommand(line) match {
          case Left(error) =>
            // A line that fails to decode produces an error event and the loop keeps reading.
            writer.error(s"Invalid command: $error")
            true
          case Right(command) =>
            // Log submits and attaches as they arrive.
            command match {
              // Only submits and attaches are logged here; the submit log includes the engine id
              // the session resolves to at that moment.
              case s: AgentAttachProtocol.Command.SubmitUserMessage =>
                log.info(s"cmd SubmitUserMessage session=${s.sessionId} loop=${opened.idOf(s.sessionId)}")
              case a: AgentAttachProtocol.Command.AttachSession =>
                log.info(s"cmd AttachSession session=${a.sessionId}")
              case _ => ()
            }
            enqueueProtocol(command)
            true
        }
    }

  /**
   * The by-name body runs on bridgeCommands; an exception it throws becomes a failed future, which
   * the enqueue site reports as an error.
   */
  private def onCommands(body: => Unit): Future[Unit] =
    Future(body)(using bridgeCommands)

  /** Routes one protocol command to its handler. */
  private def dispatchProtocol(command: ClientCommand): Future[Unit] =
    // Every case returns a Future[Unit], and the lane that queued the command waits on it, so a
    // handler's future determines when the next command on a serial lane may start.
    command match
      case Command.RegisterWorkspace(p) => workspaces.registerWorkspace(p)
      case Command.UnregisterWorkspace(w) => onCommands {
        // The workspace argument carries a "workspace:" prefix; for "workspace:abc" the registry
        // gets the full string and the watcher is stopped under "abc".
        val hash = w.stripPrefix("workspace:")
        workspaces.unregisterWorkspace(w)
        workspaceWatch.stop(hash)
      }
      case Command.BindSessionWorkspace(s, w) => workspaces.bindSessionWorkspaceAsync(s, w)
      // The new session's engine kind is resolved from the registry's default before the row is
      // created; the pin and rebind callbacks then attach that kind to the new id.
      case Command.NewSession(w, t, taskId) =>
        workspaces.newSessionAt(
          w.stripPrefix("workspace:"), t, "NewSession", taskId,
          EngineIds.newSession(None, engines.defaultId),
          (newId, stored) => pinKind(newId, stored),
          (newId, stored) => bindAfterKind(newId, stored))
      case Command.SetSessionTitle(s, t, tenantId, appId) =>
        workspaces.setSessionTitleAsync(s, t, tenantId, appId)
      case Command.SetSessionSummary(s, sum, tenantId, appId) =>
        workspaces.setSessionSummaryAsync(s, sum, tenantId, appId)
      case Command.UpdateSessionStatus(s, st, tenantId, appId) =>
        workspaces.updateSessionStatusAsync(s, st, tenantId, appId)
      case Command.GetOpenProjectSet(_) => onCommands {
        // Deprecated: answers with an error result pointing at GetWorkspaceMeta.
        writer.commandResult("GetOpenProjectSet", "deprecated: use GetWorkspaceMeta", "error")
      }
      case Command.SetOpenProjectSet(_, _, _) => onCommands {
        // Deprecated — Add/Close flow through CreateProject / UpdateProjectStatus.
        writer.commandResult("SetOpenProjectSet", "deprecated: use CreateProject / UpdateProjectStatus", "error")
      }
      case Command.GetWorkspaceMeta(tenantId, appId) => workspaces.getWorkspaceMeta(tenantId, appId)
      case Command.CreateProject(pt, rp, dn, tenantId, appId) =>
        workspaces.createProjectCmd(pt, rp, dn, tenantId, appId)
      case Command.EnsureProject(path, displayName, projectType, tenantId, appId) =>
        workspaces.ensureProjectCmd(path, displayName, projectType, tenantId, appId)
      // These connection-lifecycle commands complete at once with no output from this loop.
      case Command.GetDaemonStatus() => onCommands { emitDaemonStatus() }
      case Command.Hello(_, _, _, _, _, _) => Future.unit
      case Command.Goodbye(_, _) => Future.unit
      case Command.ClientHeartbeat(_, _) => Future.unit
      case Command.Shutdown(_) => Future.unit
      case Command.CreateSession(pid, title, sm, wsArg, tid, aid, taskId, engineKind) =>
        // The workspace argument is split into the id stored in meta and the hash to bind the
        // session to, using the boot hash and a check of whether this host's slot serves a given
        // hash.
        val (metaWsId, bindHash) = splitCreateWorkspace(wsArg, bootHash, hash => SlotRegistry.hostsWorkspace(system, hash))
        workspaces.createSessionCmd(pid, title, sm, metaWsId, tid, aid, "CreateSession", bindHash, taskId,
          EngineIds.newSession(engineKind, engines.defaultId),
          (newId, stored) => pinKind(newId, stored),
          (newId, stored) => bindAfterKind(newId, stored))
      case Command.UpdateProjectStatus(pid, st, tenantId, appId) =>
        workspaces.updateProjectStatusCmd(pid, st, tenantId, appId)
      case Command.SetProjectDisplayName(pid, dn, tenantId, appId) =>
        workspaces.setProjectDisplayNameCmd(pid, dn, tenantId, appId)
      // Rule, scheduled-job, team and agent commands that are matched as whole values go through
      // the shared runMeta handler.
      case c: Command.ListRules => runMeta(c)
      case Command.GetSettings(scope, scopeId, tenantId, appId) =>
        getSettingsCmd(scope, scopeId, tenantId, appId, system, writer, dispatchers)
      case Command.PatchSettings(scope, ns, patchJson, scopeId, schemaVersion, tenantId, appId) =>
        patchSettingsCmd(scope, scopeId, ns, patchJson, schemaVersion, tenantId, appId, system, writer, dispatchers)
      case Command.ListProviders(tenantId, appId) => listProvidersCmd(tenantId, appId, system, writer, dispatchers)
      case Command.UpsertProvider(name, id, presetKey, baseUrl, kind, metaJson, credential, seedModelsJson, tenantId, appId) =>
        upsertProviderCmd(id, presetKey, name, baseUrl, kind, metaJson, credential, seedModelsJson, tenantId, appId, system, writer, dispatchers)
      case Command.DeleteProvider(id, tenantId, appId) => deleteProviderCmd(id, tenantId, appId, system, writer, dispatchers)
      case Command.SetProviderEnabled(id, enabled, tenantId, appId) => setProviderEnabledCmd(id, enabled, tenantId, appId, system, writer, dispatchers)
      case Command.TestProvider(id, tenantId, appId) => testProviderCmd(id, tenantId, appId, system, writer, dispatchers)
      case Command.PatchProviderModels(id, patchJson, tenantId, appId) => patchProviderModelsCmd(id, patchJson, tenantId, appId, system, writer, dispatchers)
      case Command.SearchProviderModels(id, query, tenantId, appId) => searchProviderModelsCmd(id, query, tenantId, appId, system, writer, dispatchers)
      // Skill commands resolve against the host session's workspace path, not a session named in
      // the command.
      case Command.ListSkills(tenantId, appId) => listSkillsCmd(workspaces.hostSessions.workspacePath, tenantId, appId, system, writer, dispatchers)
      case Command.CreateSkill(name, scope, template, tenantId, appId) => createSkillCmd(name, scope, template, workspaces.hostSessions.workspacePath, tenantId, appId, system, writer, dispatchers)
      // The tenant and app fields of DeleteSkill are not passed on.
      case Command.DeleteSkill(name, scope, _, _) => deleteSkillCmd(name, scope, workspaces.hostSessions.workspacePath, system, writer, dispatchers)
      case Command.SetSkillEnabled(name, scope, enabled, tenantId, appId) => setSkillEnabledCmd(name, scope, enabled, workspaces.hostSessions.workspacePath, tenantId, appId, system, writer, dispatchers)
      case Command.SearchSkillMarket(query, _, _) => searchSkillMarketCmd(query, workspaces.hostSessions.workspacePath, system, writer, dispatchers)
      case Command.InstallSkillFromMarket(source, scope, _, _) => installSkillFromMarketCmd(source, scope, workspaces.hostSessions.workspacePath, system, writer, dispatchers)
      case Command.UninstallSkillFromMarket(name, scope, _, _) => uninstallSkillFromMarketCmd(name, scope, workspaces.hostSessions.workspacePath, system, writer, dispatchers)
      case Command.ListExtensions(_, _) => listExtensionsCmd(using writer, dispatchers)
      case Command.ExtensionStatus(id, _, _) => extensionStatusCmd(id)(using writer, dispatchers)
      case Command.InstallExtension(dir, _, _) => installExtensionCmd(dir)(using writer, dispatchers)
      case Command.UninstallExtension(id, _, _) => uninstallExtensionCmd(id)(using writer, dispatchers)
      case Command.ListEngines(_, _) => listEnginesCmd(writer, dispatchers)
      case Command.EnableEngine(id, _, _) => enableEngineCmd(id, writer, dispatchers)
      case Command.DisableEngine(id, _, _) => disableEngineCmd(id, writer, dispatchers)
      case Command.StartEngine(id, _, _) => startEngineCmd(id, writer, dispatchers)
      case Command.StopEngine(id, _, _) => stopEngineCmd(id, writer, dispatchers)
      case Command.SetDefaultEngine(id, _, _) => setDefaultEngineCmd(id, writer, dispatchers)
      case Command.InstallEngine(id, _, _) => installEngineCmd(id, writer, dispatchers)
      case Command.UninstallEngine(id, _, _) => uninstallEngineCmd(id, writer, dispatchers)
      case Command.CancelEngineInstall(id, _, _) => cancelEngineInstallCmd(id, writer, dispatchers)
      // The mention scope future is built here and handed to the suggest handler; mention commands
      // resolve on HostParallel and never touch a session lane.
      case Command.MentionSuggest(sid, prefix, rid, kinds, limit) =>
        mentionSuggestCmd(mentionScopeAsync(sid), sid, prefix, rid, kinds, limit)
      case Command.MentionResolve(sid, refs, rid) =>
        mentionResolveCmd(mentionScopeAsync(sid), sid, refs, rid)
      case c: Command.AddRule => runMeta(c)
      case c: Command.RemoveRule => runMeta(c)
      case c: Command.SetRuleEnabled => runMeta(c)
      case c: Command.ListScheduledJobs => runMeta(c)
      case c: Command.CreateScheduledJob => runMeta(c)
      case Command.ListLivingTasks(tenantId, appId) => listLivingTasksCmd(tenantId, appId)
      case c: Command.ListTeams => runMeta(c)
      case Command.ListGoals(pid, st, tenantId, appId) => listGoalsCmd(pid, st, tenantId, appId)
      case c: Command.ListAgents => runMeta(c)
      case c: Command.CreateTeam => runMeta(c)
      case c: Command.UpdateTeam => runMeta(c)
      case c: Command.ArchiveTeam => runMeta(c)
      case c: Command.UnarchiveTeam => runMeta(c)
      case c: Command.DeleteTeam => runMeta(c)
      case c: Command.SaveAsTeam => runMeta(c)
      case c: Command.PromoteTeam => runMeta(c)
      case c: Command.GetTeam => runMeta(c)
      case c: Command.CreateAgent => runMeta(c)
      case c: Command.UpdateAgent => runMeta(c)
      case c: Command.ArchiveAgent => runMeta(c)
      case c: Command.UnarchiveAgent => runMeta(c)
      case c: Command.DeleteAgent => runMeta(c)
      case c: Command.CloneAgent => runMeta(c)
      case c: Command.GetAgent => runMeta(c)
      case Command.StopAgentRun(aid, tenantId, appId) => stopAgentRunCmd(aid, tenantId, appId, system, writer, channel, dispatchers)
      case c: Command.PauseScheduledJob => runMeta(c)
      case c: Command.ResumeScheduledJob => runMeta(c)
      case c: Command.CancelScheduledJob => runMeta(c)
      case c: Command.FireNowScheduledJob => runMeta(c)
      case c: Command.UpdateScheduledJobCron => runMeta(c)
      case c: Command.ListScheduledJobRuns => runMeta(c)
      // The optional confirm patch is passed by name, because confirmGoalCmd has an optional
      // session id parameter in between.
      case Command.ConfirmGoal(gid, tenantId, appId, patch) => confirmGoalCmd(gid, tenantId, appId, patchJson = patch)
      case Command.PatchGoal(gid, patch, tenantId, appId) => patchGoalCmd(gid, patch, tenantId, appId)
      case Command.SteerGoal(gid, note, tenantId, appId) => steerGoalCmd(gid, note, tenantId, appId)
      // Follow-up edits are forwarded to goal control under the command's session id and name.
      case cmd: Command.FollowUpRemove => onCommands { routeSessionFollowUp(cmd.sessionId, "FollowUpRemove", cmd) }
      case cmd: Command.FollowUpUpdate => onCommands { routeSessionFollowUp(cmd.sessionId, "FollowUpUpdate", cmd) }
      case cmd: Command.FollowUpReorder => onCommands { routeSessionFollowUp(cmd.sessionId, "FollowUpReorder", cmd) }
      case cmd: Command.FollowUpPause => onCommands { routeSessionFollowUp(cmd.sessionId, "FollowUpPause", cmd) }
      case cmd: Command.InterruptWithMessage => onCommands { interruptWithMessage(cmd) }
      case cmd: Command.CancelAssociated =>
        // The kind is hydrated first so that liveRunBound asks the right engine for its live run.
        hydrateKind(cmd.sessionId).flatMap(_ => cancelAssociated(cmd))
      case cmd: Command.SteerMsg => onCommands { routeSessionFollowUp(cmd.sessionId, "SteerMsg", cmd) }
      case cmd: Command.ListReviewChanges => reviews.changes(cmd)
      case cmd: Command.GetReviewChange => reviews.change(cmd)
      case cmd: Command.ListReviewDiff => reviews.listDiff(cmd)
      case cmd: Command.GetFileReviewDiff => reviews.fileDiff(cmd)
      case cmd: Command.KeepChanges => reviews.keep(cmd)
      case cmd: Command.PreviewRevert => reviews.preview(cmd)
      case cmd: Command.ApplyRevert => reviews.applyRevert(cmd)
      case cmd: Command.RedoRevert => reviews.redo(cmd)
      // Host-directory listing and creation are filesystem-bound, so they run on the bridge's fs
      // pool (bridgeFs) rather than the execution context used by onCommands.
      case cmd: Command.ListHostDir => listHostDir(writer, cmd)(using bridgeFs)
      case cmd: Command.CreateHostDir => createHostDir(writer, cmd)(using bridgeFs)
      case cmd: Command.ListWorkspaceDir => workspaceFiles.list(cmd)
      case cmd: Command.GetWorkspaceFile => workspaceFiles.get(cmd)
      case cmd: Command.SaveWorkspaceFile => workspaceFiles.save(cmd)
      case cmd: Command.GitWorkspaceStatus => workspaceGit.status(cmd)
      case Command.GoalStatus(gid, tenantId, appId) => goalStatusCmd(gid, tenantId, appId)
      case Command.EscalateResume(gid, tenantId, appId) => escalateResumeCmd(gid, tenantId, appId)
      case Command.EscalateFail(gid, tenantId, appId) => escalateFailCmd(gid, tenantId, appId)
      case Command.PauseGoal(gid, tenantId, appId) => pauseGoalCmd(gid, tenantId, appId)
      case Command.ResumeGoal(gid, tenantId, appId) => resumeGoalCmd(gid, tenantId, appId)
      case Command.CancelGoal(gid, tenantId, appId) => cancelGoalCmd(gid, tenantId, appId)
      case Command.DeleteGoal(gid, tenantId, appId) => deleteGoalCmd(gid, tenantId, appId)
      // A zero, negative or missing limit falls back to the default window; for example, a limit
      // of 0 gives MessageExchangeWindows.DefaultLimit.
      case Command.AttachSession(sid, last, clientId, limitOpt) =>
        val lim = limitOpt.filter(_ > 0).getOrElse(MessageExchangeWindows.DefaultLimit)
        val mgr = sessionsFor(sid)
        // Checked before adopting, so it tells whether this bridge already held the session.
        val alreadyBound = mgr.sessionId == sid
        // After trackSession the Sessions for this id is looked up again, and that instance also
        // adopts the session.
        mgr.adopt(sid)
        trackSession(sid, mgr.projectHashValue)
        val cur = sessionsFor(sid)
        cur.adopt(sid)
        // Ready events go out only without a router and only for a session not yet bound here.
        val emitReady = router.isEmpty && !alreadyBound
        // The reply connection is read now and passed into the async attach, which re-installs it
        // before writing.
        val replyConnId = BridgeReply.current
        BridgeReply.runConnectionLocal(
          attachSession(sid, lim, emitReady, replyConnId, clientId, last))(using bridgeCommands)
      // Paging works backwards from beforeTurnId; the engine kind is re-read first, so pages come
      // from the engine the session is currently stored with.
      case Command.FetchSessionHistory(sid, beforeTurnId, limitOpt) =>
        // Pull-based paging of older transcript pages.
        val lim = limitOpt.filter(_ > 0).getOrElse(MessageExchangeWindows.DefaultLimit)
        val mgr = sessionsFor(sid)
        mgr.adopt(sid)
        trackSession(sid, mgr.projectHashValue)
        sessionsFor(sid).adopt(sid)
        // Failures from loading or mapping the page go through historyPageFailed on bridgeCommands
        // instead of leaving the future failed for whatever cases it handles.
        hydrateKind(sid, true)
          .flatMap(_ => opened.session(sid).restore(Some(beforeTurnId), lim))
          .map(emitHistoryPage(sid, beforeTurnId, _))
          .recover(historyPageFailed(sid, beforeTurnId))(using bridgeCommands)
      // The tail is aborted synchronously when the command is dispatched; only the store flush
      // runs on the command pool.
      case Command.DetachSession(sid, _) =>
        // Stop any still-open sub-agent tail of this session before detaching.
        abortSubagentTail(sid)
        onCommands { flushOnDetach(sid) }
      // The three adopt and track steps run before the engine kind is read and the message is
      // handled.
      case Command.SubmitUserMessage(sid, clientMessageId, text, _, useModel, generateTitle, mode, _, _, effort, thinking, mentions, planBuild, images) =>
        // Rebind to the session named on this command before submitting.
        val mgr = sessionsFor(sid)
        mgr.adopt(sid)
        trackSession(sid, mgr.projectHashValue)
        sessionsFor(sid).adopt(sid)
        // handleUserMessage returns once the submit pipeline is started; the lane's future
        // completes then, not when the run ends.
        hydrateKind(sid).map(_ => handleUserMessage(sid, text, clientMessageId, generateTitle, useModel, mode,
          effort, thinking, mentions, planBuild, images))
      // Steer, queue, approval and answer-batch commands all hydrate the cached kind first, then
      // route synchronously; their results are reported later by the handlers.
      case cmd: Command.DshSteer => hydrateKind(cmd.sessionId).map(_ => sessionSteer(cmd))
      case cmd: Command.DshQueue => hydrateKind(cmd.sessionId).map(_ => sessionQueue(cmd))
      case cmd: Command.DecideApproval => hydrateKind(cmd.sessionId).map(_ => routeApproval(cmd))
      case cmd: Command.AnswerQuestionBatch => hydrateKind(cmd.sessionId).map(_ => routeAnswer(cmd))
      // CancelRun goes through cancelRun, which tries a workload handle first and falls back to
      // the session's owner.
      case cmd: Command.CancelRun => hydrateKind(cmd.sessionId).flatMap(_ => cancelRun(cmd, "CancelRun"))
      // FailRun, the pause and resume commands, the trigger command and SetModelSettings go to
      // routeCommand; RerunRun goes to routeRerun.
      case cmd: Command.FailRun => onCommands { routeCommand(cmd) }
      case cmd: Command.RerunRun => onCommands { routeRerun(cmd) }
      case cmd: Command.CancelSession => hydrateKind(cmd.sessionId).flatMap(_ => cancelSession(cmd))
      case cmd: Command.KillProc => onCommands { routeKillProc(cmd) }
      case c @ (_: Command.PauseRun | _: Command.ResumeRun | _: Command.TriggerAgent | _: Command.PauseAgent | _: Command.ResumeAgent) =>
        onCommands { routeCommand(c) }
      case cmd: Command.AnswerQuestion => hydrateKind(cmd.sessionId).map(_ => answerQuestion(cmd))
      // SetMode is delegated to LocalCommands under the protocol command name.
      case Command.SetMode(sid, mode) => setMode(sid, mode, "SetMode")
      case Command.SetEngineKind(sid, kind) =>
        hydrateKind(sid).flatMap(_ => setEngineKindCmd(sid, kind))
      // The lane is HostParallel when the fourth field is set, HostSerial otherwise; the handler
      // is the same either way.
      case Command.DshCall(method, payload, sid, requestId) =>
        dshCallCmd(method, payload, sid, requestId)
      case cmd: Command.SetModelSettings => onCommands { routeCommand(cmd) }
      // Ack and Heartbeat are only echoed back through the writer.
      case Command.Ack(sessionId, clientId, seq) => onCommands { writer.ackAccepted(sessionId, clientId, seq) }
      case Command.Heartbeat(sessionId, clientId, atMillis) => onCommands { writer.heartbeat(sessionId, clientId, atMillis) }
      case cmd: Command.FetchAgentTimeline => onCommands { fetchAgentTimeline(cmd) }

  // The forwarded command carries the bridge's hard-cancel timeout.
  private def interruptWithMessage(cmd: Command.InterruptWithMessage): Unit =
    // For example, a 30-second hard timeout is forwarded as hardCancelTimeoutMs = 30000.
    routeSessionFollowUp(
      cmd.sessionId,
      "InterruptWithMessage",
      cmd.copy(hardCancelTimeoutMs = CancelHardTimeout.toMillis),
    )

  /**
   * The bound engine's live run is looked up, and EngineIds.stopCancel picks the run to cancel
   * from the session id, the reason, the turn's run id and that live run.
   */
  private def cancelAssociated(cmd: Command.CancelAssociated): Future[Unit] =
    liveRunBound(cmd.sessionId)(using ec).flatMap { live =>
      EngineIds.stopCancel(cmd.sessionId, cmd.reason, turnFor(cmd.sessionId).runId, live) match
        // With nothing to cancel, the command is rejected and the turn is still asked to settle.
        // cancelSession, below, rejects without asking for settlement.
        case None =>
          writer.withSessionId(cmd.sessionId) {
            writer.commandResult("CancelAssociated", "no live run", "rejected")
          }
          turnFor(cmd.sessionId).requestCancelSettlement()
          Future.unit
        case Some(run) => cancelRun(run, "CancelAssociated")
    }(using ec)

  /**
   * Steps run in order: refresh the engine kind, emit the restored window, write attach-accepted,
   * then paint or replay the chrome and re-arm any sub-agent tail.
   */
  private def attachSession(sessionId: String, lim: Int, emitReady: Boolean, replyConnId: Option[String], clientId: String, lastEventSeq: Long): Future[Unit] =
    hydrateKind(sessionId, refresh = true).flatMap { _ =>
      emitSessionRestoredWindow(sessionId, lim, emitReady, replyConnId)
    }(ec).map { _ =>
      // The reply target is re-installed inside this continuation before attach_accepted is
      // written.
      replyConnId.foreach(BridgeReply.set)
      writer.attachAccepted(sessionId, clientId, lastEventSeq)
      attachChrome(sessionId, lastEventSeq).onComplete {
        case scala.util.Success(seq) =>
          // The sequence returned by the chrome becomes the starting cursor for this session's
          // sub-agent tail, which launches immediately if a child is open.
          subagentCursor.put(sessionId, seq)
          if childOpen(sessionId) then armSubagentTail(sessionId, immediate = true)
        case scala.util.Failure(ex) =>
          writer.error(s"Attach chrome failed: ${ex.getMessage}")
      }(bridgeCommands)
    }(ec).recover {
      case ex =>
        val msg = Option(ex.getMessage).getOrElse(ex.getClass.getSimpleName)
        replyConnId.foreach(BridgeReply.set)
        writer.withSessionId(sessionId) { writer.error(s"Session attach failed: $msg") }
    }(bridgeCommands)

  /**
   * The raw rows are converted to turns by the session's own store before the page is written with
   * its paging flags.
   */
  private def emitHistoryPage(sessionId: String, beforeTurnId: String, page: ChannelMessageWindow): Unit =
    val turns = sessionsFor(sessionId).turnsFromRows(page.rows)
    writer.sessionHistoryPage(sessionId, turns, page.hasMoreOlder, page.totalExchangeCount, beforeTurnId)

  /** Flush the session's store on detach; a non-fatal failure is only logged. */
  private def flushOnDetach(sessionId: String): Unit =
    // A non-fatal flush failure is only logged, so detaching never fails the lane task.
    try { sessionsFor(sessionId).flush() } catch { case NonFatal(e) => log.warn(s"session flush on detach failed: ${e.getMessage}") }

  /**
   * Same live-run resolution as cancelAssociated, with the fixed reason "CancelSession".
   */
  private def cancelSession(cmd: Command.CancelSession): Future[Unit] =
    liveRunBound(cmd.sessionId)(using ec).flatMap { live =>
      EngineIds.stopCancel(cmd.sessionId, "CancelSession", turnFor(cmd.sessionId).runId, live) match
        case Some(run) => cancelRun(run, "CancelSession")
        case None =>
          writer.withSessionId(cmd.sessionId) {
            writer.commandResult("CancelSession", "no live run", "rejected")
          }
          Future.unit
    }(using ec)

  // Answers are rejected when the session's engine lacks question support.
  private def answerQuestion(cmd: Command.AnswerQuestion): Unit =
    // The capability comes from the session's engine, opened if needed; a rejected answer is
    // reported with detail "dsh_question".
    if !opened.session(cmd.sessionId).caps.question then
      writer.withSessionId(cmd.sessionId) {
        writer.commandResult("AnswerQuestion", "dsh_question", "rejected")
      }
    else routeCommand(cmd)

  /**
   * Only a "fetched" result carries a timeline; its detail is parsed as JSON and emitted, and an
   * unparsable detail becomes an error event.
   */
  private def fetchAgentTimeline(cmd: Command.FetchAgentTimeline): Unit =
    channel.route(cmd.sessionId, cmd).onComplete {
      case Success(result) if result.status == "fetched" =>
        io.circe.parser.parse(result.detail) match
          case Right(payload) => writer.agentTimeline(payload)
          case Left(err)      => writer.error(s"agent_timeline payload invalid: ${err.message}")
      // Any other status is passed back unchanged as a command result.
      case Success(result) =>
        writer.commandResult("FetchAgentTimeline", result.detail, result.status)
      case Failure(error) =>
        writer.commandResult("FetchAgentTimeline", error.getMessage, "error")
    }(using ec)

  /** Fails the session's current run (if any) through the channel, optionally
   *  emitting a RunFailed event with the fault classified from the error text. */
  private def failTurnRun(sessionId: String, error: String, emit: Boolean = true): Unit =
    // A missing or empty run id makes this a no-op: no event is written and nothing is routed.
    val turn = turnFor(sessionId)
    turn.runId.filter(_.nonEmpty).foreach { rid =>
      if emit then
        // The fault is classified from the error text; when FaultInfo finds nothing, the RunFailed
        // event carries no fault.
        val fault = FaultInfo.fromText(error).map { f =>
          Json.obj("kind" -> f.kind.asJson, "remedy" -> f.remedy.asJson)
        }
        writer.withSessionId(sessionId) { writer.runFailed(rid, error, fault) }
      // The FailRun command is routed even when emit is false; only the client event is skipped,
      // and a routing failure is just logged.
      channel.route(sessionId, Command.FailRun(sessionId, rid, error)).failed.foreach { e =>
        log.warn("session {}: FailRun {} failed: {}", sessionId, rid, e.getMessage)
      }(using bridgeCommands)
    }

  /** Cancels a run that is not a workload through its session's owner; an accepted cancel is recorded and settles the turn. */
  private def sessionCancel(cmd: Command.CancelRun, name: String): Future[Unit] =
    // The owner's status and detail are always reported, but only an "accepted" result records the
    // cancel and asks the turn to settle.
    given ExecutionContext = bridgeCommands
    channel.route(cmd.sessionId, cmd).map { r =>
      writer.withSessionId(cmd.sessionId) { writer.commandResult(name, r.detail, r.status) }
      if r.status == "accepted" then settleCancel(cmd)
    }

  /** Reports a failed history page on its session. */
  private def historyPageFailed(sessionId: String, beforeTurnId: String): PartialFunction[Throwable, Unit] = {
    // Only non-fatal errors are handled; fatal ones leave the history future failed.
    case NonFatal(e) =>
      writer.withSessionId(sessionId) {
        writer.commandResult("FetchSessionHistory", s"history before $beforeTurnId: ${e.getMessage}", "error")
      }
  }

  /** An engine began run `runId` of the session: the bridge opens the session's turn for it and streams the run. */
  private def dshTurnBegin(sessionId: String, runId: String): Future[Unit] =
    // attachEngineRun runs synchronously, and the future is already completed when this method
    // returns.
    Future.successful(attachEngineRun(sessionId, runId))

  /** The engine ended run `runId`: the streamed run settles the bridge-side turn on its own last event. */
  private def dshTurnEnd(sessionId: String, runId: String, ids: Vector[String]): Future[Unit] =
    Future.unit

  /** Answers GetDaemonStatus with what the daemon knows: pid, uptime, connections, sessions and listeners. */
  private def emitDaemonStatus(): Unit =
    // Counts come from the connection registry (zero without one) and the session binding map; the
    // whole object goes in the result's value.
    val pid = ProcessHandle.current().pid()
    val status = Json.obj(
      "pid" -> pid.asJson,
      "uptimeMs" -> java.lang.management.ManagementFactory.getRuntimeMXBean.getUptime.asJson,
      "connections" -> registry.fold(0)(_.all.size).asJson,
      "clients" -> registry.fold(0)(_.helloed.size).asJson,
      "sessions" -> sessionBindings.size.asJson,
      "listeners" -> daemon.listeners.asJson
    )
    writer.commandResult("GetDaemonStatus", s"pid $pid", "accepted", value = Some(status))

  /** Records the cancel on the channel and asks the session's turn to settle. */
  private def settleCancel(cmd: Command.CancelRun): Unit =
    // The cancel is noted on the channel before the turn is asked to settle.
    channel.noteRunCancel(cmd.sessionId, cmd.runId, cmd.reason)
    turnFor(cmd.sessionId).requestCancelSettlement()

  /**
   * The run is resolved as a workload first. If found, its control cancels it and every
   * acknowledgement, whether accepted, failed or other, still settles the turn; if not found, the
   * cancel goes to the session's owner.
   */
  private def cancelRun(cmd: Command.CancelRun, name: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    Workloads.resolve(WorkId.run(cmd.runId), cmd.sessionId, WorkloadHub.wiring).flatMap {
      case Right(h) =>
        h.control.cancel(cmd.reason).map {
          case ControlAck.Accepted =>
            writer.withSessionId(cmd.sessionId) { writer.commandResult(name, "status=cancelled", "cancelled") }
            settleCancel(cmd)
          case ControlAck.Failed(detail) =>
            writer.withSessionId(cmd.sessionId) { writer.commandResult(name, detail, "error") }
            settleCancel(cmd)
          case other =>
            writer.withSessionId(cmd.sessionId) { writer.commandResult(name, other.toString, "rejected") }
            settleCancel(cmd)
        }
      case Left(_) =>
        sessionCancel(cmd, name)
    }.recover { case ex =>
      writer.withSessionId(cmd.sessionId) {
        writer.commandResult(name, Option(ex.getMessage).getOrElse(ex.getClass.getSimpleName), "error")
      }
      settleCancel(cmd)
    }

  // The session commands: resume, switch, delete and title, plus restoring a session's window.
  // ── /resume command ─────────────────────────────────────────────

  private def handleResumeCommandAsync(args: String): Future[Unit] =
    // Resume is refused while the active session's turn is routing.
    given ExecutionContext = bridgeCommands
    if turnFor(sessionManager.sessionId).isRouting then
      writer.commandResult("resume", "Cannot resume while a turn is running.", "error")
      Future.successful(())
    else
      val trimmed = args.trim
      // An empty argument or "latest" (any case) resumes the newest session; anything else is
      // resolved to an id first.
      if trimmed.isEmpty || trimmed.equalsIgnoreCase("latest") then
        sessionManager.continueLatestAsync().flatMap:
          case Some(_) =>
            keepResumed(sessionManager)
            emitSessionSwitch().map: _ =>
              // Only the first 8 characters of the resumed id are shown.
              writer.commandResult("resume", s"Resumed latest session ${sessionManager.sessionId.take(8)}.")
          case None =>
            writer.commandResult("resume", "No previous session to resume.")
            Future.successful(())
      else
        // The resolved id, or the raw input when nothing matched, is passed to resumeAsync, and a
        // miss reports "Session not found" with the original text.
        resolveSessionIdAsync(trimmed).flatMap: target =>
          sessionManager.resumeAsync(target).flatMap:
            case Some(_) =>
              keepResumed(sessionManager)
              emitSessionSwitch().map: _ =>
                writer.commandResult("resume", s"Resumed session ${sessionManager.sessionId.take(8)}.")
            case None =>
              writer.commandResult("resume", s"Session not found: $trimmed", "error")
              Future.successful(())

  /** Makes the resumed session the active one, kept with the `Sessions` that loaded it. */
  private def keepResumed(mgr: Sessions): Unit =
    // The session is tracked under its project hash and mapped to this store, so later lookups by
    // id return the store that holds the resumed history.
    trackSession(mgr.sessionId, mgr.projectHashValue)
    sessionsById.put(mgr.sessionId, mgr)

  /**
   * An exact id match among the 50 most recent sessions wins, then the first id starting with the
   * input; otherwise the input is returned unchanged. For example, "3fa2" resolves to "3fa2c91e…"
   * when that is the first matching id.
   */
  private def resolveSessionIdAsync(input: String): Future[String] =
    given ExecutionContext = bridgeCommands
    sessionManager.listSessionsAsync(50).map: sessions =>
      sessions.find(_.id == input).map(_.id)
        .orElse(sessions.find(_.id.startsWith(input)).map(_.id))
        .getOrElse(input)

  /** Restores the session's trailing message window and writes session.restored (and, when asked, ready)
   *  on the connection-local stream of the given reply target. */
  private def emitSessionRestoredWindow(
    sessionId: String,
    limit: Int,
    emitReady: Boolean,
    replyTo: Option[String] = BridgeReply.current,
  ): Future[Unit] =
    // Restoration and writing both run on bridgeCommands.
    given ExecutionContext = bridgeCommands
    // A limit of zero or less is replaced by the default window size.
    val lim = if limit <= 0 then MessageExchangeWindows.DefaultLimit else limit
    val manager = sessionsFor(sessionId)
    // Passing None restores the newest page rather than a page before a given turn.
    opened.session(sessionId).restore(None, lim).flatMap: page =>
      Future {
        replyTo.foreach(BridgeReply.set)
        // Writes inside this block go to the connection-local stream of the reply target set just
        // above.
        BridgeReply.withConnectionLocalStream:
          val turns = manager.turnsFromRows(page.rows)
          writer.sessionRestored(sessionId, turns, page.hasMoreOlder, page.totalExchangeCount)
          // With emitReady, the session's model becomes the current model and a ready event
          // follows; its restored count includes only user and assistant rows, so for 3 user, 3
          // assistant and 4 tool rows it reports 6.
          if emitReady then
            currentModel.set(manager.model)
            writer.ready(
              currentModel.get(),
              LLMModelLookup.displayName(currentModel.get()),
              config.maxTurns,
              config.standalone,
              manager.workspacePath.toString,
              Some(sessionId),
              None,
              Some(page.rows.count(r => r.role == "user" || r.role == "assistant")),
              AdminSecurity.adminUrl,
            )
      }(using bridgeCommands)

  /** Switch the active session: hydrate it, emit its trailing message window and ready, then reattach
   *  its chrome and sub-agent tail. */
  private def emitSessionSwitch(limit: Int = MessageExchangeWindows.DefaultLimit): Future[Unit] =
    // The new active session is read once, so every step below works on the same id even if the
    // active session changes meanwhile.
    given ExecutionContext = bridgeCommands
    // Abort every sub-agent tail except the current session's.
    val keep = sessionManager.sessionId
    // Tails of every other session are aborted before the switch, so only the new active session
    // can keep a live tail.
    subagentTails.keys.asScala.foreach(sid => if sid != keep then abortSubagentTail(sid))
    // The kind is refreshed from the database before the window is restored, so the restore uses
    // the engine currently stored for the session.
    hydrateKind(keep, refresh = true).flatMap: _ =>
      emitSessionRestoredWindow(keep, limit, emitReady = true).flatMap: _ =>
        // lastEventSeq 0 makes attachChrome paint the chrome rather than replay, and the returned
        // cursor seeds the sub-agent tail.
        attachChrome(keep, lastEventSeq = 0L).map: seq =>
          subagentCursor.put(keep, seq)
          // Re-arm the tail only if this session still has an open child.
          if childOpen(keep) then armSubagentTail(keep, immediate = true)

  // ── /delete-session, /title ─────────────────────────────────────

  private def handleDeleteSessionAsync(args: String): Future[Unit] =
    // Delete runs on bridgeCommands; an empty argument only reports usage.
    given ExecutionContext = bridgeCommands
    val trimmed = args.trim
    if trimmed.isEmpty then
      writer.commandResult("delete-session", "Usage: /delete-session <id>", "error")
      Future.successful(())
    else
      resolveSessionIdAsync(trimmed).flatMap: id =>
        // The id is resolved the same way as /resume, so a prefix among the 50 newest sessions
        // deletes the full id.
        sessionManager.deleteSessionAsync(id).flatMap: deleted =>
          if deleted then
            // Prune the deleted session's checkpoints in the workspace's slot when a backend is enabled.
            if Backends.isEnabled then
              // Checkpoint pruning targets the active workspace's slot, named "workspace:" plus
              // its project hash, and is sent without waiting for a reply.
              val slotId = s"workspace:${sessionManager.projectHashValue}"
              CheckpointShard.ref(system, slotId) ! ai.fenvatra.agent.shard.checkpoint.CheckpointEntity.Cmd.PruneSession(ai.fenvatra.agent.runtime.db.Tenancy.DefaultTenant, id)
            // After a delete the full session list is re-sent before the result, so clients can
            // drop the removed row.
            sessionManager.listInfosAsync().map: infos =>
              writer.sessionsList(infos)
              writer.commandResult("delete-session", s"Deleted session ${trimmed.take(8)}.")
          else
            writer.commandResult("delete-session", s"Could not delete session $trimmed.", "error")
            Future.successful(())

  /**
   * With no argument this reports the current title; otherwise it sets the active session's title.
   */
  private def handleTitleCommandAsync(args: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    val title = args.trim
    if title.isEmpty then
      // A missing title reports the usage hint instead.
      sessionManager.titleAsync.map: current =>
        writer.commandResult("title", current.map(t => s"Title: \"$t\"").getOrElse("No title set. Usage: /title <name>"))
    else
      // Sets the current session's title.
      val sessionId = sessionManager.sessionId
      workspaces.setSessionTitleAsync(sessionId, title, resultName = "title")

/** Owns the slash-command handlers and their rendering helpers. */
  // ── Slash-command handlers ──────────────────────────────────────────────
  // `/rule …` — thin intent router onto the Meta shard; the shard owns
  // persistence. Scope: `--global` flag else the cwd's coding project. cwd for
  // a new project's workspace is the process dir. Async (asks the shard);
  // errors render as "error" command results.

  private def handleRuleSlashAsync(args: String, focused: String): Future[Unit] =
    import MetaEntity.Cmd
    import MetaEntity.pathHash
    import ai.fenvatra.agent.shard.meta.MetaShard
    import ai.fenvatra.agent.runtime.db.Tenancy
    // Meta-shard asks below time out after 15 seconds, and the timeout fails the future, which the
    // final recover reports.
    given ExecutionContext = bridgeCommands
    given Timeout = Timeout(15.seconds)
    // Runs `body` under the focused session's id, when there is one, so the
    // async reply is attributed to the session that issued the command.
    def stamp[A](focused: String)(body: => A): A =
      // An empty focused id writes without a session scope.
      if focused.nonEmpty then writer.withSessionId(focused)(body) else body
    // Flags may appear anywhere. For example, "add --global be terse" gives flags [--global] and
    // rest [add, be, terse], so the rule text is "be terse".
    val tokens = args.trim.split("\\s+").filter(_.nonEmpty).toList
    val (flags, rest) = tokens.partition(t => t == "--global" || t == "--project")
    val global = flags.contains("--global")
    // Any write without --global targets the project scope.
    val scope = if global then "global" else "project"
    val meta = MetaShard.ref(system)
    // Resolve the write scope: global, or the cwd's auto-registered coding project.
    def projectForWrite: Future[Either[String, Option[String]]] =
      if global then Future.successful(Right(None))
      else workspaces.ensureCodingProjectFull(
        java.nio.file.Paths.get(System.getProperty("user.dir")).toAbsolutePath.normalize()
      ).map {
        case Right(r)  => Right(Some(r.projectId))
        case Left(err) => Left(err)
      }
    // For list: `--global` → global scope only; otherwise the cwd's coding
    // project, falling back to the default project unless `--project` was given.
    def projectForList: Future[Either[String, Option[String]]] =
      // Listing with --global asks for the global scope with no project.
      if global then Future.successful(Right(None))
      else if !flags.contains("--project") && flags.nonEmpty then
        Future.successful(Right(None))
      else
        // The working directory's path hash is matched against each project's workspace hash in
        // the meta snapshot.
        val root = java.nio.file.Paths.get(System.getProperty("user.dir")).toAbsolutePath.normalize()
        val hash = pathHash(root)
        MetaShard.ref(system)
          .ask[Either[String, MetaEntity.WorkspaceMeta]](ref => Cmd.GetWorkspaceMeta(ref))
          .map {
            case Left(err)   => Left(err)
            case Right(meta) =>
              meta.projects.find(_.workspace.exists(_.pathHash.contains(hash))).map(_.id) match
                case Some(id) => Right(Some(id))
                case None if flags.contains("--project") =>
                  Left(s"no coding project for $root — register/open the workspace first")
                // Without --project, a working directory that belongs to no project falls back to
                // the default project id.
                case None => Right(Some(Tenancy.DefaultProjectId))
          }
    // The first non-flag token picks the sub-command; add needs text, and remove, enable and
    // disable take exactly one id.
    val fut: Future[Unit] = rest match
      case "add" :: textParts if textParts.nonEmpty =>
        val text = textParts.mkString(" ")
        projectForWrite.flatMap {
          case Left(err) => Future.successful(stamp(focused)(writer.commandResult("rule", err, "error")))
          case Right(projectId) =>
            meta.ask[Either[String, MetaEntity.RuleItem]](ref => Cmd.AddRule(scope, projectId, text, ref)).map {
              case Right(rule) => stamp(focused)(writer.commandResult("rule", s"Added rule ${rule.id} (${scope})"))
              case Left(err)   => stamp(focused)(writer.commandResult("rule", err, "error"))
            }
        }
      case "remove" :: id :: Nil =>
        meta.ask[MetaEntity.StatusResult](ref => Cmd.RemoveRule(id, ref)).map { r =>
          if r.ok then stamp(focused)(writer.commandResult("rule", s"Removed rule $id"))
          else stamp(focused)(writer.commandResult("rule", r.detail, "error"))
        }
      case "enable" :: id :: Nil =>
        meta.ask[MetaEntity.StatusResult](ref => Cmd.SetRuleEnabled(id, true, ref)).map { r =>
          if r.ok then stamp(focused)(writer.commandResult("rule", s"Enabled rule $id"))
          else stamp(focused)(writer.commandResult("rule", r.detail, "error"))
        }
      case "disable" :: id :: Nil =>
        meta.ask[MetaEntity.StatusResult](ref => Cmd.SetRuleEnabled(id, false, ref)).map { r =>
          if r.ok then stamp(focused)(writer.commandResult("rule", s"Disabled rule $id"))
          else stamp(focused)(writer.commandResult("rule", r.detail, "error"))
        }
      // "list" or no sub-command lists rules; with no flags the scope filter is None, otherwise it
      // is the chosen scope.
      case "list" :: _ | Nil =>
        val listScope = if flags.isEmpty then None else Some(scope)
        projectForList.flatMap {
          case Left(err) => Future.successful(stamp(focused)(writer.commandResult("rule", err, "error")))
          case Right(projectId) =>
            meta.ask[Either[String, Vector[MetaEntity.RuleItem]]](ref => Cmd.ListRules(listScope, projectId, ref)).map {
              case Left(err)    => stamp(focused)(writer.commandResult("rule", err, "error"))
              case Right(rows)  =>
                if rows.isEmpty then
                  stamp(focused)(writer.commandResult("rule", "No rules. Use /rule add [--global|--project] <text>."))
                else
                  // Each rule is rendered as id, on/off mark, scope and text, for example "r12
                  // [on]  project  use tabs", under a "Rules" header line.
                  val lines = rows.map { r =>
                    val mark = if r.enabled then "on" else "off"
                    s"${r.id}  [$mark]  ${r.scope}  ${r.text}"
                  }
                  stamp(focused)(writer.commandResult("rule", (s"Rules" :: lines.toList).mkString("\n")))
            }
        }
      // Unknown sub-commands, add without text, and an id count other than one fall through to
      // usage.
      case _ =>
        Future.successful(stamp(focused)(writer.commandResult("rule",
          "Usage: /rule list|add|remove|enable|disable [--global|--project] …", "error")))
    // Any non-fatal failure, including an ask timeout, becomes an error result scoped to the
    // focused session.
    fut.recover { case NonFatal(e) => stamp(focused)(writer.commandResult("rule", e.getMessage, "error")) }

  /**
   * The session entity's snapshot supplies the project id; the hash and root come from the
   * session's local store.
   */
  private def mentionScopeAsync(sessionId: String): Future[ScopeIds] =
    given Timeout = Timeout(5.seconds)
    val mgr = sessionsFor(sessionId)
    // An empty project hash is treated as absent.
    val hash = Option(mgr.projectHashValue).filter(_.nonEmpty)
    // The workspace root is kept only if it exists as a directory.
    val root = Option(mgr.workspacePath).filter(Files.isDirectory(_))
    SessionShard.ref(system, sessionId).ask(SessionEntity.Cmd.Snapshot.apply).map { st =>
      ScopeIds(
        projectId = st.tenant.projectId,
        projectHash = hash,
        sessionId = Some(sessionId),
        workspaceRoot = root,
        repoHash = hash
      )
    }(using bridgeCommands).recover { case _ =>
      // On a failed or timed-out snapshot, the project hash stands in as the project id, so
      // mention lookups still have a scope.
      log.warn(s"mention scope snapshot failed for $sessionId")
      ScopeIds(
        projectId = hash,
        projectHash = hash,
        sessionId = Some(sessionId),
        workspaceRoot = root,
        repoHash = hash
      )
    }(using bridgeCommands)

  /**
   * Recognition of local commands belongs to LocalCommands. A match yields the name, the
   * arguments, an optional session id and the generate-title flag.
   */
  private def localCommand(line: String): Option[(String, String, Option[String], Boolean)] =
    localCommands.localCommand(line)

  private def handleLocalCommand(
      name: String,
      args: String,
      sessionIdOpt: Option[String],
      generateTitle: Boolean = false
  ): Future[Unit] =
    localCommands.handleLocalCommand(name, args, sessionIdOpt, generateTitle)

  /**
   * Public pass-through to LocalCommands' race between a stream and the abort signal.
   */
  def raceStreamWithGrace(
      streamF: Future[StreamResult],
      streamStop: Promise[Unit],
      skillResult: Either[String, String],
      abort: Future[Unit]
  )(using ExecutionContext): Future[StreamResult] =
    localCommands.raceStreamWithGrace(streamF, streamStop, skillResult, abort)

  private def setMode(sessionId: String, mode: String, commandName: String): Future[Unit] =
    localCommands.setMode(sessionId, mode, commandName)

  /**
   * A busy session cannot switch kinds. EngineIds.switch weighs the requested kind, the busy flag,
   * the available engines and the default engine, and either rejects or returns the value to
   * store.
   */
  private def setEngineKindCmd(sessionId: String, kind: String): Future[Unit] =
    switchBusy(sessionId)(using bridgeCommands).flatMap { busy =>
      ai.fenvatra.agent.engine.EngineIds.switch(kind, busy, engines.available, engines.defaultId) match
        case ai.fenvatra.agent.engine.EngineSwitch.Rejected(detail) =>
          writer.withSessionId(sessionId)(
            writer.commandResult("SetEngineKind", detail, "rejected")
          )
          Future.unit
        case ai.fenvatra.agent.engine.EngineSwitch.Apply(stored) =>
          // The current kind is kept in its stored form so every later failure can restore it.
          val previous = ai.fenvatra.agent.engine.EngineIds.persist(opened.idOf(sessionId))
          // The new kind is pinned in the cache before the database write, and each failure path
          // below pins the previous kind back.
          pinKind(sessionId, stored)
          RuntimeDb
            .tables(system, dispatchers)
            .write(_.sessions.setEngineKind(sessionId, stored, Instant.now))
            .flatMap { rows =>
              // The write's result decides whether the new kind holds; a Left restores the
              // previous pin and rejects.
              pinAfterWrite(rows, stored) match
                case Left(detail) =>
                  pinKind(sessionId, previous)
                  writer.withSessionId(sessionId)(
                    writer.commandResult("SetEngineKind", detail, "rejected")
                  )
                  Future.unit
                case Right(pinned) =>
                  // The skills list is re-sent before rebinding, so clients see the capabilities
                  // of the new kind.
                  emitKindCaps(sessionId)
                  bindAfterKind(sessionId, pinned).transformWith {
                    case Success(_) =>
                      writer.withSessionId(sessionId)(
                        writer.commandResult("SetEngineKind", pinned.getOrElse("fast"))
                      )
                      Future.unit
                    // When rebinding fails, the previous kind is written back, pinned and rebound,
                    // and the original error is reported whether or not that rebind succeeds.
                    case Failure(e) =>
                      RuntimeDb
                        .tables(system, dispatchers)
                        .write(_.sessions.setEngineKind(sessionId, previous, Instant.now))
                        .flatMap { _ =>
                          pinKind(sessionId, previous)
                          bindAfterKind(sessionId, previous).transform { _ =>
                            writer.withSessionId(sessionId)(
                              writer.commandResult("SetEngineKind", e.getMessage, "error")
                            )
                            Success(())
                          }(using bridgeCommands)
                        }(using bridgeCommands)
                  }(using bridgeCommands)
            }(using bridgeCommands)
            .recover { case e =>
              pinKind(sessionId, previous)
              writer.withSessionId(sessionId)(
                writer.commandResult("SetEngineKind", e.getMessage, "error")
              )
            }(using bridgeCommands)
    }(using bridgeCommands)

  /** Re-sends the skills list after an engine-kind switch. */
  private def emitKindCaps(sessionId: String): Unit =
    // The list is produced by the local /skills handler, with no arguments, under the session's
    // scope.
    writer.withSessionId(sessionId) {
      localCommands.handleSkillsListCommand("", sessionId); ()
    }

  private def bindAfterKind(sessionId: String, stored: Option[String]): Future[Unit] =
    // Rebinding goes through the opened-session cache, and its result value is discarded.
    opened.rebind(sessionId, stored)(using bridgeCommands).map(_ => ())(using bridgeCommands)

  private def dshCallCmd(
      method: String,
      payloadJson: String,
      sessionId: Option[String],
      requestId: Option[String]
  ): Future[Unit] =
    // Every outcome is written as a DshCall result carrying the method and request id; it is
    // stamped with the session only when a non-empty session id was given.
    def emit(
        status: String,
        message: String,
        value: Option[Json],
        error: Option[Json]
    ): Unit =
      writer.commandResult(
        name = "DshCall",
        message = message,
        status = status,
        sessionId = sessionId,
        requestId = requestId,
        method = Some(method),
        value = value,
        error = error,
        stampSession = sessionId.exists(_.nonEmpty)
      )

    // A payload that is not valid JSON is answered with a bad-request error and nothing is called.
    parseJson(payloadJson) match
      case Left(_) =>
        emit(
          "error",
          "bad-request",
          None,
          Some(Json.obj("code" -> "bad-request".asJson, "message" -> "payload".asJson))
        )
        Future.unit
      case Right(raw) =>
        // A non-empty session id is merged into the payload unless the payload already has a
        // non-blank sessionId. For example, {"x":1} with session s1 becomes
        // {"x":1,"sessionId":"s1"}, while {"sessionId":"s2"} is kept.
        val payload = sessionId.filter(_.nonEmpty).fold(raw) { id =>
          if raw.hcursor.get[String]("sessionId").toOption.exists(_.trim.nonEmpty) then raw
          else raw.deepMerge(Json.obj("sessionId" -> id.asJson))
        }
        // The engine is the session's bound engine when a session id is given, otherwise the
        // registry default; an engine not in the available set gives None.
        val rt = CommandLoop.callRuntime(
          sessionId,
          opened.idOf(_),
          engines.defaultId,
          engines.available,
          engines.get(_)
        )
        rt match
          case None =>
            emit(
              "error",
              "engine unavailable",
              None,
              Some(Json.obj("code" -> "unavailable".asJson, "message" -> "engine unavailable".asJson))
            )
            Future.unit
          case Some(runtime) =>
            log.info(s"DshCall method=$method requestId=${requestId.getOrElse("")}")
            // The engine call is bridged into a CompletableFuture so that orTimeout can bound it
            // to 8 seconds.
            val pending = runtime.call(method, payload)
            val cf = new CompletableFuture[EngineCallResult]()
            pending.onComplete {
              case Success(result) => cf.complete(result)
              case Failure(e)      => cf.completeExceptionally(e)
            }(using bridgeCommands)
            // On timeout the future fails with a TimeoutException, which the recover below reports
            // as an error result; a late engine reply is then ignored.
            cf.orTimeout(8, TimeUnit.SECONDS).asScala
              .map { result =>
                // The companion's pure mapping turns the engine result into status, message, value
                // and error.
                val (status, message, value, error) = CommandLoop.wireCall(result)
                emit(status, message, value, error)
              }(using bridgeCommands)
              .recover { case e: Throwable =>
                emit(
                  "error",
                  e.getMessage,
                  None,
                  Some(Json.obj("code" -> "error".asJson, "message" -> e.getMessage.asJson))
                )
              }(using bridgeCommands)

  // Goal command handlers delegate to goalControl.

  private def listGoalsCmd(
      projectId: Option[String],
      status: Option[String],
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    // The goal handlers from here down only forward to goalControl, which owns goal state and
    // output.
    goalControl.listGoalsCmd(projectId, status, tenantId, appId)

  private def confirmGoalCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String],
      sessionId: Option[String] = None,
      patchJson: Option[String] = None
  ): Future[Unit] =
    goalControl.confirmGoalCmd(goalId, tenantId, appId, sessionId, patchJson)

  private def patchGoalCmd(
      goalId: String,
      patchJson: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.patchGoalCmd(goalId, patchJson, tenantId, appId)

  private def steerGoalCmd(
      goalId: String,
      note: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.steerGoalCmd(goalId, note, tenantId, appId)

  private def emitLatestFollowUpProjection(sessionId: String): Unit =
    goalControl.emitLatestFollowUpProjection(sessionId)

  private def routeSessionFollowUp(sessionId: String, name: String, cmd: ClientCommand): Unit =
    goalControl.routeSessionFollowUp(sessionId, name, cmd)

  private def flushPendingFollowUpAttach(sessionId: String): Unit =
    goalControl.flushPendingFollowUpAttach(sessionId)

  private def attachEngineRun(
      sessionId: String,
      runId: String,
      clientMessageId: Option[String] = None,
      text: String = ""
  ): Unit =
    // Used by dshTurnBegin; the client message id and text are empty when an engine starts the run
    // itself.
    goalControl.attachEngineRun(sessionId, runId, clientMessageId, text)

  private def watchGoal(
      goalId: String,
      sessionId: String,
      fromSeqOpt: Option[Long] = None
  ): Unit =
    // When fromSeqOpt is None, goal control chooses where the watch starts.
    goalControl.watchGoal(goalId, sessionId, fromSeqOpt)

  private def watchGoalIfActive(goalId: String): Unit =
    goalControl.watchGoalIfActive(goalId)

  private def goalStatusCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.goalStatusCmd(goalId, tenantId, appId)

  private def escalateResumeCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.escalateResumeCmd(goalId, tenantId, appId)

  private def escalateFailCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.escalateFailCmd(goalId, tenantId, appId)

  private def pauseGoalCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.pauseGoalCmd(goalId, tenantId, appId)

  private def resumeGoalCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.resumeGoalCmd(goalId, tenantId, appId)

  private def cancelGoalCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.cancelGoalCmd(goalId, tenantId, appId)

  private def deleteGoalCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.deleteGoalCmd(goalId, tenantId, appId)

  private def resolveGoalIdByStatuses(
      sessionId: String,
      statuses: Set[String]
  )(using ExecutionContext): Future[Option[String]] =
    // Takes its execution context from the caller.
    goalControl.resolveGoalIdByStatuses(sessionId, statuses)

  private def handleUserMessage(
      sessionId: String,
      text: String,
      clientMessageId: String,
      generateTitle: Boolean = false,
      useModel: Option[String] = None,
      mode: Option[String] = None,
      effort: Option[String] = None,
      thinking: Option[Boolean] = None,
      mentions: List[AgentAttachProtocol.MentionChip] = Nil,
      planBuild: Option[AgentAttachProtocol.PlanBuildPayload] = None,
      images: List[AgentAttachProtocol.SubmitImage] = Nil
  ): Unit =
    // The chat path is the only submit path; this wrapper supplies defaults for the optional
    // fields.
    handleUserMessageChat(
      sessionId,
      text,
      clientMessageId,
      generateTitle = generateTitle,
      useModel = useModel,
      mode = mode,
      effort = effort,
      thinking = thinking,
      mentions = mentions,
      planBuild = planBuild,
      images = images
    )

  private def handleUserMessageChat(
      sessionId: String,
      text: String,
      clientMessageId: String,
      generateTitle: Boolean,
      useModel: Option[String],
      mode: Option[String],
      effort: Option[String],
      thinking: Option[Boolean],
      mentions: List[AgentAttachProtocol.MentionChip] = Nil,
      planBuild: Option[AgentAttachProtocol.PlanBuildPayload] = None,
      images: List[AgentAttachProtocol.SubmitImage] = Nil
  ): Unit =
    // The cwd check runs before any engine is opened; a conflict rejects the input with the
    // check's detail.
    cwdBusyDetail(sessionId) match
      case Some(detail) =>
        writer.withSessionId(sessionId)(writer.inputRejected(Some(clientMessageId), detail))
      case None =>
        submitUserMessageChat(
          sessionId,
          text,
          clientMessageId,
          generateTitle,
          useModel,
          mode,
          effort,
          thinking,
          mentions,
          planBuild,
          images
        )

  /**
   * Submits a chat message to the session's engine and, when a new run is
   * admitted, streams that run back onto the attach wire.
   */
  private def submitUserMessageChat(
    sessionId: String,
    text: String,
    clientMessageId: String,
    generateTitle: Boolean,
    useModel: Option[String],
    mode: Option[String],
    effort: Option[String],
    thinking: Option[Boolean],
    mentions: List[AgentAttachProtocol.MentionChip],
    planBuild: Option[AgentAttachProtocol.PlanBuildPayload],
    images: List[AgentAttachProtocol.SubmitImage]): Unit = {
    // An EngineUnavailable while opening rejects this input and returns before any turn or writer
    // state changes; other exceptions propagate to the caller.
    val session =
      try opened.session(sessionId)
      catch {
        case e: EngineUnavailable =>
          writer.withSessionId(sessionId)(writer.inputRejected(Some(clientMessageId), e.getMessage))
          return
      }
    log.info(s"submit run session=$sessionId loop=${opened.idOf(sessionId)} cwd=${workspaces.sessionsFor(sessionId).workspacePath}")
    val turn = turnFor(sessionId)
    val mgr = sessionsFor(sessionId)

    // A plan-build submit shows its display content in the UI and transcript instead of the raw
    // text.
    val uiText = planBuild match {
      case Some(pb) => PlanBuild.displayContent(pb.name, pb.planId)
      case None => text
    }
    // The title source is the trimmed plan name, or the plan id when the name is blank.
    val titleText = planBuild match {
      case Some(pb) => if (pb.name.trim.nonEmpty) pb.name.trim else pb.planId
      case None => text
    }

    // The turn id is the client message id until the engine admits a run and returns its id.
    writer.withTurnId(clientMessageId)
    channel.trace("bridge.submit", Some(s"sessionId=$sessionId clientMessageId=$clientMessageId"))

    given ExecutionContext = bridgeCommands

    // The explicit per-message model wins, then the current model; the mode and effort are dropped
    // when empty.
    val submit = Command.SubmitUserMessage(
      sessionId,
      clientMessageId,
      text,
      None,
      RunSampling.explicitModel(useModel)
        .orElse(RunSampling.explicitModel(Some(currentModel.get))),
      generateTitle,
      mode.filter(_.nonEmpty),
      effort = effort.filter(_.nonEmpty),
      thinking = thinking,
      mentions = mentions,
      planBuild = planBuild,
      images = images)

    // The sequence cursor is read before the submit is sent, so the stream starts from the log
    // position just before this run. Events the run appends after admission are then streamed
    // rather than skipped. What the mention chips refer to goes to the model after the text.
    val pipeline = currentMaxSeq(sessionId).zip(mentionedText(mentionScopeAsync(sessionId), sessionId, mentions)).flatMap { (fromSeq, mentioned) =>
      // The mentioned-text block is appended to the text sent to the engine; uiText, the
      // transcript and titles use the text without it.
      session.submit(submit.copy(text = text + mentioned)).map { admit => channel.trace("bridge.route", Some(s"status=${admit.status} targetId=${admit.targetId}")); admit }.flatMap { admit =>
        val accept: Future[(Option[BegunTurn], StreamResult)] = admit match {
          // A queued message writes a "queued" result and refreshes the follow-up projection; no
          // turn is claimed.
          case Admit.Queued(detail) =>
            writer.withSessionId(sessionId)(writer.commandResult("SubmitUserMessage", detail, "queued"))
            emitLatestFollowUpProjection(sessionId)
            Future.successful(None -> StreamResult(success = false, finalText = None))
          // A steered message joins an existing run; no turn is claimed.
          case Admit.Steered(runId) =>
            writer.withSessionId(sessionId)(writer.commandResult("SubmitUserMessage", runId, "steered"))
            Future.successful(None -> StreamResult(success = false, finalText = None))
          // Only an accepted run claims the session's turn slot.
          case Admit.Accepted(runId) =>
            claimTurn(turn) match {
              case Some(begun @ BegunTurn(abort, _)) =>
              // Auto-titling starts before the abort check, so it runs even when the claimed turn
              // was already aborted.
              if (generateTitle) maybeAutoTitle(sessionId, titleText, useModel)
              // An abort that completed before streaming still gets the started events, then a
              // cancelled result without streaming, so the turn settles as cancelled.
              if (abort.isCompleted) {
                writer.withSessionId(sessionId) {
                  writer.inputAccepted(Some(clientMessageId), clientMessageId)
                  writer.turnStarted(clientMessageId, Some(clientMessageId), uiText,
                    planBuild.map(_ => "plan_build"), planBuild.map(_.planId), planBuild.map(_.name))
                  writer.thinkingStarted(1, config.maxTurns)
                }
                Future.successful(Some(begun) -> StreamResult(success = false, finalText = None, cancelled = true))
              } else {
                // The run id is stored on the turn before streaming, so cancel commands and settle
                // events can name this run.
                turn.setTurnRunId(Some(runId))
                writer.withSessionId(sessionId) {
                  writer.inputAccepted(Some(clientMessageId), clientMessageId)
                  writer.turnStarted(clientMessageId, Some(clientMessageId), uiText,
                    planBuild.map(_ => "plan_build"), planBuild.map(_.planId), planBuild.map(_.name))
                  writer.thinkingStarted(1, config.maxTurns)
                  // From here writer events carry the run id, and a second input_accepted links
                  // the client message id to that run id.
                  writer.withTurnId(runId)
                  writer.inputAccepted(Some(clientMessageId), runId)
                }
                channel.trace("bridge.stream_start", runId = Some(runId))
                // The user message is appended to the local transcript and context keeper only for
                // runs that actually stream.
                mgr.appendMessage(CliMessage("user", uiText))
                contextFor(sessionId).ingest(context.ContextEvent.UserMessageReceived(uiText, runId))
                contextCallbacks.onLlmRequest(1, mgr.currentHistory)
                // The stream starts from the cursor read before submitting and ends early if the
                // turn's abort completes.
                stream.streamRun(sessionId, runId, fromSeq, abort.future)
                  .map(sr => Some(begun) -> sr)
              }
              // A turn that is already claimed rejects the message; the engine has still admitted
              // the run.
              case None =>
                writer.withSessionId(sessionId)(
                  writer.inputRejected(Some(clientMessageId), "A turn is already running"))
                Future.successful(None -> StreamResult(success = false, finalText = None))
            }
          case Admit.Rejected(detail) =>
            writer.withSessionId(sessionId)(writer.inputRejected(Some(clientMessageId), detail))
            Future.successful(None -> StreamResult(success = false, finalText = None))
        }
        // The admit outcome is paired with the stream result, so onComplete can tell the four
        // admit cases apart.
        accept.map(admit -> _)
      }
    }

    pipeline.onComplete {
      case Success((admit, (begunOpt, outcome))) =>
        admit match {
          case Admit.Queued(_) | Admit.Steered(_) => ()
          case Admit.Accepted(runId) =>
            begunOpt match {
              // Settlement happens only when the claimed generation still matches the turn, so a
              // stale stream from an earlier turn cannot settle a newer one.
              case Some(BegunTurn(abort, generation)) if turn.generationMatches(generation) =>
                channel.trace("bridge.stream_done", Some(s"success=${outcome.success} cancelled=${outcome.cancelled}"))
                // The cancel reason is recorded per run id, where the turn's reason lookup and
                // idle-cancel events read it.
                outcome.runCancelledReason.foreach(r => runCancelledReasons.update(runId, r))
                // A completed abort counts as cancelled even when the stream itself reported no
                // cancel.
                val cancelled = outcome.cancelled || abort.isCompleted
                val settleReason = if (cancelled) outcome.runCancelledReason else outcome.failureReason
                // A failed, uncancelled stream fails the run on the engine; the RunFailed event is
                // skipped when the stream already carried one.
                if (!outcome.success && !cancelled)
                  failTurnRun(sessionId, settleReason.getOrElse("stream failed"), !outcome.hasWiredFail)
                // The turn is settled before context ingestion, so the settle event is not held up
                // by the context keeper.
                turn.settle(cancelled, outcome.success, settleReason)
                val ctx = contextFor(sessionId)
                // Each reported tool call is ingested with its position; a status other than
                // "success" becomes a failed observation whose text is the summary, or the status
                // when no summary is present.
                outcome.tools.zipWithIndex.foreach((t, i) => ctx.ingest(context.ContextEvent.ToolExecuted(t.id, ToolCall(t.name, t.args),
                  if t.status == "success" then ai.fenvatra.agent.tool.ToolObservation.Success(Map.empty, t.summary.getOrElse(""))
                  else ai.fenvatra.agent.tool.ToolObservation.Failed(t.summary.getOrElse(t.status), true, t.summary.getOrElse(t.status)), runId, i)))
                ctx.ingest(context.ContextEvent.AssistantResponded(outcome.reasoning, outcome.finalText, Nil, runId))
                ctx.ingest(context.ContextEvent.TurnCommitted(runId))
                contextCallbacks.onLlmResponse(1, outcome.reasoning, outcome.finalText.getOrElse(""))
                // Only a run with final text adds an assistant message to the local transcript.
                outcome.finalText.foreach(text => sessionsFor(sessionId).appendMessage(CliMessage("assistant", text)))
                flushPendingFollowUpAttach(sessionId)
                // A goal of the session in one of the watch statuses is watched from the stream's
                // last sequence.
                resolveGoalIdByStatuses(sessionId, goal.GoalWatch.WatchStatuses)
                  .foreach(_.foreach(gid => watchGoal(gid, sessionId, fromSeqOpt = Some(outcome.lastSeq))))
                // The tail cursor moves to the run's last sequence, and a tail starts immediately
                // if a child is open.
                subagentCursor.put(sessionId, outcome.lastSeq)
                if (childOpen(sessionId)) armSubagentTail(sessionId, immediate = true)
              case _ =>
                log.warn("session {}: stream completed but turn generation mismatch or missing BegunTurn", sessionId)
            }
          // A rejected admission only leaves a trace; the rejection was already written.
          case Admit.Rejected(detail) =>
            channel.trace("bridge.stream_done", Some(s"rejected=$detail"))
        }
      // Any failure of the pipeline is written as a session error, and the run is failed and the
      // turn settled only while the turn is still routing.
      case Failure(error) =>
        val detail = Option(error.getMessage).filter(_.nonEmpty).getOrElse("stream failed")
        writer.withSessionId(sessionId)(writer.error(detail))
        if (turn.isRouting) {
          failTurnRun(sessionId, detail)
          turn.settle(cancelled = false, success = false, reason = Some(detail))
        }
        // Goal watching resumes only for a goal that goal control still considers active.
        resolveGoalIdByStatuses(sessionId, goal.GoalWatch.WatchStatuses)
          .foreach(_.foreach(goalId => watchGoalIfActive(goalId)))
    }
  }

  /** Claims the session's turn slot; None when a turn is already running. */
  private def claimTurn(turn: SessionTurn): Option[BegunTurn] = turn.tryBegin()

  /**
   * The title model is the per-message model, else the current model.
   */
  private def maybeAutoTitle(sessionId: String, text: String, useModel: Option[String]): Unit = {
    given ExecutionContext = bridgeCommands
    val model = RunSampling.explicitModel(useModel)
      .orElse(RunSampling.explicitModel(Some(currentModel.get)))
      .getOrElse(currentModel.get)
    val mgr = sessionsFor(sessionId)
    // The current title and a generated title are fetched in parallel.
    val snapshotF = mgr.titleAsync(sessionId)
    val genF = channel.generateSessionTitle(SessionTitle.sourceText(text), model)
    (snapshotF zip genF).flatMap { case (snapshot, generated) =>
      // Without a generated title a fallback derived from the user text is used; an empty
      // candidate changes nothing.
      val candidate = generated.getOrElse(SessionTitle.fallbackFromUserText(text))
      if (candidate.isEmpty) Future.unit
      else {
        mgr.titleAsync(sessionId).flatMap { current =>
          // The title is written only if it did not change while generating. For example, snapshot
          // None and current "My work" blocks the write, while snapshot None and current None
          // allows it.
          if (!CommandLoop.titleRaceGuard(snapshot, current)) Future.unit
          else workspaces.setSessionTitleAsync(sessionId, candidate)
        }
      }
    }.recover { case NonFatal(error) =>
      // Title failures are only logged; the submit path never waits on them.
      log.warn(s"auto session title failed: ${error.getMessage}")
    }
  }

  /** Clears the writer's active turn id, if there is one. */
  private def clearActiveTurn(): Unit =
    // Nothing is cleared when the writer holds no active turn.
    writer.activeTurnId.foreach { turnId =>
      writer.clearTurnId(turnId)
    }

  /**
   * Replay missed frames since `lastEventSeq`, or paint the chrome when
   * the client is new.
   */
  private def attachChrome(sessionId: String, lastEventSeq: Long): Future[Long] = {
    // Chrome painting asks actors with a 15-second timeout and the actor system's scheduler.
    given ExecutionContext = bridgeCommands
    given Timeout = Timeout(15.seconds)
    given Scheduler = system.scheduler
    // A positive sequence replays frames after it; 0 or less paints the chrome. The chosen path
    // supplies the cursor for the sub-agent tail.
    if (lastEventSeq > 0) stream.replay(sessionId, lastEventSeq)
    else {
      AttachChrome.paint(sessionId, system, writer, sid => goalControl.hydrateGoalOnAttach(sid))(
        using summon[ExecutionContext], summon[Timeout], summon[Scheduler], dispatchers)
        .flatMap(cursor => emitCurrentDsh(sessionId).map(_ => cursor))
    }
  }

  /**
   * Push the session's current dsh live state to the client.
   * No-op for sessions whose engine is not dsh.
   */
  private def emitCurrentDsh(sessionId: String): Future[Unit] = {
    // Sessions not bound to the "dsh" engine id return at once.
    if (opened.idOf(sessionId) != "dsh") return Future.unit
    // Events are read from a Long.MaxValue start and passed to the dsh live emitter; any failure
    // is swallowed, so attach never fails here.
    opened.open(sessionId)(using ec).flatMap(_.events(Long.MaxValue))(ec).map { rows =>
      writer.withSessionId(sessionId)(AttachChrome.emitDshLive(rows, writer))
    }(ec).recover { case _ => () }(ec)
  }

  private def currentMaxSeq(sessionId: String): Future[Long] =
    // Reads the highest sequence the session's event log holds; submit reads it before sending so
    // streaming starts just before the new run.
    RuntimeDb.appendLog(system).sessionEvents.maxSeq(sessionId)

  /**
   * Canonical absolute path of a session's working directory, or "" when
   * it cannot be resolved.
   */
  private def cwdPathOf(sessionId: String): String =
    // Any non-fatal failure to resolve the workspace path yields "", which the cwd check receives
    // as the path.
    try workspaces.sessionsFor(sessionId).workspacePath.toAbsolutePath.normalize.toString
    catch { case NonFatal(_) => "" }

  /**
   * Cwd-exclusivity check for a session, weighed against every known
   * session's cwd, engine label and busy state. Some(detail) means the
   * session must not proceed.
   */
  private def cwdBusyDetail(sessionId: String): Option[String] = {
    // The candidates are every session known to the cache plus every session with a turn, each
    // with its cwd, engine id and busy state; cwdBusy compares them with this session.
    val path = cwdPathOf(sessionId)
    cwdBusy(sessionId, path, opened.idOf(sessionId),
      (opened.knownIds ++ turns.keySet().asScala).map { id =>
        (id, cwdPathOf(id), opened.idOf(id), sessionBusy(id))
      })
  }

  /**
   * Steering goes through the same cwd check as a submit before the engine is called.
   */
  private def sessionSteer(cmd: Command.DshSteer): Unit = {
    given ExecutionContext = bridgeCommands
    cwdBusyDetail(cmd.sessionId) match {
      case Some(detail) =>
        writer.withSessionId(cmd.sessionId)(writer.commandResult("DshSteer", detail, "rejected"))
      case None =>
        // The session is opened if needed and sent a "steer" call with the text and images; an
        // open or call failure becomes a Failed result carrying the error message.
        opened.open(cmd.sessionId)
          .flatMap(_.call("steer", CommandLoop.steerPayload(cmd)))
          .recover { case NonFatal(error) =>
            EngineCallResult.Failed(
              Json.obj("message" -> Json.fromString(Option(error.getMessage).getOrElse(error.getClass.getName))))
          }
          .foreach {
            // Admitted reports the engine's status and target id, Failed reports the compact error
            // JSON as "error", and Value reports the compact value as "success".
            case EngineCallResult.Admitted(admit) =>
              writer.withSessionId(cmd.sessionId)(writer.commandResult("DshSteer", admit.targetId, admit.status))
            case EngineCallResult.Failed(err) =>
              writer.withSessionId(cmd.sessionId)(writer.commandResult("DshSteer", err.noSpaces, "error"))
            case EngineCallResult.Value(value) =>
              writer.withSessionId(cmd.sessionId)(writer.commandResult("DshSteer", value.noSpaces, "success"))
          }
    }
  }

  /** Forwards a `DshQueue` command to the session's `queue` call and reports the outcome as a command result. */
  private def sessionQueue(cmd: Command.DshQueue): Unit = {
    // Unlike sessionSteer, no cwd-exclusivity check runs first; any failure becomes a Failed
    // result whose JSON is the error message.
    given ExecutionContext = bridgeCommands
    opened.open(cmd.sessionId).flatMap(_.call("queue", CommandLoop.queuePayload(cmd)))
      .recover[EngineCallResult] { case t =>
        EngineCallResult.Failed(io.circe.Json.fromString(Option(t.getMessage).getOrElse(t.toString)))
      }.foreach {
        case EngineCallResult.Admitted(a) =>
          writer.withSessionId(cmd.sessionId) { writer.commandResult("DshQueue", a.targetId, a.status) }
        case EngineCallResult.Failed(e) =>
          writer.withSessionId(cmd.sessionId) { writer.commandResult("DshQueue", e.noSpaces, "error") }
        case EngineCallResult.Value(v) =>
          writer.withSessionId(cmd.sessionId) { writer.commandResult("DshQueue", v.noSpaces, "success") }
      }
  }

  /** Whether the child of `sessionId` is still open. A session that is not cached is only opened when its engine is
   *  registered; an unknown or unavailable engine counts as closed. */
  private def childOpen(sessionId: String): Boolean =
    // A cached session answers directly; an uncached one is opened only when its engine is
    // registered.
    opened.peek(sessionId).map(_.childOpen()).getOrElse {
      if (engines.get(opened.idOf(sessionId)).isEmpty) false
      else try opened.session(sessionId).childOpen() catch { case _: ai.fenvatra.agent.engine.EngineUnavailable => false }
    }

  /** Drops the arming mark for `sessionId` and completes its abort promise, if any, so the running tail stops. */
  private def abortSubagentTail(sessionId: String): Unit = {
    // Removing the arming mark also cancels a pending delayed launch, because the scheduled task
    // launches only while the mark is present.
    subagentArming.remove(sessionId)
    Option(subagentAborts.remove(sessionId)).foreach(_.trySuccess(()))
  }

  /** Starts the subagent event tail for `sessionId` unless one is already running or being armed. Without `immediate`
   *  the launch waits [[GoalWatch.RestartBackoff]] and only happens if the session is still armed by then. */
  private def armSubagentTail(sessionId: String, immediate: Boolean = false): Unit = {
    // The tail and its callbacks run on bridgeCommands.
    given ExecutionContext = bridgeCommands

    /** Launches one tail generation, resuming from the last saved cursor, while the child is open. */
    def launch(): Unit =
      // A tail that is still running is left alone; if the child has closed, the arming mark is
      // dropped and nothing launches.
      if (Option(subagentTails.get(sessionId)).exists(!_.isCompleted)) ()
      else if (!childOpen(sessionId)) subagentArming.remove(sessionId)
      else {
        // The tail resumes from the saved cursor, or from 0 when none is stored.
        val from = Option(subagentCursor.get(sessionId)).map(_.longValue).getOrElse(0L)
        val abort = Promise[Unit]()
        // The abort promise is stored before the stream starts, so an abort arriving during
        // startup still finds it.
        subagentAborts.put(sessionId, abort)
        // The stream ends on abort or once the child-open check returns false.
        val fut = stream.streamSubagent(sessionId, from, abort.future, () => childOpen(sessionId))
        subagentTails.put(sessionId, fut)

        /** Retire only the completed tail that owns this logical slot. The identity check is essential: a stale cleanup
         *  cannot evict a newer generation or its abort promise. */
        def finishArm(): Unit = {
          // The two-argument removes only drop entries still holding this generation's future and
          // promise.
          subagentTails.remove(sessionId, fut)
          subagentAborts.remove(sessionId, abort)
          subagentArming.remove(sessionId)
          // The child is still open: arm the next generation after the backoff.
          if (childOpen(sessionId)) armSubagentTail(sessionId)
        }

        fut.onComplete {
          case Success(seq) =>
            // Remember where the tail stopped so the next generation resumes from there.
            subagentCursor.put(sessionId, seq)
            finishArm()
          case Failure(e) =>
            log.warn(s"subagent tail failed session=$sessionId: ${e.getMessage}", e)
            finishArm()
        }
      }

    // An empty session id is ignored, and a running tail is never doubled.
    if (sessionId.isEmpty) ()
    else if (Option(subagentTails.get(sessionId)).exists(!_.isCompleted)) ()
    else if (!immediate && subagentArming.putIfAbsent(sessionId, java.lang.Boolean.TRUE) != null) ()
    else {
      // An immediate arm sets the mark unconditionally and launches now, even when a delayed arm
      // is pending.
      if (immediate) subagentArming.put(sessionId, java.lang.Boolean.TRUE)
      if (immediate) launch()
      else
        // The delayed launch rechecks both the running tail and the arming mark when it fires, so
        // an abort in between prevents it.
        system.scheduler.scheduleOnce(GoalWatch.RestartBackoff, () => {
          if (!Option(subagentTails.get(sessionId)).exists(!_.isCompleted)) {
            if (subagentArming.get(sessionId) != null) launch()
          }
        })
    }
  }

  /** `AnswerQuestionBatch` goes to the session's `answer`; the outcome is reported and logged. */
  private def routeAnswer(cmd: Command.AnswerQuestionBatch): Unit =
    // The session is opened if needed, and both outcomes are written under the session's scope.
    opened.session(cmd.sessionId).answer(cmd).onComplete {
      case Success(r) =>
        writer.withSessionId(cmd.sessionId) { writer.commandResult("AnswerQuestionBatch", r.detail, r.status) }
        // Logged at warn for rejected, error or bad-decision results, otherwise at info.
        logHitlCommandResult(
          "AnswerQuestionBatch",
          cmd.sessionId,
          None,
          Some(cmd.rpcId),
          r.status,
          r.detail
        )
      case Failure(t) =>
        writer.withSessionId(cmd.sessionId) { writer.commandResult("AnswerQuestionBatch", t.getMessage, "error") }
        log.warn(s"AnswerQuestionBatch failed session=${cmd.sessionId} rpcId=${cmd.rpcId}: ${t.getMessage}")
    }(ec)

  /** `DecideApproval` goes to the session's `decide` + emits `approval_resolved` through the writer. */
  private def routeApproval(cmd: Command.DecideApproval): Unit = {
    // approval_resolved is written for every completed decide, whatever its status; a failed
    // future writes only an error result.
    val session = opened.session(cmd.sessionId)
    session.decide(cmd).onComplete {
      case Success(r) =>
        writer.withSessionId(cmd.sessionId) {
          // The run id is passed in both id positions of the event.
          writer.approvalResolved(cmd.runId, cmd.runId, cmd.approvalId, cmd.approved)
          writer.commandResult("DecideApproval", r.detail, r.status)
        }
        logHitlCommandResult(
          "DecideApproval",
          cmd.sessionId,
          Some(cmd.runId),
          Some(cmd.approvalId),
          r.status,
          r.detail
        )
      case Failure(t) =>
        writer.withSessionId(cmd.sessionId) { writer.commandResult("DecideApproval", t.getMessage, "error") }
        log.warn(s"DecideApproval failed session=${cmd.sessionId} runId=${cmd.runId} approvalId=${cmd.approvalId}: ${t.getMessage}")
    }(ec)
  }

  /** `KillProc` routes through the channel + emits a `killed` proc update, only when the kill was `accepted` and carries
   * a real `proc_id`. */
  private def routeKillProc(cmd: Command.KillProc): Unit =
    // A killed proc update is written only for an accepted kill with a non-empty proc id; its
    // reason is omitted when empty.
    channel.route(cmd.sessionId, cmd).onComplete {
      case Success(r) =>
        writer.withSessionId(cmd.sessionId) {
          writer.commandResult("KillProc", r.detail, r.status)
          if (r.status == "accepted" && cmd.procId.nonEmpty)
            writer.procUpdated(cmd.procId, "killed", reason = Some(cmd.reason).filter(_.nonEmpty))
        }
      case Failure(t) =>
        writer.withSessionId(cmd.sessionId) { writer.commandResult("KillProc", t.getMessage, "error") }
    }(ec)

  /** `RerunRun` goes to the session's `rerun` only when its engine advertises the `rerun` capability; otherwise it is
   * routed through the channel like any other command. */
  private def routeRerun(cmd: Command.RerunRun): Unit =
    // Only a session already in the cache is checked for the rerun capability; an uncached session
    // always takes the channel route.
    opened.peek(cmd.sessionId) match {
      case Some(s) if s.caps.rerun =>
        s.rerun(cmd).onComplete {
          case Success(r) => writer.withSessionId(cmd.sessionId) { writer.commandResult("RerunRun", r.detail, r.status) }
          case Failure(t) =>
            writer.withSessionId(cmd.sessionId) { writer.commandResult("RerunRun", t.getMessage, "error") }
            log.warn(s"RerunRun failed session=${cmd.sessionId} runId=${cmd.runId}: ${t.getMessage}")
        }(ec)
      case _ => routeCommand(cmd) // rerun not advertised: fall back to the generic channel route
    }

  /**
   * The result name is the command's class name, with any trailing "$" removed; for PauseRun it is
   * "PauseRun". Results are written without a session scope.
   */
  private def routeCommand(command: ClientCommand): Unit =
    channel.route(commandSessionId(command), command).onComplete {
      case Success(r) =>
        val name = command.getClass.getSimpleName.stripSuffix("$")
        writer.commandResult(name, r.detail, r.status)
        command match {
          // Only AnswerQuestion results are also logged with their run and question ids.
          case cmd: Command.AnswerQuestion =>
            logHitlCommandResult("AnswerQuestion", cmd.sessionId, Some(cmd.runId), Some(cmd.questionId), r.status, r.detail)
          case _ => ()
        }
      case Failure(t) =>
        val name = command.getClass.getSimpleName.stripSuffix("$")
        writer.commandResult(name, t.getMessage, "error")
        command match {
          case cmd: Command.AnswerQuestion =>
            log.warn(s"AnswerQuestion failed session=${cmd.sessionId} runId=${cmd.runId} questionId=${cmd.questionId}: ${t.getMessage}")
          case _ => ()
        }
    }(ec)

  private def logHitlCommandResult(
    name: String,
    sessionId: String,
    runId: Option[String],
    hitlId: Option[String],
    status: String,
    detail: String
  ): Unit = {
    // For example, status "accepted" with detail "decision=stale" still counts as bad and is
    // logged at warn.
    val bad = status == "rejected" || status == "error" ||
      detail.contains("decision=unknown") ||
      detail.contains("decision=stale") ||
      detail.contains("decision=failed")
    val msg = s"$name session=$sessionId runId=${runId.getOrElse("-")} id=${hitlId.getOrElse("-")} status=$status detail=$detail"
    if (bad) log.warn(msg) else log.info(msg)
  }

/**
 * Dispatch loop for client commands received by the bridge.
 */
  /**
   * Route a command to the protocol "Session" it belongs to. Every Session-scoped
   * command carries a `sessionId`; host-level commands are rejected with an
   * IllegalArgumentException.
   */
  private def commandSessionId(command: ClientCommand): String = {
    import AgentAttachProtocol.Command._
    // Only commands that name a session return an id; host-level, meta, review and file commands
    // throw, so routing them through a session lane fails at once.
    command match {
      case AttachSession(sid, _, _, _) => sid
      case FetchSessionHistory(sid, _, _) => sid
      case DetachSession(sid, _) => sid
      case SubmitUserMessage(sid, _, _, _, _, _, _, _, _, _, _, _, _, _) => sid
      case DshSteer(sid, _, _)           => sid
      case DshQueue(sid, _, _, _)        => sid
      // Mention commands take a session id but still throw here.
      case _: MentionSuggest | _: MentionResolve =>
        throw new IllegalArgumentException("Mention commands are host-level and must not be Session-routed")
      case TriggerAgent(sid, _, _) => sid
      case CancelRun(sid, _, _) => sid
      case FailRun(sid, _, _) => sid
      case RerunRun(sid, _) => sid
      case CancelSession(sid, _) => sid
      case KillProc(sid, _, _) => sid
      case AnswerQuestion(sid, _, _, _, _) => sid
      case AnswerQuestionBatch(sid, _, _, _) => sid
      case DecideApproval(sid, _, _, _, _) => sid
      case PauseRun(sid, _) => sid
      case ResumeRun(sid, _) => sid
      case PauseAgent(sid, _) => sid
      case ResumeAgent(sid, _) => sid
      case SetMode(sid, _) => sid
      case SetEngineKind(sid, _) => sid
      // DshCall throws even when it carries a session id.
      case DshCall(_, _, _, _)           =>
        throw new IllegalArgumentException("DshCall is host-level and must not be Session-routed")
      case SetModelSettings(sid, _, _, _, _) => sid
      case Ack(sid, _, _) => sid
      case Heartbeat(sid, _, _) => sid
      case FetchAgentTimeline(sid, _) => sid
      case BindSessionWorkspace(sid, _) => sid
      case RegisterWorkspace(_)          =>
        throw new IllegalArgumentException("RegisterWorkspace is host-level and must not be Session-routed")
      case UnregisterWorkspace(_)        =>
        throw new IllegalArgumentException("UnregisterWorkspace is host-level and must not be Session-routed")
      case NewSession(_, _, _) =>
        throw new IllegalArgumentException("NewSession is host-level and must not be Session-routed")
      case SetSessionTitle(_, _, _, _) =>
        throw new IllegalArgumentException("SetSessionTitle is host-level and must not be Session-routed")
      case SetSessionSummary(_, _, _, _) =>
        throw new IllegalArgumentException("SetSessionSummary is host-level and must not be Session-routed")
      case UpdateSessionStatus(_, _, _, _) =>
        throw new IllegalArgumentException("UpdateSessionStatus is host-level and must not be Session-routed")
      case GetOpenProjectSet(_) =>
        throw new IllegalArgumentException("GetOpenProjectSet is host-level and must not be Session-routed")
      case SetOpenProjectSet(_, _, _) =>
        throw new IllegalArgumentException("SetOpenProjectSet is host-level and must not be Session-routed")
      case GetWorkspaceMeta(_, _) =>
        throw new IllegalArgumentException("GetWorkspaceMeta is host-level and must not be Session-routed")
      case CreateProject(_, _, _, _, _) =>
        throw new IllegalArgumentException("CreateProject is host-level and must not be Session-routed")
      case EnsureProject(_, _, _, _, _) =>
        throw new IllegalArgumentException("EnsureProject is host-level and must not be Session-routed")
      case Hello(_, _, _, _, _, _) =>
        throw new IllegalArgumentException("Hello is host-level and must not be Session-routed")
      case Goodbye(_, _) =>
        throw new IllegalArgumentException("Goodbye is host-level and must not be Session-routed")
      case ClientHeartbeat(_, _) =>
        throw new IllegalArgumentException("ClientHeartbeat is host-level and must not be Session-routed")
      case GetDaemonStatus() =>
        throw new IllegalArgumentException("GetDaemonStatus is host-level and must not be Session-routed")
      case Shutdown(_) =>
        throw new IllegalArgumentException("Shutdown is host-level and must not be Session-routed")
      case CreateSession(_, _, _, _, _, _, _, _) =>
        throw new IllegalArgumentException("CreateSession is host-level and must not be Session-routed")
      case UpdateProjectStatus(_, _, _, _) =>
        throw new IllegalArgumentException("UpdateProjectStatus is host-level and must not be Session-routed")
      case SetProjectDisplayName(_, _, _, _) =>
        throw new IllegalArgumentException("SetProjectDisplayName is host-level and must not be Session-routed")
      case _: ListRules | _: AddRule | _: RemoveRule | _: SetRuleEnabled =>
        throw new IllegalArgumentException("Rule Meta commands are host-level and must not be Session-routed")
      case _: GetSettings | _: PatchSettings =>
        throw new IllegalArgumentException("Settings commands are host-level and must not be Session-routed")
      case _: ListProviders | _: UpsertProvider | _: DeleteProvider | _: SetProviderEnabled | _: TestProvider | _: PatchProviderModels | _: SearchProviderModels
        =>
        throw new IllegalArgumentException("Provider commands are host-level and must not be Session-routed")
      case _: ListSkills | _: CreateSkill | _: DeleteSkill | _: SetSkillEnabled | _: SearchSkillMarket | _: InstallSkillFromMarket | _: UninstallSkillFromMarket
        =>
        throw new IllegalArgumentException("Skill commands are host-level and must not be Session-routed")
      case _: ListExtensions | _: ExtensionStatus | _: InstallExtension | _: UninstallExtension =>
        throw new IllegalArgumentException("Extension commands are host-level and must not be Session-routed")
      case _: ListEngines | _: EnableEngine | _: DisableEngine | _: StartEngine
           | _: StopEngine | _: SetDefaultEngine | _: InstallEngine
           | _: UninstallEngine | _: CancelEngineInstall =>
        throw new IllegalArgumentException("Engine admin commands are host-level and must not be Session-routed")
      case _: ListScheduledJobs | _: CreateScheduledJob | _: ListLivingTasks | _: ListTeams | _: ListGoals | _: ListAgents | _: CreateTeam | _: UpdateTeam | _: ArchiveTeam | _: UnarchiveTeam | _: DeleteTeam | _: SaveAsTeam | _: PromoteTeam | _: GetTeam | _: CreateAgent | _: UpdateAgent | _: ArchiveAgent | _: UnarchiveAgent | _: DeleteAgent | _: CloneAgent | _: GetAgent | _: StopAgentRun | _: PauseScheduledJob | _: ResumeScheduledJob | _: CancelScheduledJob | _: FireNowScheduledJob | _: UpdateScheduledJobCron | _: ListScheduledJobRuns =>
        throw new IllegalArgumentException("ScheduledJob/LivingTask/Teams Meta commands are host-level and must not be Session-routed")
      case FollowUpRemove(sid, _) => sid
      case FollowUpUpdate(sid, _, _) => sid
      case FollowUpReorder(sid, _, _) => sid
      case FollowUpPause(sid, _) => sid
      // InterruptWithMessage is matched by type and its session id read from the field.
      case m: InterruptWithMessage => m.sessionId
      case CancelAssociated(sid, _) => sid
      case SteerMsg(sid, _, _, _) => sid
      case _: ConfirmGoal | _: PatchGoal | _: SteerGoal | _: GoalStatus | _: EscalateResume | _: EscalateFail | _: PauseGoal | _: ResumeGoal | _: CancelGoal | _: DeleteGoal =>
        throw new IllegalArgumentException("Goal Meta commands are host-level and must not be Session-routed")
      case _: ListReviewChanges | _: GetReviewChange | _: ListReviewDiff | _: GetFileReviewDiff | _: KeepChanges | _: PreviewRevert | _: ApplyRevert | _: RedoRevert =>
        throw new IllegalArgumentException("Review commands are host-level and must not be Session-routed")
      case _: ListWorkspaceDir | _: GetWorkspaceFile | _: SaveWorkspaceFile | _: Command.GitWorkspaceStatus | _: ListHostDir | _: CreateHostDir =>
        throw new IllegalArgumentException("Workspace FS commands must not be Session-routed")
    }
  }

// Polls for the admin URL every 500 ms (at most 10 times) and reports it once it is known.
private def scheduleAdminUrlNotification(): Unit = {
  // A URL that is already known is not re-announced; the ready event carried it.
  if (AdminSecurity.adminUrl.nonEmpty) {
    return
  }

  // Ten attempts at 500 ms give a polling window of about 5 seconds; after that the attempts stop
  // silently.
  val maxAttempts = 10

  def attempt(n: Int): scala.concurrent.Future[Unit] = {
    if (n >= maxAttempts) {
      scala.concurrent.Future.unit
    } else {
      // Each attempt waits first, so the first check comes 500 ms after scheduling.
      bridge.delayed(500.millis).flatMap { _ =>
        AdminSecurity.adminUrl match {
          case Some(url) =>
            scala.concurrent.Future {
              // The URL goes out once as an engine_status event with stage admin_ready.
              writer.write(
                StdioProtocol.event(
                  "engine_status",
                  "stage" -> Json.fromString("admin_ready"),
                  "message" -> Json.fromString(url)
                )
              )
            }(bridgeCommands)
          case None =>
            // Each retry chains onto the previous delay, so attempts never overlap.
            attempt(n + 1)
        }
      }(bridgeCommands)
    }
  }

  attempt(0)
}
}

/**
 * Pure helpers used by the loop and available without an instance.
 */
object CommandLoop:

  /** Plain-text summary of a context state; the second argument is ignored. */
  val contextSummaryFallback: (ContextState, String) => String = (ctx, _) =>
    // For version 3, 12 nodes and 2 artifacts this gives "Context State", then "  version: 3", "
    // nodes: 12" and "  artifacts: 2" on separate lines.
    s"Context State\n  version: ${ctx.version}\n  nodes: ${ctx.nodes.size}\n  artifacts: ${ctx.artifacts.size}"

  /**
   * Each image becomes an object with its media type and data, for example
   * {"text":"hi","images":[{"mediaType":"image/png","data":"…"}]}.
   */
  def steerPayload(cmd: Command.DshSteer): Json =
    Json.obj(
      "text" -> cmd.text.asJson,
      "images" -> Json.fromValues(cmd.images.map(i => Json.obj("mediaType" -> i.mediaType.asJson, "data" -> i.data.asJson)))
    )

  /**
   * The text key is added only when present; with item "q1", action "edit" and text "new" the
   * payload is {"itemId":"q1","action":"edit","text":"new"}.
   */
  def queuePayload(cmd: Command.DshQueue): Json =
    Json.obj("itemId" -> cmd.itemId.asJson, "action" -> cmd.action.asJson)
      .deepMerge(cmd.text.fold(Json.obj())(t => Json.obj("text" -> t.asJson)))

  /**
   * Resolves a session id: a present, non-blank id is mapped through `idOf`;
   * an absent or blank id falls back to `defaultId`. Returns None when the
   * resolved id is not in `available`.
   */
  def callRuntime[A](
    sessionId: Option[String],
    idOf: String => String,
    defaultId: String,
    available: Set[String],
    get: String => Option[A]
  ): Option[A] =
    // The id is trimmed, so Some(" s1 ") looks up the engine of "s1", and Some("  ") or None falls
    // back to the default id.
    val id = sessionId.map(_.trim).filter(_.nonEmpty).map(idOf).getOrElse(defaultId)
    // An id that is not in the available set gives None without calling get.
    if available.contains(id) then get(id) else None

  /** Pure EngineCallResult -> (status,targetId,data,error?) mapping. */
  def wireCall(result: EngineCallResult): (String, String, Option[Json], Option[Json]) = result match
    // A value maps to ("success", "ok", value, no error).
    case EngineCallResult.Value(value)    => ("success", "ok", Some(value), None)
    case EngineCallResult.Failed(error)   =>
      // targetId carries the error-code slug, or "error" when none is present.
      val code = error.hcursor.get[String]("code").toOption.getOrElse("error")
      ("error", code, None, Some(error))
    // An admission keeps the engine's own status and target id and carries no value or error.
    case EngineCallResult.Admitted(admit) => (admit.status, admit.targetId, None, None)

  /** Host-lane classifier. */
  def hostLevel(command: ClientCommand): Boolean = isHostLane(command)

  /** True when both titles, trimmed and with blanks treated as absent, are equal. */
  def titleRaceGuard(snapshotTitle: Option[String], currentTitle: Option[String]): Boolean =
    // Examples: Some(" A ") and Some("A") match, Some("  ") and None match, Some("A") and None do
    // not.
    snapshotTitle.map(_.trim).filter(_.nonEmpty) == currentTitle.map(_.trim).filter(_.nonEmpty)

  /**
   * Skill-slash settle policy, pure: a user abort wins over the skill outcome and
   * yields an aborted result carrying `runCancelledReason`; otherwise the result
   * carries the skill outcome and final text.
   */
  def skillSlashSettle(
    userAbort: Boolean,
    skillOk: Boolean,
    finalText: Option[String] = None,
    runCancelledReason: Option[String] = None
  ): StreamResult =
    // The abort check comes first, so a skill that succeeded but was aborted still settles as
    // cancelled, with no final text.
    if userAbort then StreamResult(false, None, cancelled = true, runCancelledReason = runCancelledReason)
    else StreamResult(skillOk, finalText, cancelled = false, runCancelledReason = None)

  /** Stream loop limits, overridable through system properties. */
  def streamMaxIdle: FiniteDuration = durationProp("fast.bridge.stream-max-idle", 10.minutes)
  /** Defaults to [[streamMaxIdle]] when its own property is not set. */
  def streamMaxSilent: FiniteDuration =
    // The silence limit falls back to the idle limit only when its own property is absent.
    if sys.props.contains("fast.bridge.stream-max-silent") then durationProp("fast.bridge.stream-max-silent", 10.minutes)
    else streamMaxIdle
  /**
   * The wall-clock limit for a whole stream defaults to 6 hours.
   */
  def streamMaxWall: FiniteDuration = durationProp("fast.bridge.stream-max-wall", 6.hours)

  private def durationProp(key: String, default: FiniteDuration): FiniteDuration =
    // The value is parsed as a Scala Duration, for example "90 seconds". Text that does not parse,
    // or "Inf", which is not finite and fails the cast, falls back to the default.
    sys.props.get(key)
      .flatMap(raw => try Some(scala.concurrent.duration.Duration(raw).asInstanceOf[FiniteDuration]) catch { case _: Exception => None })
      .getOrElse(default)
end CommandLoop
