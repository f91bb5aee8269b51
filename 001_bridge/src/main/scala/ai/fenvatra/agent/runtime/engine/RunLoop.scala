package ai.fenvatra.agent.runtime.engine

import ai.fenvatra.agent.actor.SessionTitle
import ai.fenvatra.agent.bridge.approval.ApprovalMode
import ai.fenvatra.agent.bridge.goal.GoalWatch
import ai.fenvatra.agent.bridge.meta.notifyScheduledJobLive
import ai.fenvatra.agent.channel.AgentAttachProtocol.PlanBuildPayload
import ai.fenvatra.agent.channel.{ChannelMessage, MessageType, RunMode}
import ai.fenvatra.agent.goal.WorkflowSnapshot
import ai.fenvatra.agent.loop.{GoalMembers, GoalNotify}
import ai.fenvatra.agent.message.PlanBuild
import ai.fenvatra.agent.newId
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{GoalItem, MetaEntity, MetaShard, ScheduledJobItem, TeamItem, TeamMemberPlan}
import ai.fenvatra.agent.shard.{WriteLock, mtimeMs, readText, relativize, resolveInside, writeText}
import ai.fenvatra.agent.shard.proc.{ProcessSupervisor, WorkspaceExecutorEntity, WorkspaceExecutorShard}
import ai.fenvatra.agent.shard.proc.ProcessSupervisor.ProcSummary
import io.circe.{Json, JsonObject}
import org.apache.pekko.actor.typed.{ActorSystem, Scheduler}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.util.Timeout

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}
import java.util.concurrent.atomic.AtomicReference
import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*
import scala.util.Success
import scala.util.control.NonFatal

/** The reasoning loop of the built-in engine: it calls the model, runs the tools it asks for, and repeats. */
object RunLoop:
  /** Most characters of a shell tool's output. */
  val MaxShellOutput: Int = 8000

  /**
   * Starts a run on a thread of its own and returns its handle. The run emits `RunCreated` and
   * `TurnStarted`, stores the user message, then calls the model at most `maxTurns` times; it ends
   * with `RunCompleted`, `RunFailed`, `RunCancelled` or `RunExhausted`.
   */
  def start(request: RunRequest, sink: RunSink)(using ExecutionContext): RunHandle =
    val run = Run(request, sink)
    run.begin()
    RunHandle(run)

/** Control of a live run, created by `RunLoop.start`. */
final class RunHandle private[engine] (run: Run):
  /** Decides a pending approval; false when no such approval is pending. */
  def decideApproval(approvalId: String, approved: Boolean): Boolean = run.decideApproval(approvalId, approved)

  /**
   * Answers a pending question with one of its options or a text of the user's own; false when no
   * such question is pending or the answer names an option the question lacks.
   */
  def answerQuestion(questionId: String, selectedOptionId: Option[String], customText: Option[String]): Boolean =
    run.answerQuestion(questionId, selectedOptionId, customText)

  /** A user note added to the conversation before the next model call. */
  def steer(text: String): Unit = run.steer(text)

  /** Stops the run at once: a pending model call, approval, question or foreground shell is cut off; `RunCancelled`. */
  def cancel(reason: String): Unit = run.cancel(reason)

  /** Stops the run at once like [[cancel]], as failed with `error`; `RunFailed`. */
  def fail(error: String): Unit = run.fail(error)

  /** Holds the run before its next model call until [[resume]]. */
  def pause(): Unit = run.setPaused(true)

  /** Lets a paused run go on. */
  def resume(): Unit = run.setPaused(false)

  /** How the run ended. */
  val outcome: Future[RunOutcome] = run.outcome

/** One run: its conversation, its pending approvals and questions, and the thread that drives it. */
private[engine] final class Run(request: RunRequest, sink: RunSink)(using ec: ExecutionContext):
  import RunEvents.*

  /** A tool's status and output. */
  private final case class ToolResult(status: String, output: String)
  /** What the user answered to a question. */
  private final case class Answer(selectedOptionId: Option[String], customText: Option[String])
  /** A question that waits for its answer, with its options as (id, label). */
  private final case class PendingQuestion(options: Vector[(String, String)], answer: Promise[Answer])

  private val promise = Promise[RunOutcome]()
  val outcome: Future[RunOutcome] = promise.future

  /** Guards `closed`: once the run's terminal payload is emitted, nothing more of the run is written. */
  private val lock = Object()
  private var closed = false
  @volatile private var cancelled = false
  @volatile private var thread: Thread = null
  /** Cuts off what the run waits on now (the model's stream, a foreground process). */
  private val abort = AtomicReference[() => Unit](() => ())

  private val approvals = ConcurrentHashMap[String, Promise[Boolean]]()
  private val questions = ConcurrentHashMap[String, PendingQuestion]()
  private val notes = ConcurrentLinkedQueue[String]()
  /** This run's messages after the history: used by the run's thread only. */
  private val messages = ArrayBuffer.empty[ChatMessage]
  private var tokensUsed = 0L

  private val root = request.workspace.toAbsolutePath.normalize
  private given Scheduler = request.system.scheduler

  // ── Control ──────────────────────────────────────────────────────────────

  def decideApproval(approvalId: String, approved: Boolean): Boolean =
    Option(approvals.get(approvalId)).exists(_.trySuccess(approved))

  def answerQuestion(questionId: String, selectedOptionId: Option[String], customText: Option[String]): Boolean =
    Option(questions.get(questionId)).exists { q =>
      val custom = customText.filter(_.trim.nonEmpty)
      val valid = selectedOptionId match
        case Some(id) => q.options.exists(_._1 == id)
        case None     => custom.nonEmpty
      valid && q.answer.trySuccess(Answer(selectedOptionId, custom))
    }

  def steer(text: String): Unit = if text.trim.nonEmpty then notes.add(text)

  /** Guards `paused`; the run's thread waits on it before a model call while the run is paused. */
  private val pauseGate = Object()
  private var paused = false

  def setPaused(value: Boolean): Unit = pauseGate.synchronized { paused = value; pauseGate.notifyAll() }

  def cancel(reason: String): Unit = stop(RunOutcome.Cancelled(reason), runCancelled(request.runId, reason))

  def fail(error: String): Unit = stop(RunOutcome.Failed(error), runFailed(request.runId, error))

  /** Ends the run at once with `end` and its terminal `payload`, cutting off what the run waits on. */
  private def stop(end: RunOutcome, payload: Json): Unit =
    cancelled = true
    finish(end, payload)
    abort.get()()
    approvals.values.asScala.foreach(_.tryFailure(InterruptedException("run cancelled")))
    questions.values.asScala.foreach(_.answer.tryFailure(InterruptedException("run cancelled")))
    Option(thread).foreach(_.interrupt())

  // ── Writing ──────────────────────────────────────────────────────────────

  /** Emits a payload unless the run has ended. */
  private def emit(payload: Json): Future[Unit] =
    lock.synchronized(if closed then Future.unit else sink.emit(payload))

  private def store(message: ChatMessage): Future[Unit] =
    lock.synchronized(if closed then Future.unit else sink.store(message))

  private def await[A](f: Future[A]): A = Await.result(f, Duration.Inf)

  private def emitNow(payload: Json): Unit = await(emit(payload))

  /** Adds a message to the conversation and stores it. */
  private def keep(message: ChatMessage): Unit =
    messages += message
    await(store(message))

  /** Ends the run with its terminal payload; only the first end counts. */
  private def finish(end: RunOutcome, payload: Json): Unit =
    val written = lock.synchronized {
      if closed then None
      else
        closed = true
        Some(sink.emit(payload))
    }
    written.foreach(w => promise.completeWith(w.transform(_ => Success(end))))

  // ── The loop ─────────────────────────────────────────────────────────────

  /** Writes the start of the run and starts its thread. */
  def begin(): Unit =
    val started = Vector(
      emit(runCreated(request.runId, request.agentId, request.parentRunId, request.goalId, request.stepId)),
      emit(turnStarted(request.runId, request.clientMessageId)),
      request.planBuild.fold(store(ChatMessage("user", request.userText, parts = request.userParts)))(submitPlanBuild))
    messages += ChatMessage("user", request.userText, parts = request.userParts)
    val t = Thread(() => body(started), s"run-${request.runId}")
    t.setDaemon(true)
    thread = t
    t.start()

  private def body(started: Vector[Future[Unit]]): Unit =
    try
      started.foreach(await)
      loop()
    catch
      case _: InterruptedException if cancelled => ()
      case e: ModelCallFailed => finish(RunOutcome.Failed(e.getMessage), runFailed(request.runId, e.getMessage))
      case e: InterruptedException => fail(e)
      case NonFatal(e) => fail(e)

  private def fail(e: Throwable): Unit =
    val error = Option(e.getMessage).filter(_.nonEmpty).fold(e.getClass.getSimpleName)(m => s"${e.getClass.getSimpleName}: $m")
    finish(RunOutcome.Failed(error), runFailed(request.runId, error))

  private def conversation: Vector[ChatMessage] =
    val system = Vector(request.instructions.trim, RunTools.modeLine(request.mode)).filter(_.nonEmpty).mkString("\n\n")
    (ChatMessage("system", system) +: request.history) ++ messages

  private def loop(): Unit =
    var turn = 0
    var answer = Option.empty[String]
    while answer.isEmpty && turn < request.maxTurns do
      if cancelled then throw InterruptedException("run cancelled")
      pauseGate.synchronized { while paused do pauseGate.wait() }
      Iterator.continually(notes.poll()).takeWhile(_ != null).foreach(note => keep(ChatMessage("user", note)))
      turn += 1
      val unitId = s"${request.runId}-$turn"
      val reply =
        try ChatCompletions.call(request.route, conversation, RunTools.offered(request.mode),
          piece => emitNow(assistantDelta(request.runId, piece, unitId)),
          piece => emitNow(reasoningDelta(request.runId, piece, unitId)),
          in =>
            abort.set(() => in.close())
            if cancelled then in.close())
        finally abort.set(() => ())
      tokensUsed += reply.totalTokens.getOrElse(0L)
      emitNow(runStateChanged(request.runId, tokensUsed, turn))
      if reply.toolCalls.isEmpty then answer = Some(reply.content)
      else
        keep(ChatMessage("assistant", reply.content, reply.toolCalls))
        reply.toolCalls.foreach(runTool)
    answer match
      case Some(text) =>
        emitNow(finalAnswer(request.runId, text))
        keep(ChatMessage("assistant", text))
        finish(RunOutcome.Completed(text), runCompleted(request.runId))
      case None =>
        val reason = s"the run made its ${request.maxTurns} model calls without reaching an answer"
        finish(RunOutcome.Exhausted(reason), runExhausted(request.runId, reason))

  // ── Tools ────────────────────────────────────────────────────────────────

  private def runTool(call: ToolCall): Unit =
    val args = RunTools.arguments(call.arguments)
    emitNow(toolStarted(request.runId, call.id, call.name, args.fold(_ => Map("arguments" -> call.arguments), RunTools.flat)))
    val result = args match
      case Left(error) => ToolResult(ToolError, s"The arguments of ${call.name} could not be read: $error")
      case Right(obj)  => dispatch(call, obj)
    emitNow(toolFinished(request.runId, call.id, result.status, result.output))
    keep(ChatMessage("tool", result.output, toolCallId = Some(call.id), name = Some(call.name)))

  private def text(args: JsonObject, key: String): Option[String] =
    args(key).map(v => v.asString.getOrElse(v.noSpaces))

  private def required(args: JsonObject, key: String, tool: String)(use: String => ToolResult): ToolResult =
    text(args, key).filter(_.nonEmpty).fold(ToolResult(ToolError, s"$tool needs the argument `$key`"))(use)

  private def dispatch(call: ToolCall, args: JsonObject): ToolResult =
    if RunTools.Writing(call.name) && !RunTools.writes(request.mode) then
      ToolResult(ToolDenied, s"${call.name} is not available in ${request.mode.toString.toLowerCase} mode")
    else call.name match
      case RunTools.ReadFile  => required(args, "path", call.name)(readFile)
      case RunTools.WriteFile => required(args, "path", call.name)(path => writeFile(path, text(args, "content").getOrElse("")))
      case RunTools.Shell =>
        val background = args("background").exists(_.asBoolean.contains(true))
        required(args, "command", call.name)(command => shell(call, command, background))
      case RunTools.AskHuman =>
        val options = args("options").flatMap(_.asArray).getOrElse(Vector.empty).flatMap(_.asString).filter(_.trim.nonEmpty)
        required(args, "question", call.name)(question => askHuman(question, options))
      case RunTools.CallAgent =>
        required(args, "name", call.name)(name => callAgent(name, text(args, "task").getOrElse("")))
      case RunTools.Goal if text(args, "action").exists(_ != "plan") =>
        ToolResult(ToolError, s"${call.name} has no action ${text(args, "action").getOrElse("")}; it plans goals (action=plan)")
      case RunTools.Goal =>
        // Without a name (as the goal skill's directive asks for it), the goal is named after its statement.
        required(args, "statement", call.name)(statement =>
          planGoal(text(args, "name").filter(_.trim.nonEmpty).getOrElse(SessionTitle.fallbackFromUserText(statement)), statement, args))
      case RunTools.Plan if request.mode == RunMode.Plan =>
        required(args, "name", call.name)(name => required(args, "body", call.name)(body => writePlan(name, body, args)))
      case RunTools.Schedule =>
        required(args, "cron", call.name)(cron => required(args, "prompt", call.name)(prompt => schedule(cron, prompt, args)))
      case other => ToolResult(ToolError, s"There is no tool named $other")

  private def readFile(path: String): ToolResult =
    readText(root, path) match
      case Right(file) => ToolResult(ToolOk, file.content)
      case Left(fail)  => ToolResult(ToolError, RunTools.describe(fail, path))

  private def writeFile(path: String, content: String): ToolResult =
    resolveInside(root, path, mustExist = false) match
      case Left(fail) => ToolResult(ToolError, RunTools.describe(fail, path))
      case Right(target) =>
        val relative = relativize(root, target)
        if !approved(RunTools.WriteFile, relative, s"Write ${content.length} characters to $relative", "medium") then
          ToolResult(ToolDenied, s"The user refused to let you write $relative.")
        else
          val lock = if Files.exists(target) then WriteLock.Cas(mtimeMs(target), None) else WriteLock.Create
          writeText(root, path, content, lock) match
            case Right(written) => ToolResult(ToolOk, s"Wrote ${written.bytes} bytes to ${written.relativePath}.")
            case Left(fail)     => ToolResult(ToolError, RunTools.describe(fail, path))

  /**
   * True when the tool may go ahead on `target`: always in `yolo` mode, in `agent` mode when a rule
   * allows it or the user approves it now.
   */
  private def approved(tool: String, target: String, description: String, risk: String): Boolean =
    if !ApprovalMode.from(request.mode).contains(ApprovalMode.Normal) || request.allowed(tool, target) then true
    else
      val approvalId = "approval-" + newId
      val decision = Promise[Boolean]()
      approvals.put(approvalId, decision)
      try
        emitNow(approvalRequested(request.runId, approvalId, tool, description, risk, target, "Allow this once, or refuse it."))
        val yes = await(decision.future)
        emitNow(approvalResolved(request.runId, approvalId, yes))
        yes
      finally approvals.remove(approvalId)

  private def shell(call: ToolCall, command: String, background: Boolean): ToolResult =
    if !approved(RunTools.Shell, command, s"Run `$command` in the workspace" + (if background then " in the background" else ""), "high") then
      ToolResult(ToolDenied, s"The user refused to let you run `$command`.")
    else if background then startBackground(command)
    else foreground(call, command)

  private def foreground(call: ToolCall, command: String): ToolResult =
    val process = ProcessBuilder("bash", "-c", command).directory(root.toFile).redirectErrorStream(true).start()
    abort.set(() => ProcessSupervisor.destroyTree(process))
    try
      if cancelled then ProcessSupervisor.destroyTree(process)
      val out = StringBuilder()
      val reader = InputStreamReader(process.getInputStream, StandardCharsets.UTF_8)
      val buffer = new Array[Char](4096)
      var n = reader.read(buffer)
      while n >= 0 do
        // Output past the cap is read (so that the process does not block) but neither kept nor streamed.
        if n > 0 && out.length < RunLoop.MaxShellOutput then
          val piece = String(buffer, 0, math.min(n, RunLoop.MaxShellOutput - out.length))
          out.append(piece)
          emitNow(toolOutputDelta(request.runId, call.id, call.name, piece))
        n = reader.read(buffer)
      val code = process.waitFor()
      if cancelled then throw InterruptedException("run cancelled")
      val output = (s"exit code $code\n" + out).take(RunLoop.MaxShellOutput)
      ToolResult(if code == 0 then ToolOk else ToolError, output)
    finally
      abort.set(() => ())
      if process.isAlive then ProcessSupervisor.destroyTree(process)

  private def executor = WorkspaceExecutorShard.ref(request.system, request.slotId)

  private def startBackground(command: String): ToolResult =
    given Timeout = Timeout(20.seconds)
    val started = await(executor.ask[Either[String, ProcSummary]](
      WorkspaceExecutorEntity.Cmd.Start(request.sessionId, request.runId, command, root, _)))
    started match
      case Left(error) => ToolResult(ToolError, error)
      case Right(proc) =>
        emitNow(procUpdated(request.runId, proc.procId, proc.status, proc.command, proc.outFile, None))
        watchEnd(proc)
        ToolResult(ToolOk, Json.obj("procId" -> Json.fromString(proc.procId), "status" -> Json.fromString(proc.status),
          "outFile" -> Json.fromString(proc.outFile)).noSpaces)

  /** Emits `BackgroundTaskCompleted` when the process ends, if the run is still live then. */
  private def watchEnd(proc: ProcSummary): Unit =
    given Timeout = Timeout(7.days)
    executor.ask[Option[ProcSummary]](WorkspaceExecutorEntity.Cmd.AwaitEnd(proc.procId, _)).foreach {
      case Some(ended) if ended.status != ProcessSupervisor.Running =>
        val killed = ended.status == ProcessSupervisor.Killed
        // A killed process has no exit code of its own: the reader shows it as killed.
        emit(backgroundTaskCompleted(request.runId, ended.procId, if killed then None else ended.exitCode,
          ProcessSupervisor.tail(ended.outFile, 2000), ended.outFile, ended.command, Option.when(killed)("killed")))
      case _ => ()
    }

  private def askHuman(question: String, options: Vector[String]): ToolResult =
    val choices = options.zipWithIndex.map((label, i) => (s"option-${i + 1}", label))
    val questionId = "question-" + newId
    val pending = PendingQuestion(choices, Promise[Answer]())
    questions.put(questionId, pending)
    try
      emitNow(questionRequested(request.runId, questionId, question, "Question", choices))
      val answer = await(pending.answer.future)
      emitNow(questionResolved(request.runId, questionId, answer.selectedOptionId, answer.customText))
      val label = answer.selectedOptionId.flatMap(id => choices.find(_._1 == id)).map(_._2)
      ToolResult(ToolOk, (label.toList ++ answer.customText).mkString(": "))
    finally questions.remove(questionId)

  private def tables = RuntimeDb.tables(request.system, AgentRuntimeDispatchers(request.system))

  /**
   * Records the goal in the Meta entity as `awaiting_confirm`, with its steps (or the default work
   * and verify steps) and team (or a team of the members `members_json` names), and emits its
   * `GoalUpdated` snapshot.
   */
  private def planGoal(name: String, statement: String, args: JsonObject): ToolResult =
    given Timeout = Timeout(20.seconds)
    val acceptance = text(args, "acceptance").map(_.trim).filter(_.nonEmpty)
    val workflow = WorkflowSnapshot(RunTools.goalSteps(args("steps").flatMap(_.asArray).getOrElse(Vector.empty), statement, acceptance))
    val team = text(args, "team").filter(_.trim.nonEmpty).fold(membersTeam(name, args).map(_.map(_.id)))(t => Right(Some(t)))
    val planned = team.flatMap(team => await(MetaShard.ref(request.system, request.tenantId, Tenancy.DefaultAppId)
      .ask[Either[String, GoalItem]](MetaEntity.Cmd.CreateGoal(request.sessionId, MetaEntity.GoalPlan(name, statement, acceptance, workflow.json, team), _))))
    planned match
      case Left(error) => ToolResult(ToolError, s"The goal was not planned: $error")
      case Right(goal) =>
        await(tables.read(_.goals.byId(goal.id))).foreach(row =>
          emitNow(goalUpdated(GoalNotify.event(row, GoalWatch.uiPhase(row.status), await(GoalMembers.json(tables, row.teamId))))))
        ToolResult(ToolOk, s"Goal ${goal.id} status=${goal.status}: \"${goal.name}\" in ${workflow.nodes.size} steps " +
          s"(${workflow.nodes.map(_.use).mkString(", ")}). It starts once the user confirms it (/confirm-goal ${goal.id}).")

  private def callAgent(name: String, task: String): ToolResult =
    await(sink.callAgent(name, task)) match
      case Right(answer) => ToolResult(ToolOk, answer)
      case Left(error)   => ToolResult(ToolError, s"Agent $name failed: $error")

  // ── Plans ────────────────────────────────────────────────────────────────

  /**
   * Writes the session's plan as a `plan` message whose payload holds its name, overview, body and
   * todos: a new plan, or with `planId` a new version of that plan; emits `MessagePatched`.
   */
  private def writePlan(name: String, body: String, args: JsonObject): ToolResult =
    val overview = text(args, "overview").getOrElse("")
    val payload = Json.obj("name" -> Json.fromString(name), "overview" -> Json.fromString(overview), "body" -> Json.fromString(body),
      "todos" -> args("todos").filter(_.isArray).getOrElse(Json.arr())).noSpaces
    val written = text(args, "planId").filter(_.nonEmpty) match
      case Some(planId) =>
        Option.when(await(tables.write(_.channel.updatePlan(request.sessionId, planId, body, payload))))((planId, "updated"))
      case None =>
        val planId = newId
        await(tables.write(_.channel.appendMessage(request.sessionId, Some(request.runId),
          ChannelMessage(planId, None, None, "assistant", MessageType.text(MessageType.Plan), Some(body), Some(payload), None, None, None))))
        Some((planId, "created"))
    written match
      case None => ToolResult(ToolError, s"This session has no plan ${text(args, "planId").getOrElse("")}")
      case Some((planId, action)) =>
        emitNow(messagePatched(request.runId, planId, action, payload, name, overview))
        ToolResult(ToolOk, s"Plan $planId $action: \"$name\". The user builds it once it is ready.")

  /** Stores the user message of a plan build as a `plan_build` message naming its plan, and emits `PlanBuildSubmitted`. */
  private def submitPlanBuild(build: PlanBuildPayload): Future[Unit] =
    val messageId = newId
    val content = PlanBuild.displayContent(build.name, build.planId)
    val payload = Json.obj("plan_id" -> Json.fromString(build.planId), "name" -> Json.fromString(build.name)).noSpaces
    tables.write(_.channel.appendMessage(request.sessionId, Some(request.runId), ChannelMessage(messageId, None, None, "user",
      MessageType.text(MessageType.PlanBuild), Some(content), Some(payload), None, None, None)))
      .flatMap(_ => emit(planBuildSubmitted(request.runId, messageId, build.planId, content, build.name)))

  /**
   * A team of the goal's members that `members_json` names (a JSON array, or its text, of
   * `{name, role, brief}`), created in the session's project; none when it names no member.
   */
  private def membersTeam(goal: String, args: JsonObject)(using Timeout): Either[String, Option[TeamItem]] =
    val members = args("members_json").flatMap(v => v.asString.flatMap(io.circe.parser.parse(_).toOption).orElse(Some(v)))
      .flatMap(_.asArray).getOrElse(Vector.empty).flatMap(_.asObject).flatMap { m =>
        def field(key: String) = m(key).flatMap(_.asString).map(_.trim).filter(_.nonEmpty)
        field("role").orElse(field("name")).map(role => TeamMemberPlan(field("name").getOrElse(role), role, field("brief"), None))
      }
    if members.isEmpty then Right(None)
    else
      val project = await(tables.read(_.sessions.byId(request.sessionId))).flatMap(_.projectId).getOrElse(Tenancy.DefaultProjectId)
      await(MetaShard.ref(request.system, request.tenantId, Tenancy.DefaultAppId).ask[Either[String, TeamItem]](
        MetaEntity.Cmd.CreateTeam(s"$goal team", project, Some(s"The members of the goal \"$goal\""), None, members.toList, _))).map(Some(_))

  /**
   * Creates a loop in this session (`action` create, `kind` session_loop): a scheduled job of kind
   * `session_loop` whose prompt runs in this session at each time `cron` gives (in `timezone`, UTC
   * without it), pushed to the session as a task update.
   */
  private def schedule(cron: String, prompt: String, args: JsonObject): ToolResult =
    given Timeout = Timeout(20.seconds)
    given ActorSystem[?] = request.system
    (text(args, "action").getOrElse("create"), text(args, "kind").getOrElse("session_loop")) match
      case ("create", "session_loop") =>
        val meta = MetaShard.ref(request.system, request.tenantId, Tenancy.DefaultAppId)
        val spec = MetaEntity.ScheduledJobSpec("session_loop", cron, text(args, "timezone").filter(_.trim.nonEmpty).getOrElse("UTC"),
          true, "prompt", None, Some(prompt), None, None, None, Some(request.sessionId), None)
        await(meta.ask[Either[String, ScheduledJobItem]](MetaEntity.Cmd.CreateScheduledJob(spec, _))) match
          case Left(error) => ToolResult(ToolError, s"The loop was not created: $error")
          case Right(job) =>
            await(notifyScheduledJobLive(meta, job.id, job.status).recover { case NonFatal(_) => () })
            ToolResult(ToolOk, s"Loop ${job.id} created: \"$prompt\" runs in this session at \"${job.cronExpr}\" (${job.timezone}), " +
              s"next at ${job.nextFireAt.getOrElse("no time")}.")
      case (action, kind) => ToolResult(ToolError, s"${RunTools.Schedule} creates session loops only (action=create, kind=session_loop), not action=$action kind=$kind")
