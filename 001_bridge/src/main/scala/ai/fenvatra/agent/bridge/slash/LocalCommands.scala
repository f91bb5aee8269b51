/*
 * Turns slash-command input from the CLI bridge into command results, session changes and skill
 * runs. A JSON line is parsed into a command, the target session is focused, and fixed names are
 * matched to handlers while every other name goes down the skill path. Each handler returns a
 * Future that runs on the bridge-commands context and writes its output through the JsonEvents
 * writer, mostly inside withSessionId so the output belongs to the focused session. Active
 * session, bindings, model, mode and debug flag live in the atomics and concurrent maps passed in,
 * so changes made here are shared with the caller. A skill run is submitted through the channel,
 * then begins a turn, appends the user message, streams the runtime run and settles the turn when
 * the stream ends.
 */
package ai.fenvatra.agent.bridge.slash

import java.io.IOException
import java.util.concurrent.TimeUnit

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.concurrent.duration.*
import scala.util.{Failure, Success}

import org.apache.pekko.actor.typed.Scheduler
import org.apache.pekko.util.Timeout

import ai.fenvatra.agent.bridge.{BegunTurn, BridgeConfig, CliCluster, CliMessage, CommandSession, JsonEvents, Sandbox, SessionEventStream, SessionTurn, StreamResult}
import ai.fenvatra.agent.{LLMModelLookup, Tokens}
import ai.fenvatra.agent.bridge.context.ContextState
import ai.fenvatra.agent.bridge.session.Sessions
import ai.fenvatra.agent.bridge.skills.{SkillSlash, SkillSlashRun, SkillSlashRunner}
import ai.fenvatra.agent.catalog.SkillL1
import ai.fenvatra.agent.bridge.checkpoint.WorkspaceRestore
import ai.fenvatra.agent.channel.{AgentChannel, AgentAttachProtocol}
import AgentAttachProtocol.Command
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard, ScheduledJobItem}
import io.circe.parser.*

/**
 * Every collaborator comes in as a value or function and the class declares no vars, so all
 * mutable state it touches is in the atomic and concurrent-map parameters it shares with its
 * creator.
 */
final class LocalCommands(
  config: BridgeConfig,
  system: org.apache.pekko.actor.typed.ActorSystem[?],
  writer: JsonEvents,
  channel: AgentChannel,
  bridgeCommands: ExecutionContext,
  delayed: FiniteDuration => Future[Unit],
  clusterManager: Option[CliCluster],
  contextSummary: (ContextState, String) => String,
  turnFor: String => SessionTurn,
  stream: () => SessionEventStream,
  currentMaxSeq: String => Future[Long],
  sessionManager: () => Sessions,
  sessionsFor: String => Sessions,
  trackSession: (String, String) => Unit,
  activeSessionId: java.util.concurrent.atomic.AtomicReference[String],
  sessionBindings: java.util.concurrent.ConcurrentHashMap[String, String],
  sessionsById: java.util.concurrent.ConcurrentHashMap[String, Sessions],
  currentModel: java.util.concurrent.atomic.AtomicReference[String],
  currentMode: java.util.concurrent.atomic.AtomicReference[String],
  debugEnabled: java.util.concurrent.atomic.AtomicBoolean,
  emitLatestFollowUpProjection: String => Unit,
  flushPendingFollowUpAttach: String => Unit,
  handleConfirmGoalSlash: (String, String) => Future[Unit],
  maybeAutoTitle: (String, String, Option[String]) => Unit,
  listSessionsForCommandAsync: String => Future[List[ai.fenvatra.agent.bridge.session.Info]],
  handleResumeCommandAsync: String => Future[Unit],
  handleDeleteSessionAsync: String => Future[Unit],
  handleTitleCommandAsync: String => Future[Unit],
  handleRuleSlashAsync: (String, String) => Future[Unit],
  newSessionAt: (String, Option[String], String) => Future[Unit],
):

  /**
   * Runs a CLI command body on bridge-commands and returns its completion.
   */
  private def onCommands(body: => Unit): Future[Unit] =
    // Exceptions thrown by body become a failed Future instead of reaching the caller.
    Future(body)(using bridgeCommands)

  /**
   * Both a line that is not valid JSON and JSON that CommandSession does not accept as a local
   * command give None.
   */
  def localCommand(line: String): Option[(String, String, Option[String], Boolean)] =
    parse(line).toOption.flatMap: json =>
      CommandSession.parseLocalCommand(json)

  def focusCommandSession(requested: Option[String]): String =
    // CommandSession decides how the requested id and the current active id combine; the result
    // may be empty.
    val sid = CommandSession.resolveSessionId(requested, activeSessionId.get)
    if sid.nonEmpty then
      // For a bound session, the id and its binding value go to trackSession; handleRestoreAsync
      // reads that same binding value as a project hash.
      Option(sessionBindings.get(sid)).foreach(trackSession(sid, _))
      // An unbound session becomes active only if sessionsById already holds it; bound sessions do
      // not set activeSessionId here.
      if Option(sessionBindings.get(sid)).isEmpty && sessionsById.containsKey(sid) then
        activeSessionId.set(sid)
    // An empty result means no session, and callers then write output without withSessionId.
    sid

  def handleLocalCommand(
    name: String,
    args: String,
    sessionIdOpt: Option[String],
    generateTitle: Boolean = false,
  ): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Focusing runs before any routing, so skill and unknown names also update the active session.
    val focused = focusCommandSession(sessionIdOpt)
    // Only matching uses the normalized name; newSessionAt still gets the raw name.
    val normalized = name.trim.toLowerCase
    // Scopes output to the focused session only when there is one; it behaves the same as stamp.
    def inFocused(body: => Unit): Unit =
      if focused.nonEmpty then writer.withSessionId(focused)(body) else body
    if !BridgeFixedCommands.isFixed(normalized) then
      // Skill / unknown route: the skill path awaits async catalog/channel work.
      return handleSkillSlashOrUnknown(normalized, args, focused, generateTitle)
    normalized match
      // --- workspace-reading reports ---
      case "agents"  => onCommands(inFocused(writer.commandResult("agents", renderAgents())))
      // titleAsync already returns a Future, so this case maps on it instead of using onCommands,
      // and a missing title shows as "(untitled)".
      case "usage"   => sessionManager().titleAsync.map(t => inFocused(writer.commandResult("usage", renderUsage(t.getOrElse("(untitled)")))))
      case "sandbox" => onCommands(inFocused(writer.commandResult("sandbox", renderSandbox(args))))
      // --- session helpers ---
      case "new" | "clear" | "reset" =>
        // Blank arguments give no title: "/new   " gives None, while "/new Refactor" gives
        // Some("Refactor").
        val title = Option(args.trim).filter(_.nonEmpty)
        // The new session goes into the current manager's project hash, and the alias typed (new,
        // clear or reset) is passed on as given.
        newSessionAt(sessionManager().projectHashValue, title, name)
      case "resume"         => handleResumeCommandAsync(args)
      case "sessions"       => listSessionsForCommandAsync(args).map(infos =>
          inFocused { writer.sessionsList(infos); writer.commandResult("sessions", renderSessionsFrom(infos)) })
      case "delete-session" => handleDeleteSessionAsync(args)
      // --- IO / VCS ---
      case "copy"    => onCommands(inFocused(writer.commandResult("copy", copyLastAssistant())))
      case "restore" => handleRestoreAsync(args, focused)
      // --- config / UI emits ---
      case "skills"  => handleSkillsListCommand(args, focused)
      case "ctx" | "context" => onCommands(inFocused(writer.commandResult("context", renderContext())))
      case "mode"            => handleModeSlash(args, focused)
      // Both spellings switch back to agent mode, and the result is labelled "exit-plan".
      case "exit-plan" | "exit_plan" => setMode(focused, "agent", "exit-plan")
      case "rule"            => handleRuleSlashAsync(args, focused)
      case "debug" =>
        onCommands(inFocused {
          // Any argument other than "off", ignoring case, enables debug: "/debug" and "/debug no"
          // enable it, "/debug OFF" disables it.
          debugEnabled.set(!args.trim.equalsIgnoreCase("off"))
          writer.commandResult("debug", if debugEnabled.get then "Debug enabled." else "Debug disabled.")
        })
      case "model" =>
        onCommands(inFocused(handleModelCommand(args)))
      case "nodes" => onCommands(inFocused(writer.commandResult("nodes", renderNodes())))
      case "tasks" => handleTasksCommandAsync(args, focused)
      case "title"         => handleTitleCommandAsync(args)
      case "confirmgoal" | "confirm-goal" => handleConfirmGoalSlash(args, focused)
      case "history"       => onCommands(inFocused(writer.commandResult("history", renderHistory())))
      // Reached only if isFixed accepts a name not handled above.
      case other =>
        // Future.successful evaluates its argument at once, so this error is written on the
        // calling thread and not on bridge-commands.
        Future.successful(inFocused(writer.commandResult(other, s"Unhandled fixed command: /$other", "error")))

  // Slash command routing
  def handleSkillsListCommand(args: String, sessionId: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Only an exact "--verbose" or "-v", ignoring case, selects the verbose listing.
    val verbose = args.trim.equalsIgnoreCase("--verbose") || args.trim.equalsIgnoreCase("-v")
    // Root is this session's workspace (fall back to the current session manager's workspace).
    val root = if sessionId.nonEmpty then sessionsFor(sessionId).workspacePath else sessionManager().workspacePath
    // The disabled set is fetched first and then passed with the catalog and workspace root to
    // listAllL0.
    SkillSlash.disabled(system)
      .flatMap(SkillSlash.listAllL0(SkillSlash.catalog(using system), root, _))
      .map: skills =>
        // The available-commands payload is written outside withSessionId; only the text result is
        // scoped to the session.
        writer.commandsAvailable(SkillSlash.commandsAvailablePayload(skills))
        writer.withSessionId(sessionId):
          writer.commandResult("skills", SkillSlash.formatList(skills, verbose))
      .recover:
        case e =>
          // On any failure an empty command list is published along with the error, so the
          // client's list is cleared.
          writer.commandsAvailable(Nil)
          writer.withSessionId(sessionId):
            writer.commandResult("skills", s"Failed to list skills from AgentCatalog: ${Option(e.getMessage).getOrElse(e.toString)}", "error")

  def handleTasksCommandAsync(args: String, sessionId: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // The 10-second timeout covers both MetaShard asks below.
    given Timeout = Timeout(10.seconds)
    given Scheduler = system.scheduler
    val sid = sessionId.trim
    val meta = MetaShard.ref(system)
    val projectIdF: Future[Option[String]] =
      // The project id is looked up only when there is a session id and RuntimeDb reports ready;
      // otherwise it is None.
      if sid.isEmpty then Future.successful(None)
      else if !RuntimeDb.ready(system) then Future.successful(None)
      else
        given RuntimeDispatchers = AgentRuntimeDispatchers(system)
        RuntimeDb
          .tables(system)
          .read(_.sessions.byId(sid))
          .map(_.flatMap(_.projectId.filter(_.nonEmpty)))
    // Because it is a val built before the for, this ask starts at once, in parallel with the
    // project lookup.
    val loopsF: Future[Vector[ScheduledJobItem]] =
      if sid.isEmpty then Future.successful(Vector.empty)
      else
        meta
          .ask[Either[String, Vector[ScheduledJobItem]]](reply =>
            MetaEntity.Cmd.ListScheduledJobs(Some("session_loop"), Some(sid), None, None, reply)
          )
          .map(_.getOrElse(Vector.empty))
    for
      projectId <- projectIdF
      loops <- loopsF
      // This query has to wait for projectId; with None, the platform jobs are listed with no
      // project filter.
      platform <- meta
        .ask[Either[String, Vector[ScheduledJobItem]]](reply =>
          MetaEntity.Cmd.ListScheduledJobs(Some("platform"), None, projectId, None, reply)
        )
        .map(_.getOrElse(Vector.empty))
    yield
      // Running processes are read from the writer only when there is a session id.
      val procs = if sid.isEmpty then Nil else writer.runningProcs(sid)
      val sb = new StringBuilder
      if procs.nonEmpty then
        sb.append("Procs:\n")
        procs.foreach: (id, cmd) =>
          // Long commands are cut to 120 characters plus "…": a 150-character command shows its
          // first 120.
          sb.append(s"  [proc] running ${cmd.take(120)}${if cmd.length > 120 then "…" else ""} ($id)\n")
      if loops.nonEmpty then
        sb.append("Loops:\n")
        loops.foreach: j =>
          // The label uses the title, then the prompt text, then the job id.
          sb.append(s"  [loop] ${j.status} next=${j.nextFireAt} ${j.title.orElse(j.promptText).getOrElse(j.id)}\n")
      if platform.nonEmpty then
        sb.append("Automations:\n")
        platform.foreach: j =>
          sb.append(s"  [automation] ${j.status} next=${j.nextFireAt} ${j.title.orElse(j.promptText).getOrElse(j.id)}\n")
      val body =
        if procs.isEmpty && loops.isEmpty && platform.isEmpty then "(no procs, loops, or automations)"
        else sb.result().trim
      writer.withSessionId(sid)(writer.commandResult("tasks", body))

  def handleSkillSlashOrUnknown(
    name: String,
    args: String,
    sessionId: String,
    generateTitle: Boolean = false,
  ): Future[Unit] =
    given ExecutionContext = bridgeCommands
    val skillName = name.trim
    val sid = sessionId.trim
    // A blank name reaches here because isFixed rejected it, and it is reported as an unknown
    // command.
    if skillName.isEmpty then
      Future.successful(writer.withSessionId(sid)(writer.commandResult(name, s"Unknown command: /${name}", "error")))
    else if sid.isEmpty then
      // With no session this error is written without a session id, and the returned Future has
      // already succeeded.
      writer.commandResult(name, "No active session; open a session before running a skill", "error")
      Future.successful(())
    else
      val root = sessionsFor(sid).workspacePath
      // A fresh id for each invocation ties the later accepted, rejected and queued events to this
      // submission.
      val clientMessageId = java.util.UUID.randomUUID().toString
      val taskText = SkillSlashRun.task(skillName, args)
      SkillSlash.disabled(system).flatMap(SkillSlash.loadL1(SkillSlash.catalog(using system), root, skillName, _)).flatMap:
        case Left(err) =>
          // A Left from loadL1 is shown as an unknown command, with the loader's message in
          // parentheses.
          Future.successful(writer.withSessionId(sid)(writer.commandResult(name, s"Unknown command: /${name} ($err)", "error")))
        case Right(l1) =>
          val modeSync: Future[Unit] =
            // The plan skill asks the runtime to switch mode first, and currentMode changes only
            // if the route is accepted. A rejected route still runs the skill, but a failed route
            // fails modeSync and the skill never runs.
            if skillName.equalsIgnoreCase("plan") then
              channel.route(sid, Command.SetMode(sid, "plan")).map: routed =>
                if routed.status == "accepted" then currentMode.set("plan")
            else Future.unit
          modeSync.flatMap: _ =>
            // runSkillSlash only starts its asynchronous pipeline, so the returned Future
            // completes when the run is launched, not when it ends.
            runSkillSlash(sid, skillName, l1, args, taskText, clientMessageId, generateTitle)
            Future.unit

  def runSkillSlash(
    sessionId: String,
    skillName: String,
    l1: SkillL1,
    args: String,
    taskText: String,
    clientMessageId: String,
    generateTitle: Boolean = false,
  ): Unit =
    given ExecutionContext = bridgeCommands
    val turn = turnFor(sessionId)
    val mgr = sessionsFor(sessionId)
    // Text appended to history as the user message.
    val slashText = taskText
    // Title source derived from the skill and its args.
    val titleText = SkillSlashRun.titleSource(skillName, l1, args)
    // The current max sequence is read before the run is submitted and later given to streamRun as
    // the point to stream from.
    val pipeline = currentMaxSeq(sessionId).flatMap: fromSeq =>
      SkillSlashRunner
        .run(
          channel,
          sessionId,
          skillName,
          l1,
          taskText,
          clientMessageId,
          Some(currentModel.get),
          generateTitle,
        )
        .transform:
          // A failed submission becomes Left with its message, so the foreach below gets a value
          // and reports it as input rejected.
          case Success(o) => Success(Right(o).withLeft[String])
          case Failure(e) => Success(Left[String, SkillSlashRunner.Outcome](Option(e.getMessage).getOrElse(e.toString)))
        .map(routed => (fromSeq, routed))
    pipeline.foreach: (fromSeq, routed) =>
      routed match
        case Left(err) =>
          writer.withSessionId(sessionId)(writer.inputRejected(Some(clientMessageId), err))
        case Right(SkillSlashRunner.Outcome.Queued(_, _)) =>
          // A queued submission is reported with status "queued", and the follow-up projection is
          // refreshed.
          writer.withSessionId(sessionId)(writer.commandResult("SubmitUserMessage", "queued", "queued"))
          emitLatestFollowUpProjection(sessionId)
        // Started: the runtime stream delivers the run.
        case Right(SkillSlashRunner.Outcome.Started(runId, cid)) =>
          // tryBegin gives None while another turn holds this session, and the new input is then
          // rejected under the runtime's cid.
          turn.tryBegin() match
            case None =>
              writer.withSessionId(sessionId)(writer.inputRejected(Some(cid), "A turn is already running"))
            case Some(BegunTurn(abort, generation)) =>
              // Output first uses the cid as turn id; in the streaming branch it switches to the
              // runId once the start events are out.
              writer.withTurnId(cid)
              mgr.appendMessage(CliMessage("user", slashText))
              if generateTitle then maybeAutoTitle(sessionId, titleText, None)
              val future =
                // If the abort has already completed, the start events are still sent so the
                // client sees a turn, but nothing is streamed and the result is marked cancelled.
                if abort.isCompleted then
                  writer.withSessionId(sessionId):
                    writer.inputAccepted(Some(cid), cid)
                    writer.turnStarted(cid, Some(cid), slashText)
                    writer.thinkingStarted(1, config.maxTurns)
                  Future.successful(StreamResult(false, None, cancelled = true))
                else
                  turn.setTurnRunId(Some(runId))
                  writer.withSessionId(sessionId):
                    writer.inputAccepted(Some(cid), cid)
                    writer.turnStarted(cid, Some(cid), slashText)
                    // Activating the skill is shown as a skill_view tool call that starts and
                    // finishes at once.
                    writer.toolStarted("skill_view", Map("name" -> skillName))
                    writer.toolFinished("skill_view", true, Map("summary" -> s"activated · $skillName"))
                    writer.thinkingStarted(1, config.maxTurns)
                    writer.withTurnId(runId)
                    // Acceptance is sent a second time, now under the runId as turn id.
                    writer.inputAccepted(Some(cid), runId)
                  stream().streamRun(sessionId, runId, fromSeq, abort.future)
              future.onComplete:
                case Success(result) =>
                  // The generation check means a completion from an older turn never settles a
                  // newer one that has begun since.
                  if turn.generationMatches(generation) then
                    turn.settle(
                      result.cancelled || abort.isCompleted,
                      result.success,
                      result.runCancelledReason,
                    )
                    // Pending follow-up attaches are flushed only after a successful stream that
                    // still owns the turn.
                    flushPendingFollowUpAttach(sessionId)
                case Failure(error) =>
                  if turn.generationMatches(generation) then
                    writer.withSessionId(sessionId)(writer.error(error.getMessage))
                    // A failed stream settles as unsuccessful, and as cancelled only if the abort
                    // had completed.
                    turn.settle(abort.isCompleted, false)

  def raceStreamWithGrace(
    streamF: Future[StreamResult],
    streamStop: Promise[Unit],
    skillResult: Either[String, String],
    abort: Future[Unit],
  )(using ExecutionContext): Future[StreamResult] =
    // After 15 seconds the fallback stops the stream through streamStop and reports the skill's
    // own result: Right("done") gives StreamResult(true, Some("done")).
    val fallback = delayed(15.seconds).map: _ =>
      streamStop.success(())
      StreamResult(skillResult.isRight, skillResult.toOption)
    val abortResult = abort.map(_ => StreamResult(false, None, cancelled = true))
    // The stream, the 15-second fallback or the abort, whichever completes first, decides the
    // result; the rest keep running but are ignored.
    Future.firstCompletedOf(List(streamF, fallback, abortResult))

  // Mode
  def setMode(sessionId: String, mode: String, commandName: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // The mode changes here only once the route accepts it, as for the plan skill.
    // A null or blank session id falls back to the current session manager's id.
    val sid = Option(sessionId).map(_.trim).filter(_.nonEmpty).getOrElse(sessionManager().sessionId)
    // transform always ends in Success(()), so a failed route becomes an error result instead of a
    // failed Future.
    channel.route(sid, Command.SetMode(sid, mode)).transform: routed =>
      routed match
        case scala.util.Success(result) if result.status == "accepted" =>
          currentMode.set(mode)
          writer.withSessionId(sid)(writer.commandResult(commandName, s"Mode -> $mode"))
        case scala.util.Success(result) =>
          writer.withSessionId(sid)(writer.commandResult(commandName, s"Mode change rejected: ${result.detail}", "error"))
        case scala.util.Failure(error) =>
          writer.withSessionId(sid)(writer.commandResult(commandName, s"Mode change failed: ${error.getMessage}", "error"))
      scala.util.Success(())

  def handleModeSlash(args: String, focused: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Only the first word counts, lower-cased: "/mode Plan now" selects "plan".
    args.trim.toLowerCase.split("\\s+").headOption.getOrElse("") match
      // With no argument the current mode and the usage line are shown.
      case ""     => Future.successful(stamp(focused)(writer.commandResult("mode", s"Current mode: ${currentMode.get}. Usage: /mode <agent|plan|ask|yolo>")))
      case mode @ ("ask" | "plan" | "yolo" | "agent") => setMode(focused, mode, "mode")
      case other  => Future.successful(stamp(focused)(writer.commandResult("mode", s"Unknown mode: $other. Usage: /mode <agent|plan|ask|yolo>", "error")))

  // Restore
  def handleRestoreAsync(args: String, focused: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // WorkspaceRestore.parseArgs supplies the checkpoint id and whether the changes are applied.
    val (id, applyChanges) = WorkspaceRestore.parseArgs(args)
    // The focused session's binding gives the hash; an absent or empty binding falls back to the
    // current manager's project hash.
    val hash = Option(sessionBindings.get(focused)).filter(_.nonEmpty)
      .getOrElse(sessionManager().projectHashValue)
    WorkspaceRestore.run(system, hash, id, applyChanges).map: outcome =>
      val text = WorkspaceRestore.format(outcome)
      // Applied and Preview report success, and every other outcome reports error.
      val status = outcome match
        case _: WorkspaceRestore.Outcome.Applied => "success"
        case _: WorkspaceRestore.Outcome.Preview => "success"
        case WorkspaceRestore.Outcome.UsageNeeded => "error"
        case WorkspaceRestore.Outcome.Off => "error"
        case _: WorkspaceRestore.Outcome.UnknownId => "error"
        case _: WorkspaceRestore.Outcome.Refused => "error"
      stamp(focused)(writer.commandResult("restore", text, status))
    .recover:
      case e =>
        stamp(focused)(writer.commandResult("restore", s"Restore failed: ${Option(e.getMessage).getOrElse(e.toString)}", "error"))

  def renderHistory(): String =
    // Only the last 20 messages are shown, each with its newlines flattened and cut to 120
    // characters.
    val preview = sessionManager().currentHistory.takeRight(20).map: msg =>
      s"${msg.role}: ${msg.content.replace('\n', ' ').take(120)}"
    .mkString("\n")
    if preview.nonEmpty then preview else "No messages in current session."

  def renderSessionsFrom(sessions: List[ai.fenvatra.agent.bridge.session.Info]): String =
    if sessions.isEmpty then "No sessions found."
    else
      ("Recent Sessions" :: sessions.map { info =>
        val title = info.title.orElse(info.summary).getOrElse("")
        // Only the first 16 characters of the timestamp's toString are kept.
        val modified = info.lastModified.toString.take(16)
        // The id is left-aligned in 8 columns and the message count right-aligned in 4, so 12
        // shows as "  12".
        f"${info.id.take(8)}%-8s  $modified%-16s  ${info.messageCount}%4d  $title"
      }).mkString("\n")

  def renderUsage(title: String = "(untitled)"): String =
    val history = sessionManager().currentHistory
    val userMsgs = history.count(_.role == "user")
    val assistantMsgs = history.count(_.role == "assistant")
    val totalChars = history.map(_.content.length).sum
    // The token figure is a per-message estimate summed, which is why it is shown with "~".
    val estimatedTokens = history.map(m => Tokens.estimate(m.content)).sum
    s"""Session: ${sessionManager().sessionId.take(8)}...
       |Title:   $title
       |Model:   ${currentModel.get}
       |Turns:   $userMsgs user / $assistantMsgs assistant
       |Context: ~$estimatedTokens tokens ($totalChars chars)""".stripMargin

  def renderSandbox(args: String): String =
    import ai.fenvatra.agent.sandbox.NetworkConfig
    val trimmed = args.trim
    // Matching uses the lower-cased text, while domains and paths are taken from the trimmed input
    // with its case kept.
    trimmed.toLowerCase match
      // Status and trust use the process working directory, not the session workspace.
      case "status" | "" => Sandbox.renderStatus(java.nio.file.Paths.get(System.getProperty("user.dir")))
      case "network on" | "network allow" =>
        NetworkConfig.enable()
        s"Sandbox network enabled: ${NetworkConfig.status}"
      case s if s.startsWith("network allow ") || s.startsWith("network on ") =>
        // drop(2) removes "network" and the verb: "network allow a.com b.org" gives List("a.com",
        // "b.org").
        val domains = trimmed.split("\\s+").drop(2).toList
        NetworkConfig.enable(domains)
        s"Sandbox network enabled: ${NetworkConfig.status}"
      case "network off" | "network deny" =>
        NetworkConfig.disable()
        s"Sandbox network config disabled. Effective network: ${NetworkConfig.status}"
      case "network status" =>
        val cfg = NetworkConfig.status
        s"Sandbox network: $cfg"
      case s if s.startsWith("allow ") => Sandbox.renderAllow(trimmed.stripPrefix("allow ").trim)
      case "allows"       => Sandbox.renderAllows()
      case s if s.startsWith("trust ") => Sandbox.renderTrust(trimmed.stripPrefix("trust ").trim, java.nio.file.Paths.get(System.getProperty("user.dir")))
      case other =>
        s"Unknown sandbox command: $other\nUsage: /sandbox status\n       /sandbox allow <path> | /sandbox allows | /sandbox trust <dir>\n       /sandbox network on|off|status|allow <domain...>"

  def renderContext(): String =
    contextSummary(sessionManager().restoreContextState, currentMode.get)

  def copyLastAssistant(): String =
    // The last assistant message in the current history is the one copied.
    sessionManager().currentHistory.filter(_.role == "assistant").lastOption match
      case None => "No assistant response to copy."
      case Some(msg) =>
        if copyToSystemClipboard(msg.content) then
          // The preview is the first 40 characters with "..." always appended, even for shorter
          // text.
          s"Copied to clipboard: ${msg.content.replace('\n', ' ').take(40)}..."
        else "Clipboard not available in this environment."

  def copyToSystemClipboard(text: String): Boolean =
    // The tools are tried in order, and exists stops at the first one that exits 0.
    val candidates = List(
      List("pbcopy"),
      List("xclip", "-selection", "clipboard"),
      List("xsel", "--clipboard", "--input"),
    )
    candidates.exists: cmd =>
      try
        val p = new ProcessBuilder(cmd*).start()
        p.getOutputStream.write(text.getBytes("UTF-8"))
        p.getOutputStream.close()
        // A tool that has not exited within 2 seconds is killed and counts as a failure, so the
        // next one is tried.
        if p.waitFor(2, TimeUnit.SECONDS) then p.exitValue() == 0
        else
          p.destroyForcibly()
          false
      catch
        // An IOException, such as a missing binary, moves on to the next tool; other exceptions
        // are not caught.
        case _: IOException => false

  def renderAgents(): String =
    clusterManager match
      case None => "Local mode — not connected to cluster."
      case Some(cm) =>
        // Only nodes whose roles include "quant" are listed as agents.
        val agents = cm.nodes.filter(_.roles.contains("quant"))
        if agents.isEmpty then "No active agents found in cluster."
        else
          ("Active Agents" :: agents.map { a =>
            f"${a.address}%-25s status=${a.status}%-10s slots=${a.agentSlots}"
          }).mkString("\n")

  def renderNodes(): String =
    clusterManager match
      case None => "Local mode — not connected to cluster."
      case Some(cm) =>
        val nodes = cm.nodes
        if nodes.isEmpty then "No cluster nodes found."
        else
          val clusterLines = nodes.map: n =>
            // Usage is rounded to whole percent: 37.6 shows as "38%".
            val cpu = f"${n.cpuUsage}%.0f%%"
            val mem = f"${n.memoryUsage}%.0f%%"
            s"${n.address} roles=${n.roles.mkString(",")} cpu=$cpu mem=$mem agents=${n.activeAgents}/${n.agentSlots} status=${n.status}"
          (clusterLines :+ s"Total: ${nodes.size} nodes, ${nodes.map(_.activeAgents).sum} active agents").mkString("\n")

  def handleModelCommand(args: String): Unit =
    val modelArg = args.trim
    if modelArg.isEmpty then
      // The current model is lower-cased and trimmed before it is compared with each entry's keys.
      val current = currentModel.get.toLowerCase.trim
      val currentDisplay = LLMModelLookup.displayName(current)
      val models = LLMModelLookup.listEntries().map: e =>
        // "*" marks the entry whose keys contain the current model.
        val marker = if e.allKeys.contains(current) then "*" else " "
        val aliases = if e.menuAliases.nonEmpty then s" (${e.menuAliases.mkString(", ")})" else ""
        val thinking = if e.supportsThinking then "1" else "0"
        val efforts = e.supportedEfforts.mkString(",")
        val defEffort = e.defaultEffort.getOrElse("")
        s"$marker ${e.display}$aliases | thinking=$thinking efforts=$efforts default=$defEffort"
      .mkString("\n")
      writer.commandResult("model", s"Current model: $currentDisplay\n\n$models\n\nUsage: /model <name|alias>")
    else
      // A known name is stored as typed in the shared atomic and the session manager, and
      // modelChanged is emitted; an unknown name changes nothing.
      if LLMModelLookup.isKnown(modelArg) then
        currentModel.set(modelArg)
        sessionManager().setModel(modelArg)
        val modelDisplay = LLMModelLookup.displayName(modelArg)
        writer.modelChanged(modelArg, modelDisplay)
        writer.commandResult("model", s"Model → $modelDisplay")
      else writer.commandResult("model", s"Unknown model: $modelArg\nUse /model to list available models.", "error")

  /**
   * Session-scoped output only when a session is focused; used by the handlers that run outside
   * handleLocalCommand's inFocused.
   */
  private def stamp(focused: String)(body: => Unit): Unit =
    if focused.nonEmpty then writer.withSessionId(focused)(body) else body
