package ai.fenvatra.agent.shard.session

import ai.fenvatra.agent.StandInProvider
import ai.fenvatra.agent.bridge.approval.{Rule, RuleKind, RuleScope, Whitelist}
import ai.fenvatra.agent.bridge.skills.SkillSlashRunner
import ai.fenvatra.agent.catalog.SkillL1
import ai.fenvatra.agent.shard.proc.{ProcessSupervisor, WorkspaceExecutorEntity, WorkspaceExecutorShard}
import ai.fenvatra.agent.shard.WorkspaceTools
import com.sun.net.httpserver.HttpServer
import java.net.{InetSocketAddress, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents, SessionEventStream}
import ai.fenvatra.agent.channel.AgentAttachProtocol.{Command, PlanBuildPayload}
import ai.fenvatra.agent.channel.{RouteResult, RuntimeAgentChannel}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.db.defaultProjectRoot
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import ai.fenvatra.agent.stubs.LlmProviderStandIn
import io.circe.parser.parse
import io.circe.{ACursor, Json}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

/** The chat turn through the channel, the session entity, the run loop and the event stream, against the provider stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatTurnJobsTest {
  private var system: ActorSystem[Nothing] = null
  private var channel: RuntimeAgentChannel = null
  private var savedHome = ""
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  private val server = LlmProviderStandIn.start(0)
  private given Timeout = Timeout(20.seconds)
  private given RuntimeDispatchers = AgentRuntimeDispatchers(system)

  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-turn-test")
    channel = RuntimeAgentChannel(system, AgentRuntimeDispatchers(system))
    StandInProvider.asDefault(system, server)
  }

  @AfterAll def stop(): Unit = {
    server.stop(0)
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)
  }

  private def await[A](f: Future[A]): A = Await.result(f, 60.seconds)

  private def newSession(mode: String): String = {
    val id = await(MetaShard.ref(system).ask[Either[String, MetaEntity.CreateSessionResult]](
      MetaEntity.Cmd.CreateSession("default", None, None, None, _))).toOption.get.sessionId
    route(id, Command.SetMode(id, mode))
    id
  }

  private def route(sessionId: String, cmd: Command): RouteResult = await(channel.route(sessionId, cmd))

  /** A turn: the message routed, then the run streamed into a buffer until it ends; `during` acts on the lines seen so far. */
  private def turn(sessionId: String, text: String, planBuild: Option[PlanBuildPayload] = None)(
      during: (String, List[ACursor]) => Unit = (_, _) => ()): List[ACursor] = {
    val from = await(RuntimeDb.appendLog(system).sessionEvents.maxSeq(sessionId))
    val accepted = route(sessionId, Command.SubmitUserMessage(sessionId, "c1", text, planBuild = planBuild))
    assertEquals("accepted", accepted.status)
    val out = new ByteArrayOutputStream()
    val done = SessionEventStream(channel, new JsonEvents(out)).streamRun(sessionId, accepted.targetId, from)
    def lines = out.synchronized(out.toString(UTF_8)).linesIterator.flatMap(parse(_).toOption).map(_.hcursor: ACursor).toList
    val deadline = System.nanoTime() + 60.seconds.toNanos
    while !done.isCompleted do {
      assertTrue(System.nanoTime() < deadline, s"the run did not end: ${types(lines)}")
      during(accepted.targetId, lines)
      Thread.sleep(50)
    }
    await(done)
    lines
  }

  private def types(lines: List[ACursor]): List[String] = lines.flatMap(_.get[String]("type").toOption)
  private def first(lines: List[ACursor], kind: String): ACursor = lines.find(_.get[String]("type").contains(kind)).get
  private def str(c: ACursor, key: String): String = c.get[String](key).getOrElse("")

  /** Answers the first approval the run asks with `approved`, once. */
  private def decide(sessionId: String, approved: Boolean): (String, List[ACursor]) => Unit = {
    var answered = false
    (runId, lines) =>
      lines.find(_.get[String]("type").contains("approval_requested")).filter(_ => !answered).foreach { a =>
        answered = true
        // The approval names its run, as a client needs it for DecideApproval.
        assertEquals(runId, str(a, "runId"))
        route(sessionId, Command.DecideApproval(sessionId, runId, str(a, "id"), approved, None))
      }
  }

  @Test def plainTurnStreamsBackAndGetsATitle(): Unit = {
    val sid = newSession("agent")
    val lines = turn(sid, "hello there")()
    assertEquals("run_done", types(lines).last)
    // The deltas are put on the run's turn.
    assertEquals(str(lines.last, "runId"), str(first(lines, "assistant_delta"), "turnId"))
    assertEquals(List("hello there", "You said: hello there"), await(channel.loadSessionMessages(sid)).flatMap(_.content))
    assertEquals(Some("hello there"), await(channel.generateSessionTitle("hello there", "standin-small")))
  }

  @Test def writesWaitForApprovalUnlessARuleAllowsThem(): Unit = {
    val sid = newSession("agent")
    val approved = turn(sid, "write: a.txt\nalpha")(decide(sid, approved = true))
    assertTrue(types(approved).containsSlice(List("approval_requested")))
    assertEquals("alpha", Files.readString(defaultProjectRoot.resolve("a.txt")))
    turn(sid, "write: b.txt\nbeta")(decide(sid, approved = false))
    assertFalse(Files.exists(defaultProjectRoot.resolve("b.txt")))
    new Whitelist(home, defaultProjectRoot).add(Rule("write_file", RuleKind.Path(defaultProjectRoot.toString), RuleScope.User, 0L))
    val allowed = turn(sid, "write: c.txt\ngamma")()
    assertFalse(types(allowed).contains("approval_requested"))
    assertEquals("gamma", Files.readString(defaultProjectRoot.resolve("c.txt")))
  }

  @Test def questionsAreAnsweredAndMessagesQueueBehindTheLiveRun(): Unit = {
    val sid = newSession("yolo")
    var queued: Option[RouteResult] = None
    val lines = turn(sid, "ask: which colour?") { (runId, seen) =>
      seen.find(_.get[String]("type").contains("question_requested")).filter(_ => queued.isEmpty).foreach { q =>
        queued = Some(route(sid, Command.SubmitUserMessage(sid, "c2", "next one")))
        route(sid, Command.AnswerQuestion(sid, runId, str(q, "id"), None, Some("blue")))
      }
    }
    assertEquals("queued", queued.get.status)
    assertTrue(first(lines, "tool_finished").focus.get.noSpaces.contains("blue"))
    // The queued message became the next run.
    StandInProvider.eventually("the queued message's run")(
      await(channel.loadSessionMessages(sid)).flatMap(_.content).exists(_.startsWith("You said: next one")))
  }

  @Test def cancelStopsTheRunAndADownProviderFailsIt(): Unit = {
    val sid = newSession("agent")
    val cancelled = turn(sid, "run: echo hi") { (runId, seen) =>
      if types(seen).contains("approval_requested") && !types(seen).contains("run_cancelled") then
        route(sid, Command.CancelRun(sid, runId, "user stop"))
    }
    assertEquals("run_cancelled", types(cancelled).last)
    val failed = turn(sid, "run: echo hi") { (runId, seen) =>
      if types(seen).contains("approval_requested") && !types(seen).contains("run_failed") then
        route(sid, Command.FailRun(sid, runId, "the client gave up"))
    }
    assertEquals("run_failed", types(failed).last)
    val closed = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    await(MetaShard.ref(system).ask[Either[String, MetaEntity.ProviderItem]](MetaEntity.Cmd.UpsertProvider(None, None, "down",
      Some(s"http://127.0.0.1:$closed/v1"), None, None, None, Some("""[{"id":"gone-model"}]"""), _)))
    val other = newSession("agent")
    route(other, Command.SetModelSettings(other, "", "gone-model", None, None))
    val lines = turn(other, "hello")()
    assertEquals("run_failed", types(lines).last)
    assertTrue(lines.last.focus.get.noSpaces.contains(s"127.0.0.1:$closed"))
  }

  @Test def callAgentRunsAChildSessionAndBackgroundShellsAreKilled(): Unit = {
    val sid = newSession("yolo")
    val lines = turn(sid, "agent: helper check the build")()
    assertTrue(types(lines).containsSlice(List("subagent_started")) && types(lines).contains("subagent_finished"), types(lines).toString)
    assertTrue(first(lines, "tool_finished").focus.get.noSpaces.contains("You said: check the build"))
    // The subagent card names the run that called it.
    assertEquals(str(lines.last, "runId"), str(first(lines, "subagent_started"), "runId"))

    val bg = turn(sid, "bg: sleep 30")()
    val procId = "proc-[0-9a-f]{16}".r.findFirstIn(first(bg, "tool_finished").focus.get.noSpaces).get
    val tenant = await(SessionShard.ref(system, sid).ask[SessionEntity.State](SessionEntity.Cmd.Snapshot(_))).tenant
    val executor = WorkspaceExecutorShard.ref(system, WorkspaceTools.slotId(tenant))
    def procs = await(executor.ask[Vector[ProcessSupervisor.ProcSummary]](WorkspaceExecutorEntity.Cmd.ListProcs(sid, _, false)))
    assertEquals("running", procs.find(_.procId == procId).get.status)
    assertEquals("accepted", route(sid, Command.KillProc(sid, procId, "stop")).status)
    assertEquals("killed", procs.find(_.procId == procId).get.status)
  }

  @Test def aSkillRunSendsTheSkillsInstructionsToTheModel(): Unit = {
    // A recording proxy in front of the stand-in shows what the provider received.
    val seen = java.util.concurrent.ConcurrentLinkedQueue[String]()
    val upstream = s"http://127.0.0.1:${server.getAddress.getPort}"
    val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    proxy.createContext("/", ex => {
      val body = new String(ex.getRequestBody.readAllBytes(), UTF_8)
      seen.add(body)
      val forwarded = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(upstream + ex.getRequestURI))
        .header("Content-Type", "application/json").method(ex.getRequestMethod, HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofByteArray())
      ex.sendResponseHeaders(forwarded.statusCode(), forwarded.body().length.toLong)
      ex.getResponseBody.write(forwarded.body())
      ex.close()
    })
    proxy.start()
    try {
      await(MetaShard.ref(system).ask[Either[String, MetaEntity.ProviderItem]](MetaEntity.Cmd.UpsertProvider(None, None, "recorded",
        Some(s"http://127.0.0.1:${proxy.getAddress.getPort}/v1"), None, None, None, Some("""[{"id":"recorded-model"}]"""), _)))
      val sid = newSession("yolo")
      val from = await(RuntimeDb.appendLog(system).sessionEvents.maxSeq(sid))
      val started = await(SkillSlashRunner.run(channel, sid, "tidy", SkillL1("tidy", "Tidy code", "Always sort the imports.", None),
        "clean up", useModel = Some("recorded-model"))(using system.executionContext))
      val runId = started match { case SkillSlashRunner.Outcome.Started(id, _) => id; case other => fail(other.toString) }
      await(SessionEventStream(channel, new JsonEvents(new ByteArrayOutputStream())).streamRun(sid, runId, from))
      assertTrue(seen.toArray.exists(_.toString.contains("Always sort the imports.")))
    } finally proxy.stop(0)
  }

  @Test def aRunPausesBeforeItsNextModelCallAndRunsAgain(): Unit = {
    val sid = newSession("yolo")
    var paused = false
    val lines = turn(sid, "ask: go on?") { (runId, seen) =>
      seen.find(_.get[String]("type").contains("question_requested")).filter(_ => !paused).foreach { q =>
        paused = true
        assertEquals("accepted", route(sid, Command.PauseRun(sid, runId)).status)
        route(sid, Command.AnswerQuestion(sid, runId, str(q, "id"), None, Some("yes")))
        Thread.sleep(1000)
        // Answered, but held before the model call that would end it.
        assertEquals(Some("paused"), await(RuntimeDb.tables(system).read(_.runs.byId(runId))).flatMap(_.status))
        assertEquals("accepted", route(sid, Command.ResumeRun(sid, runId)).status)
      }
    }
    assertEquals("run_done", types(lines).last)
    val runId = str(lines.last, "runId")
    assertEquals("accepted", route(sid, Command.RerunRun(sid, runId)).status)
    StandInProvider.eventually("the rerun")(await(channel.loadSessionMessages(sid)).count(_.content.contains("ask: go on?")) == 2)
    assertEquals("rejected", route(sid, Command.RerunRun(sid, "no-such-run")).status)
  }

  @Test def aPlanWrittenInPlanModeIsBuiltByARunThatMayWrite(): Unit = {
    val sid = newSession("plan")
    val patched = first(turn(sid, "plan: tidy | sort the imports of every file")(), "message_patched")
    assertEquals(("created", "sort the imports of every file"), (str(patched, "action"), str(patched, "body")))
    val planId = str(patched, "planId")
    assertEquals("rejected", route(sid, Command.SubmitUserMessage(sid, "c0", "go", planBuild = Some(PlanBuildPayload("no-plan", "x")))).status)
    val built = turn(sid, "go", Some(PlanBuildPayload(planId, "tidy")))()
    val submitted = first(built, "plan_build_submitted")
    assertEquals((planId, "Build plan: tidy"), (str(submitted, "planId"), str(submitted, "content")))
    // The run's task was the plan's body, in agent mode; the transcript keeps the plan and its build.
    val runId = str(built.last, "runId")
    assertEquals(Some("agent"), await(RuntimeDb.tables(system).read(_.runs.byId(runId))).flatMap(_.runMode))
    val rows = await(channel.loadSessionMessages(sid))
    assertTrue(rows.last.content.exists(_.startsWith("You said: sort the imports of every file")), rows.toString)
    assertEquals(List("plan", "plan_build"), rows.map(_.messageType).filter(_.startsWith("plan")))
  }
}
