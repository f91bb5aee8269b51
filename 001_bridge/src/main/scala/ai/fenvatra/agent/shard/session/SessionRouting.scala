package ai.fenvatra.agent.shard.session

import ai.fenvatra.agent.bridge.approval.Whitelist
import ai.fenvatra.agent.bridge.skills.SkillSlashRun
import ai.fenvatra.agent.channel.AgentAttachProtocol.{Command, PlanBuildPayload, SubmitImage}
import ai.fenvatra.agent.channel.{ChannelMessage, ClientCommand, MessageType, RouteResult, RunMode, RunSampling}
import ai.fenvatra.agent.newId
import ai.fenvatra.agent.runtime.db.{Tenancy, defaultProjectRoot}
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.runtime.engine.{ChatCompletions, ChatMessage, FastEngine, ModelRoute, RunEvents, RunHandle, RunLoop, RunRequest, RunSink, RunTools, ToolCall}
import ai.fenvatra.agent.shard.meta.{AgentListItem, MetaEntity, MetaShard, ProviderApi, SettingsDefaults}
import ai.fenvatra.agent.shard.checkpoint.{CheckpointEntity, CheckpointShard}
import ai.fenvatra.agent.shard.proc.{ProcessSupervisor, WorkspaceExecutorEntity, WorkspaceExecutorShard}
import ai.fenvatra.agent.shard.{RuntimeDb, SlotRegistry, WorkspaceTools}
import io.circe.syntax.*
import io.circe.{Json, parser}
import org.apache.pekko.actor.typed.scaladsl.ActorContext
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.util.Timeout

import java.nio.file.{Files, Paths}
import java.time.Instant
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

import SessionEntity.{Cmd, FollowUp, LiveRun, State}

/**
 * The session's side of the commands routed to it: starting a run (or queueing the message
 * behind the live one), steering and cancelling it, answering its approvals and questions,
 * editing the follow-up queue, the mode and model, and the session's processes. Runs inside the
 * entity: `state` is only touched on the entity's thread; futures report back through messages.
 */
private[session] trait SessionRouting:
  def ctx: ActorContext[Cmd]
  var state: State
  def append(event: Json, runId: Option[String], agentId: Option[String]): Future[Long]
  def ec: ExecutionContext

  private given ExecutionContext = ec
  private given Timeout = Timeout(30.seconds)
  private given org.apache.pekko.actor.typed.Scheduler = ctx.system.scheduler
  def tables: RuntimeDb.Tables = RuntimeDb.tables(ctx.system, AgentRuntimeDispatchers(ctx.system))
  private def meta = MetaShard.ref(ctx.system, state.tenant.tenantId, Tenancy.DefaultAppId)
  private def ok(detail: String, targetId: String = "") = Future.successful(RouteResult("accepted", detail, targetId))
  private def no(detail: String) = Future.successful(RouteResult("rejected", detail, ""))

  /** How many model calls one run may make. */
  private val MaxTurns = 50

  /** The seq after which each recent run appends its events (see [[SessionEntity.Cmd.RunFrom]]). */
  val runStarts = scala.collection.mutable.LinkedHashMap.empty[String, Long]

  def route(cmd: ClientCommand): Future[RouteResult] =
    cmd match
      case s: Command.SubmitUserMessage =>
        s.mode.flatMap(SessionEntity.parseMode).foreach(m => state = state.copy(mode = m))
        val text = s.instruction.fold(s.text)(i => SkillSlashRun.postSubmitPrompt(i.skillName, if i.taskText.nonEmpty then i.taskText else s.text))
        val model = RunSampling.explicitModel(s.useModel)
        val clientMessageId = Option(s.clientMessageId).filter(_.nonEmpty)
        s.planBuild match
          case None => submit(text, clientMessageId, s.agentId, model, s.instruction.map(_.envelope), s.images)
          case Some(build) =>
            // The run's task is the plan's body.
            tables.read(_.channel.planBody(state.sessionId, build.planId)).flatMap {
              case Some(body) => onEntity(submit(body, clientMessageId, s.agentId, model, None, s.images, Some(build)))
              case None       => no(s"no plan ${build.planId} in this session")
            }
      case Command.SteerMsg(_, text, _, _) =>
        state.live.flatMap(l => l.handle.map(h => (l, h))) match
          case Some((live, handle)) => handle.steer(text); ok("steered", live.runId)
          case None                 => no("no live run to steer")
      case m: Command.InterruptWithMessage =>
        // The message goes first in the queue, and the live run is cancelled so that it runs next.
        state.live match
          case Some(live) =>
            val item = FollowUp(newId, m.text, Option(m.clientMessageId).filter(_.nonEmpty), None)
            state = state.copy(followUps = item +: state.followUps)
            changed()
            cancel(live, "interrupted")
            ok(s"interrupting run ${live.runId}", item.id)
          case None => submit(m.text, Option(m.clientMessageId).filter(_.nonEmpty), None, None, None, announce = true)
      case Command.CancelRun(_, runId, reason) =>
        state.live.filter(l => runId.isEmpty || l.runId == runId) match
          case Some(live) => cancel(live, reason); ok(s"cancelling ${live.runId}", live.runId)
          case None       => no(s"no live run $runId")
      case Command.FailRun(_, runId, error) =>
        state.live.filter(_.runId == runId) match
          case Some(live) => cancel(live, error, failed = true); ok(s"stopping $runId", runId)
          case None       => no(s"no live run $runId")
      case Command.CancelSession(_, reason) =>
        state = state.copy(followUps = Vector.empty)
        changed()
        state.live.foreach(cancel(_, reason))
        ok("session cancelled", state.live.fold("")(_.runId))
      case Command.CancelAssociated(_, reason) =>
        state.live.foreach(cancel(_, reason))
        ok("cancelled", state.live.fold("")(_.runId))
      case Command.PauseRun(_, runId)  => pauseRun(runId, paused = true)
      case Command.ResumeRun(_, runId) => pauseRun(runId, paused = false)
      case Command.RerunRun(_, runId) =>
        // A run again with the message that started it.
        tables.read(_.channel.userText(state.sessionId, runId)).flatMap {
          case Some(text) => onEntity(submit(text, None, None, None, None, announce = true))
          case None       => no(s"no run $runId in this session")
        }
      case Command.DecideApproval(_, _, approvalId, approved, _) =>
        withHandle(h => h.decideApproval(approvalId, approved), s"no pending approval $approvalId")
      case Command.AnswerQuestion(_, _, questionId, selected, custom) =>
        withHandle(h => h.answerQuestion(questionId, selected, custom), s"no pending question $questionId")
      case Command.AnswerQuestionBatch(_, rpcId, _, _) => no(s"no pending question batch $rpcId")
      case Command.SetMode(_, mode) =>
        SessionEntity.parseMode(mode) match
          case Some(m) =>
            state = state.copy(mode = m)
            tables.write(_.sessions.setRunSetting(state.sessionId, "run_mode", m.toString.toLowerCase, Instant.now())).map(_ =>
              RouteResult("accepted", s"mode ${m.toString.toLowerCase}", ""))
          case None => no(s"unknown mode: $mode")
      case Command.SetModelSettings(_, platform, model, effort, thinking) =>
        state = state.copy(model = Some(model).filter(_.nonEmpty))
        val json = Json.obj("platform" -> platform.asJson, "model" -> model.asJson, "effort" -> effort.asJson, "thinking" -> thinking.asJson)
        tables.write(_.sessions.setRunSetting(state.sessionId, "model_settings_json", json.noSpaces, Instant.now())).map(_ =>
          RouteResult("accepted", s"model $model", ""))
      case Command.FollowUpRemove(_, itemId) =>
        editQueue(_.exists(_.id == itemId), s"no follow-up $itemId")(_.filterNot(_.id == itemId))
      case Command.FollowUpUpdate(_, itemId, text) =>
        editQueue(_.exists(_.id == itemId), s"no follow-up $itemId")(_.map(f => if f.id == itemId then f.copy(text = text) else f))
      case Command.FollowUpReorder(_, from, to) =>
        editQueue(q => q.indices.contains(from) && q.indices.contains(to), s"no follow-up at $from or $to") { q =>
          val item = q(from)
          q.patch(from, Nil, 1).patch(to, Seq(item), 0)
        }
      case Command.FollowUpPause(_, paused) =>
        state = state.copy(followUpsPaused = paused)
        changed()
        if !paused && state.live.isEmpty then drainFollowUp()
        ok(if paused then "follow-ups paused" else "follow-ups resumed")
      case Command.TriggerAgent(_, agentId, triggerKey) =>
        meta.ask[Either[String, AgentListItem]](MetaEntity.Cmd.GetAgent(agentId, _)).flatMap {
          case Left(err) => no(err)
          case Right(agent) if agent.status != "active" => no(s"agent $agentId is ${agent.status}")
          case Right(agent) => onEntity(submit(agent.taskBrief.getOrElse(triggerKey), None, Some(agentId), agent.model, None, announce = true))
        }
      case Command.PauseAgent(_, agentId)  => agentStatus(agentId, "paused")
      case Command.ResumeAgent(_, agentId) => agentStatus(agentId, "active")
      case Command.KillProc(_, procId, _) =>
        WorkspaceExecutorShard.ref(ctx.system, WorkspaceTools.slotId(state.tenant))
          .ask[Either[String, ProcessSupervisor.ProcSummary]](WorkspaceExecutorEntity.Cmd.Kill(procId, _))
          .map(_.fold(RouteResult("rejected", _, ""), p => RouteResult("accepted", s"${p.procId} ${p.status}", p.procId)))
      case Command.FetchAgentTimeline(_, agentId) =>
        tables.read(_.runs.bySession(state.sessionId)).map { runs =>
          val mine = runs.filter(_.agentId.contains(agentId))
          RouteResult("fetched", Json.obj("sessionId" -> state.sessionId.asJson, "agentId" -> agentId.asJson,
            "runs" -> Json.fromValues(mine.map(r => Json.obj("runId" -> r.id.asJson, "status" -> r.status.asJson,
            "parentRunId" -> r.parentRunId.asJson, "runMode" -> r.runMode.asJson)))).noSpaces, agentId)
        }
      case other => no(s"${other.getClass.getSimpleName} is not a session command")

  /**
   * Runs `start` on the entity's thread: a routed command whose answer needed a lookup first
   * (e.g. the agent of a trigger) comes back here to touch the state.
   */
  private def onEntity(start: => Future[RouteResult]): Future[RouteResult] =
    val promise = scala.concurrent.Promise[RouteResult]()
    ctx.self ! Cmd.OnEntity(() => promise.completeWith(start))
    promise.future

  /** Holds the live run before its next model call, or lets it go on; the run's row says which. */
  private def pauseRun(runId: String, paused: Boolean): Future[RouteResult] =
    state.live.filter(l => runId.isEmpty || l.runId == runId).flatMap(l => l.handle.map(h => (l, h))) match
      case Some((live, handle)) =>
        if paused then handle.pause() else handle.resume()
        val status = if paused then "paused" else "running"
        tables.write(_.runs.setStatus(live.runId, status, Instant.now())).map(_ => RouteResult("accepted", status, live.runId))
      case None => no(s"no live run $runId")

  private def agentStatus(agentId: String, status: String): Future[RouteResult] =
    meta.ask[Either[String, AgentListItem]](MetaEntity.Cmd.SetAgentStatus(agentId, status, _))
      .map(_.fold(RouteResult("rejected", _, ""), a => RouteResult("accepted", s"${a.name} $status", a.id)))

  private def withHandle(f: RunHandle => Boolean, missing: String): Future[RouteResult] =
    state.live.flatMap(l => l.handle.map(h => (l, h))) match
      case Some((live, handle)) if f(handle) => ok("answered", live.runId)
      case _                                 => no(missing)

  private def editQueue(valid: Vector[FollowUp] => Boolean, missing: String)(edit: Vector[FollowUp] => Vector[FollowUp]): Future[RouteResult] =
    if !valid(state.followUps) then no(missing)
    else
      state = state.copy(followUps = edit(state.followUps))
      changed()
      ok(s"${state.followUps.size} follow-ups")

  private def changed(): Unit = FollowUpHub.changed(FollowUpSurface.from(state))

  /** Stops the live run: cancelled, or failed with `reason` when `failed`. */
  private def cancel(live: LiveRun, reason: String, failed: Boolean = false): Unit =
    state = state.copy(live = Some(live.copy(cancelled = Some(reason))))
    live.handle.foreach(h => if failed then h.fail(reason) else h.cancel(reason))

  /**
   * Starts a run of `text` with its images (the body of the plan `planBuild` builds, if any), or
   * queues it when a run is live. A run that no chat submit streams (`announce`) is told to the
   * bridge as begun, so that it streams it to the client.
   */
  private def submit(text: String, clientMessageId: Option[String], agentId: Option[String], model: Option[String],
      envelope: Option[String], images: List[SubmitImage] = Nil, planBuild: Option[PlanBuildPayload] = None,
      announce: Boolean = false): Future[RouteResult] =
    state.live match
      case Some(live) =>
        val item = FollowUp(newId, text, clientMessageId, agentId, planBuild, images)
        state = state.copy(followUps = state.followUps :+ item)
        changed()
        Future.successful(RouteResult("queued", s"queued behind run ${live.runId}", item.id))
      case None =>
        val runId = newId
        startRun(runId, text, clientMessageId, agentId, model, envelope, planBuild = planBuild, images = images)
        if announce then FastEngine.turnBegin(state.sessionId, runId)
        ok("run started", runId)

  /** Starts a run of `text` unless a run is live (see [[SessionEntity.Cmd.StartRun]]). */
  def startNow(text: String, agentId: Option[String], goalId: Option[String], stepId: Option[String],
      triggerKey: Option[String], parentRunId: Option[String] = None): RouteResult =
    state.live match
      case Some(live) => RouteResult("busy", s"run ${live.runId} is live", live.runId)
      case None =>
        val runId = newId
        startRun(runId, text, None, agentId, None, None, goalId, stepId, triggerKey, parentRunId)
        RouteResult("accepted", "run started", runId)

  /** Starts the first queued follow-up when no run is live and the queue is not paused. */
  def drainFollowUp(): Unit =
    if state.live.isEmpty && !state.followUpsPaused then
      state.followUps.headOption.foreach { next =>
        state = state.copy(followUps = state.followUps.tail)
        val runId = newId
        startRun(runId, next.text, next.clientMessageId, next.agentId, None, None, planBuild = next.planBuild, images = next.images)
        changed()
        FollowUpHub.drained(FollowUpLanded(state.sessionId, runId, next.text, next.clientMessageId))
      }

  private def startRun(runId: String, text: String, clientMessageId: Option[String], agentId: Option[String],
      model: Option[String], envelope: Option[String], goalId: Option[String] = None, stepId: Option[String] = None,
      triggerKey: Option[String] = None, parentRunId: Option[String] = None, planBuild: Option[PlanBuildPayload] = None,
      images: List[SubmitImage] = Nil): Unit =
    state = state.copy(live = Some(LiveRun(runId, None, None)))
    runStarts.update(runId, state.nextSeq - 1)
    if runStarts.size > 100 then runStarts.remove(runStarts.head._1)
    // A plan build writes: in a mode that may not, it runs in agent mode.
    val snapshot = if planBuild.nonEmpty && !RunTools.writes(state.mode) then state.copy(mode = RunMode.Agent) else state
    val started = for
      _ <- tables.write(_.runs.start(runId, snapshot.sessionId, agentId, parentRunId, snapshot.mode.toString.toLowerCase, triggerKey, goalId, stepId))
      request <- prepare(snapshot, runId, text, clientMessageId, agentId, model, envelope)
      _ <- checkpoint(snapshot, runId, "start")
    yield RunLoop.start(request.copy(goalId = goalId, stepId = stepId, planBuild = planBuild,
      userParts = images.toVector.map(i => ChatCompletions.imagePart(i.mediaType, i.data))), sink(runId, agentId, snapshot))(using AgentRuntimeDispatchers(ctx.system).bridge.commands)
    ctx.pipeToSelf(started)(Cmd.Prepared(runId, _))

  /**
   * Takes the workspace checkpoint anchored at the run's `phase` (`start` before its first tool
   * call, `end` once it has ended). A workspace without checkpoints (off, or not registered) is
   * no reason to stop the run, so every answer is accepted.
   */
  def checkpoint(s: State, runId: String, phase: String): Future[Unit] =
    CheckpointShard.ref(ctx.system, WorkspaceTools.slotId(s.tenant))
      .ask[CheckpointEntity.ReviewResult](CheckpointEntity.Cmd.Checkpoint(s.tenant.tenantId, s.sessionId, runId, phase, _))
      .map(_ => ()).recover { case _ => () }

  /** What a run needs: the provider and model, the transcript so far, the rules and the agent's brief, the workspace. */
  private def prepare(s: State, runId: String, text: String, clientMessageId: Option[String], agentId: Option[String],
      model: Option[String], envelope: Option[String]): Future[RunRequest] =
    val agent = agentId.fold(Future.successful(Option.empty[AgentListItem]))(id =>
      meta.ask[Either[String, AgentListItem]](MetaEntity.Cmd.GetAgent(id, _)).map(_.toOption))
    for
      found <- agent
      default <- SettingsDefaults.defaultModel(ctx.system)
      access <- meta.ask[Either[String, ProviderApi.Access]](MetaEntity.Cmd.ResolveModel(model.orElse(found.flatMap(_.model)).orElse(s.model), default, _))
        .flatMap(_.fold(e => Future.failed(new IllegalStateException(e)), Future.successful))
      rules <- meta.ask[Either[String, Vector[MetaEntity.RuleItem]]](MetaEntity.Cmd.ListRules(None, s.tenant.projectId, _))
      history <- tables.read(_.channel.messages(s.sessionId, 200, None)._1)
    yield
      val workspace = SlotRegistry.slotRoot(WorkspaceTools.slotId(s.tenant)).map(Paths.get(_))
        .getOrElse(Files.createDirectories(defaultProjectRoot))
      val whitelist = new Whitelist(Paths.get(System.getProperty("user.home")), workspace)
      val instructions = (Seq(s"You are a coding agent working in the folder $workspace.") ++
        rules.getOrElse(Vector.empty).filter(_.enabled).map(r => s"Rule: ${r.text}") ++
        found.flatMap(_.taskBrief).map(b => s"Your brief: $b") ++ envelope).mkString("\n")
      RunRequest(s.sessionId, runId, agentId, None, clientMessageId, text, history.flatMap(SessionRouting.chatMessage),
        instructions, s.mode, ModelRoute(access.baseUrl, access.credential, access.model.getOrElse("")), MaxTurns, workspace,
        // A path rule names absolute paths; a write's target is relative to the workspace.
        (tool, target) => whitelist.allows(tool, if tool == "shell" then target else workspace.resolve(target).normalize.toString),
        ctx.system, WorkspaceTools.slotId(s.tenant), tenantId = s.tenant.tenantId)

  /** Where a run writes: its events into this session's log, its messages into the transcript, its child agents into new sessions. */
  private def sink(runId: String, agentId: Option[String], s: State): RunSink = new RunSink:
    def emit(payload: Json): Future[Unit] =
      ctx.self.ask[SessionEntity.AppendReply](Cmd.Live(payload, Some(runId), agentId, _)).map(_ => ())

    def store(message: ChatMessage): Future[Unit] =
      tables.write(_.channel.appendMessage(s.sessionId, Some(runId), SessionRouting.channelMessage(message)))

    def callAgent(name: String, task: String): Future[Either[String, String]] =
      val agents = meta.ask[Either[String, Vector[AgentListItem]]](MetaEntity.Cmd.ListAgents(None, false, _))
      (for
        found <- agents.map(_.toOption.flatMap(_.find(_.name.equalsIgnoreCase(name))))
        created <- meta.ask[Either[String, MetaEntity.CreateSessionResult]](MetaEntity.Cmd.CreateSession(
          s.tenant.projectId.getOrElse(Tenancy.DefaultProjectId), Some(s"$name: ${task.take(60)}"), Some("subagent"), s.tenant.workspaceId, _))
          .flatMap(_.fold(e => Future.failed(new IllegalStateException(e)), Future.successful))
        child = SessionShard.ref(ctx.system, created.sessionId)
        _ <- child.ask[RouteResult](Cmd.Route(Command.SetMode(created.sessionId, s.mode.toString.toLowerCase), _))
        routed <- child.ask[RouteResult](Cmd.StartRun(task, found.map(_.id), None, None, None, _, Some(runId)))
        _ <- emit(RunEvents.subagentStarted(runId, created.sessionId, name))
        result <- child.ask[Either[String, String]](Cmd.AwaitRun(routed.targetId, _))(using Timeout(6.hours))
        _ <- emit(RunEvents.subagentFinished(created.sessionId, if result.isRight then "completed" else "failed",
          result.merge.take(2000)))
      yield result).recover { case e => Left(Option(e.getMessage).getOrElse(e.toString)) }

private[session] object SessionRouting:
  /** A stored message as the model sees it; `None` for rows the model does not need (e.g. reasoning). */
  def chatMessage(m: ChannelMessage): Option[ChatMessage] =
    m.role match
      case "user" => m.content.map(ChatMessage("user", _, parts = m.payloadJson.flatMap(parser.parse(_).toOption)
        .flatMap(_.hcursor.downField("parts").as[Vector[Json]].toOption).getOrElse(Vector.empty)))
      // A plan is written by a tool call, whose arguments carry it.
      case "assistant" if m.messageType != "reasoning" && m.messageType != MessageType.text(MessageType.Plan) =>
        val calls = m.payloadJson.flatMap(parser.parse(_).toOption).flatMap(_.hcursor.downField("tool_calls").as[Vector[Json]].toOption)
          .getOrElse(Vector.empty).flatMap { c =>
            val h = c.hcursor
            for id <- h.get[String]("id").toOption; name <- h.get[String]("name").toOption
            yield ToolCall(id, name, h.downField("arguments").focus.fold("{}")(_.noSpaces))
          }
        Some(ChatMessage("assistant", m.content.getOrElse(""), calls))
      case "tool" => Some(ChatMessage("tool", m.content.getOrElse(""), toolCallId = m.toolCallId, name = m.toolName))
      case _ => None

  /** A message of a run as the transcript stores it: tool calls in the payload, their arguments as objects, or its further parts. */
  def channelMessage(m: ChatMessage): ChannelMessage =
    val payload = Option.when(m.toolCalls.nonEmpty)(Json.obj("tool_calls" -> Json.fromValues(m.toolCalls.map(c =>
      Json.obj("id" -> c.id.asJson, "name" -> c.name.asJson,
        "arguments" -> parser.parse(c.arguments).toOption.filter(_.isObject).getOrElse(Json.obj("input" -> c.arguments.asJson)))))).noSpaces)
      .orElse(Option.when(m.parts.nonEmpty)(Json.obj("parts" -> Json.fromValues(m.parts)).noSpaces))
    ChannelMessage(newId, None, None, m.role, if m.role == "tool" then "tool_result" else "text", Some(m.content), payload,
      m.name, m.toolCallId, None)
