package ai.fenvatra.agent.runtime.engine

import ai.fenvatra.agent.bridge.CliCluster
import ai.fenvatra.agent.channel.RunMode
import ai.fenvatra.agent.shard.proc.ProcessSupervisor.ProcSummary
import ai.fenvatra.agent.shard.proc.{WorkspaceExecutorEntity, WorkspaceExecutorShard}
import ai.fenvatra.agent.stubs.LlmProviderStandIn
import com.sun.net.httpserver.HttpServer
import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.net.ServerSocket
import java.nio.file.{Files, Path}
import java.util.UUID
import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

/** The run loop of the built-in engine against the LLM provider stand-in and a real actor system. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RunLoopTest:
  /**
   * Set in `start` and shared by all tests under the per-class lifecycle.
   */
  private var system: ActorSystem[Nothing] = null
  private var server: HttpServer = null
  private var savedHome = ""
  /**
   * Workspaces are made inside this directory, and so are the background output files under
   * `.fast/procs`.
   */
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  private given ExecutionContext = ExecutionContext.global
  private given Timeout = Timeout(20.seconds)

  @BeforeAll def start(): Unit =
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-run-test")
    server = LlmProviderStandIn.start(0)

  @AfterAll def stop(): Unit =
    server.stop(0)
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)

  /** A sink that keeps what the run writes; `callAgent` answers for the agent `helper` only. */
  private final class Recorder extends RunSink:
    /**
     * Appends and reads share the Recorder's monitor, so a test polling `types` while the run
     * emits gets a consistent copy.
     */
    val payloads = ArrayBuffer.empty[Json]
    val stored = ArrayBuffer.empty[ChatMessage]
    /**
     * The payload is stored before the already-completed future is returned.
     */
    def emit(payload: Json): Future[Unit] = Future.successful(synchronized(payloads += payload))
    def store(message: ChatMessage): Future[Unit] = Future.successful(synchronized(stored += message))
    def callAgent(name: String, task: String): Future[Either[String, String]] =
      Future.successful(if name == "helper" then Right(s"helper did: $task") else Left(s"no agent $name"))
    def all: Vector[Json] = synchronized(payloads.toVector)
    def types: Vector[String] = all.map(str(_, "type"))
    /**
     * Fails the test with every type seen when no payload of that kind exists.
     */
    def first(kind: String): Json = all.find(str(_, "type") == kind).getOrElse(fail(s"no $kind in $types"))

  private def str(j: Json, key: String): String = j.hcursor.get[String](key).getOrElse("")

  private def route: ModelRoute = ModelRoute(s"http://127.0.0.1:${server.getAddress.getPort}/v1", Some("sk-test"), "standin-small")

  /**
   * By default the `allowed` rule refuses every (tool, path) pair, so agent-mode writes ask for
   * approval.
   */
  private def request(text: String, workspace: Path, mode: RunMode = RunMode.Agent, maxTurns: Int = 4,
                      allowed: (String, String) => Boolean = (_, _) => false, to: ModelRoute = route): RunRequest =
    // Fresh session and run ids keep runs apart. The slot id comes from the workspace folder name
    // and also keys the executor shard used in the shell test.
    RunRequest("s-" + UUID.randomUUID(), "r-" + UUID.randomUUID(), None, None, Some("m1"), text, Vector.empty,
      "You are a test agent.", mode, to, maxTurns, workspace, allowed, system, s"workspace:${workspace.getFileName}")

  private def run(req: RunRequest): (RunHandle, Recorder) =
    val sink = Recorder()
    (RunLoop.start(req, sink), sink)

  /**
   * Only for runs that end by themselves; runs waiting on approvals or questions must be answered
   * first.
   */
  private def outcome(h: RunHandle): RunOutcome = Await.result(h.outcome, 30.seconds)

  /**
   * Polls every 20 ms and fails after 20 seconds.
   */
  private def waitFor(cond: => Boolean): Unit =
    val deadline = System.nanoTime() + 20.seconds.toNanos
    while !cond do
      if System.nanoTime() > deadline then fail("timed out")
      Thread.sleep(20)

  /**
   * The workspace is made inside the temporary home and resolved to its real form.
   */
  private def workspace(): Path = Files.createTempDirectory(home, "ws").toRealPath()

  @Test def aPlainTurnStreamsItsAnswer(): Unit =
    val (h, sink) = run(request("hello there, how are you today", workspace()))
    assertEquals(RunOutcome.Completed("You said: hello there, how are you today"), outcome(h))
    val types = sink.types
    // A run opens with `RunCreated` then `TurnStarted` and closes with a state change, the final
    // answer and `RunCompleted`.
    assertEquals(Vector("RunCreated", "TurnStarted"), types.take(2))
    assertEquals(Vector("RunStateChanged", "FinalAnswer", "RunCompleted"), types.takeRight(3))
    val deltas = sink.all.filter(str(_, "type") == "AssistantDelta")
    // The answer arrives in more than one delta, and the deltas join into the full text.
    assertTrue(deltas.size > 1)
    assertEquals("You said: hello there, how are you today", deltas.map(str(_, "text")).mkString)
    assertTrue(sink.first("RunStateChanged").hcursor.get[Long]("tokensUsed").exists(_ > 0))
    // Only the user's message and the assistant's answer are stored for a turn with no tools.
    assertEquals(Vector("user", "assistant"), sink.stored.map(_.role).toVector)

  @Test def writesFollowApprovalsRulesAndTheMode(): Unit =
    val ws = workspace()
    // Approved by the user.
    val (yes, s1) = run(request("write: notes/a.txt\nfirst line", ws))
    // The approval is asked for asynchronously, so it is polled for.
    waitFor(s1.types.contains("ApprovalRequested"))
    val approval = s1.first("ApprovalRequested")
    assertEquals("write_file", str(approval, "tool"))
    // An unknown approval id returns false and leaves the real approval pending.
    assertFalse(yes.decideApproval("no-such-approval", true))
    assertTrue(yes.decideApproval(str(approval, "approvalId"), true))
    assertTrue(outcome(yes).isInstanceOf[RunOutcome.Completed])
    assertEquals("first line", Files.readString(ws.resolve("notes/a.txt")))
    assertEquals(RunEvents.ToolOk, str(s1.first("ToolFinished"), "status"))
    // Refused by the user.
    val (no, s2) = run(request("write: b.txt\nnever", ws))
    waitFor(s2.types.contains("ApprovalRequested"))
    assertTrue(no.decideApproval(str(s2.first("ApprovalRequested"), "approvalId"), false))
    outcome(no)
    assertEquals(RunEvents.ToolDenied, str(s2.first("ToolFinished"), "status"))
    // A refusal is stored as a tool message saying "refused", so the model's next call sees it.
    assertTrue(s2.stored.exists(m => m.role == "tool" && m.content.contains("refused")))
    assertFalse(Files.exists(ws.resolve("b.txt")))
    // Allowed by a rule: no approval asked.
    val (rule, s3) = run(request("write: notes/a.txt\nsecond", ws, allowed = (t, p) => t == "write_file" && p == "notes/a.txt"))
    outcome(rule)
    assertFalse(s3.types.contains("ApprovalRequested"))
    assertEquals("second", Files.readString(ws.resolve("notes/a.txt")))
    // A path outside the workspace is refused, even in yolo mode.
    val (out, s4) = run(request("write: ../escape.txt\nx", ws, mode = RunMode.Yolo))
    outcome(out)
    assertEquals(RunEvents.ToolError, str(s4.first("ToolFinished"), "status"))
    assertFalse(Files.exists(ws.resolveSibling("escape.txt")))
    // Plan mode offers no writing tool.
    val (plan, s5) = run(request("write: c.txt\nx", ws, mode = RunMode.Plan))
    assertEquals(RunOutcome.Completed("You said: write: c.txt\nx"), outcome(plan))
    assertFalse(s5.types.contains("ToolStarted"))

  @Test def shellsRunInTheForegroundAndInTheBackground(): Unit =
    val ws = workspace()
    // Stdout is streamed as output deltas. A non-zero exit makes the tool an error whose output
    // starts with the exit code and includes stderr.
    val (fg, s1) = run(request("run: echo hi; echo oops >&2; exit 3", ws, mode = RunMode.Yolo))
    outcome(fg)
    assertTrue(s1.all.filter(str(_, "type") == "ToolOutputDelta").map(str(_, "text")).mkString.contains("hi"))
    val done = s1.first("ToolFinished")
    assertEquals(RunEvents.ToolError, str(done, "status"))
    assertTrue(str(done, "output").startsWith("exit code 3\n"))
    assertTrue(str(done, "output").contains("oops"))

    // A background shell returns at once: its output is JSON with a proc id, status "running" and
    // an output file under `~/.fast/procs`.
    val req = request("bg: sleep 30", ws, mode = RunMode.Yolo)
    val (bg, s2) = run(req)
    outcome(bg)
    val output = parse(str(s2.first("ToolFinished"), "output")).getOrElse(Json.Null)
    val procId = str(output, "procId")
    assertEquals("running", str(output, "status"))
    assertEquals(procId, str(s2.first("ProcUpdated"), "procId"))
    assertTrue(str(output, "outFile").startsWith(home.resolve(".fast/procs").toString))
    // The same slot id as the run reaches the executor that started the process.
    val executor = WorkspaceExecutorShard.ref(system, req.slotId)
    def procs(active: Boolean): Vector[ProcSummary] =
      // `active = true` lists only running processes; `active = false` also lists ended ones.
      Await.result(executor.ask[Vector[ProcSummary]](WorkspaceExecutorEntity.Cmd.ListProcs(req.sessionId, _, active)), 20.seconds)
    assertEquals(Vector(procId), procs(active = true).map(_.procId))
    val killed = Await.result(executor.ask[Either[String, ProcSummary]](WorkspaceExecutorEntity.Cmd.Kill(procId, _)), 20.seconds)
    assertEquals(Right("killed"), killed.map(_.status))
    assertEquals(Vector.empty, procs(active = true))
    // After the kill the process leaves the active list and shows up among the inactive ones as
    // "killed".
    assertEquals(Vector("killed"), procs(active = false).map(_.status))
    // A process that ends by itself is `exited` with its code, its output in its file.
    val (echo, s3) = run(req.copy(runId = "r-echo", userText = "bg: echo hi"))
    outcome(echo)
    val echoId = str(s3.first("ProcUpdated"), "procId")
    // `AwaitEnd` replies once the process ends, so no polling is needed.
    val ended = Await.result(executor.ask[Option[ProcSummary]](WorkspaceExecutorEntity.Cmd.AwaitEnd(echoId, _)), 20.seconds)
    assertEquals(Some(("exited", Some(0))), ended.map(p => (p.status, p.exitCode)))
    assertEquals("hi\n", Files.readString(Path.of(ended.get.outFile)))

  @Test def askHumanAndCallAgentBringBackTheirAnswers(): Unit =
    val ws = workspace()
    val (ask, s1) = run(request("ask: Which colour?", ws))
    waitFor(s1.types.contains("QuestionRequested"))
    val question = s1.first("QuestionRequested")
    assertEquals("Which colour?", str(question, "question"))
    // An unknown question id is refused and the run keeps waiting.
    assertFalse(ask.answerQuestion("no-such-question", None, Some("blue")))
    assertTrue(ask.answerQuestion(str(question, "questionId"), None, Some("blue")))
    assertEquals(RunOutcome.Completed("Tool ask_human returned: blue"), outcome(ask))
    assertEquals("blue", str(s1.first("QuestionResolved"), "customText"))

    val (agent, s2) = run(request("agent: helper write the docs", ws))
    assertEquals(RunOutcome.Completed("Tool call_agent returned: helper did: write the docs"), outcome(agent))
    assertEquals("helper", s2.first("ToolStarted").hcursor.downField("args").get[String]("name").getOrElse(""))

  @Test def aRunEndsWhenCancelledWhenTheProviderFailsAndWhenItsTurnsRunOut(): Unit =
    val ws = workspace()
    // The run is cancelled while it waits on the approval, so the file is never written.
    val (waiting, s1) = run(request("write: a.txt\nx", ws))
    waitFor(s1.types.contains("ApprovalRequested"))
    waiting.cancel("user stopped it")
    assertEquals(RunOutcome.Cancelled("user stopped it"), outcome(waiting))
    assertEquals("RunCancelled", s1.types.last)
    assertFalse(Files.exists(ws.resolve("a.txt")))
    // A foreground shell and a model call that never answers are cut off too.
    val (shell, s0) = run(request("run: sleep 30", ws, mode = RunMode.Yolo))
    waitFor(s0.types.contains("ToolStarted"))
    shell.cancel("enough")
    // A five-second bound shows the cancel does not wait out `sleep 30`.
    assertEquals(RunOutcome.Cancelled("enough"), Await.result(shell.outcome, 5.seconds))
    // A socket that listens but is never served holds the model call open without a reply.
    val silent = ServerSocket(0)
    try
      val (hung, _) = run(request("hello", ws, to = route.copy(baseUrl = s"http://127.0.0.1:${silent.getLocalPort}/v1")))
      // Gives the run time to reach the model call before the cancel.
      Thread.sleep(200)
      hung.cancel("no answer")
      assertEquals(RunOutcome.Cancelled("no answer"), Await.result(hung.outcome, 5.seconds))
    finally silent.close()

    // Binding then closing frees a port nothing listens on, so the connection is refused.
    val closed = ServerSocket(0)
    val port = closed.getLocalPort
    closed.close()
    val (down, s2) = run(request("hello", ws, to = route.copy(baseUrl = s"http://127.0.0.1:$port/v1")))
    outcome(down) match
      case RunOutcome.Failed(error) => assertTrue(error.contains("cannot reach the provider"), error)
      case other => fail(s"not a failure: $other")
    assertEquals("RunFailed", s2.types.last)
    val (unknown, _) = run(request("hello", ws, to = route.copy(model = "no-such-model")))
    outcome(unknown) match
      // The unknown model fails with the provider's 404 text.
      case RunOutcome.Failed(error) => assertTrue(error.contains("HTTP 404") && error.contains("does not exist"), error)
      case other => fail(s"not a failure: $other")

    Files.writeString(ws.resolve("some.txt"), "content")
    // With one turn, the read tool's result uses the only model call, so the run ends exhausted
    // with no answer.
    val (short, s3) = run(request("read: some.txt", ws, maxTurns = 1))
    assertTrue(outcome(short).isInstanceOf[RunOutcome.Exhausted])
    assertEquals("content", str(s3.first("ToolFinished"), "output"))
    assertEquals("RunExhausted", s3.types.last)
