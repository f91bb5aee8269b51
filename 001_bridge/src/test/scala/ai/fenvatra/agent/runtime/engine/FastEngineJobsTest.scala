package ai.fenvatra.agent.runtime.engine

import ai.fenvatra.agent.StandInProvider
import ai.fenvatra.agent.StandInProvider.eventually
import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents, OpenedSessions, SessionEventStream}
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.{Admit, RuntimeAgentChannel}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.engine.{BridgeEngineHost, EngineCallResult, EngineId, EngineRegistry, EngineSession}
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import ai.fenvatra.agent.stubs.LlmProviderStandIn
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

/** The built-in engine reached as the bridge reaches it: opened sessions, the engine runtime, the run loop, against the provider stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FastEngineJobsTest {
  /**
   * These stay null until `start` runs; the per-class lifecycle lets one instance keep them for
   * every test.
   */
  private var system: ActorSystem[Nothing] = null
  private var channel: RuntimeAgentChannel = null
  private var engines: EngineRegistry = null
  private var opened: OpenedSessions = null
  private var savedHome = ""
  /**
   * Created when the instance is built, before `start` points `user.home` at it.
   */
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  private val server = LlmProviderStandIn.start(0)
  private given Timeout = Timeout(20.seconds)
  private given ExecutionContext = ExecutionContext.global
  /**
   * An alias given with no parameters is initialised on first use, so it reads `system` after
   * `start` has set it.
   */
  private given RuntimeDispatchers = AgentRuntimeDispatchers(system)

  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-engine-test")
    channel = RuntimeAgentChannel(system, AgentRuntimeDispatchers(system))
    engines = new EngineRegistry
    // The engine's start is awaited, so the runtime is registered before any session is opened
    // through the registry.
    engines.register(await(FastEngine(channel).start(new BridgeEngineHost)))
    opened = new OpenedSessions(engines)
    StandInProvider.asDefault(system, server)
  }

  @AfterAll def stop(): Unit = {
    server.stop(0)
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    // Runs after termination, so nothing still running reads the temporary home.
    System.setProperty("user.home", savedHome)
  }

  /**
   * Waits longer than the 20-second ask timeout, so a timed-out ask surfaces as its own error.
   */
  private def await[A](f: Future[A]): A = Await.result(f, 60.seconds)

  /** A new session in `mode`, opened through the engine it is pinned to (none stored: the built-in one). */
  private def session(mode: String): (String, EngineSession) = {
    // `toOption.get` throws when creation is refused, which fails the test at its source.
    val id = await(MetaShard.ref(system).ask[Either[String, MetaEntity.CreateSessionResult]](
      MetaEntity.Cmd.CreateSession("default", None, None, None, _))).toOption.get.sessionId
    // The mode is set through the channel before the session is pinned and opened.
    await(channel.route(id, Command.SetMode(id, mode)))
    opened.pin(id, None)
    (id, opened.session(id))
  }


  /** The payload types of the session's log, in order. */
  private def logged(s: EngineSession): List[Json] =
    // Reads the whole log from seq 0; records whose envelope does not parse or has no `payload`
    // are dropped without error.
    await(s.events(0)).flatMap(r => parse(r.envelopeJson).toOption.flatMap(_.hcursor.downField("payload").focus))
  /**
   * A payload without a string `type` gives "", so comparisons fail instead of throwing.
   */
  private def kind(j: Json): String = j.hcursor.get[String]("type").getOrElse("")

  private def code(r: EngineCallResult): String = r match
    // A `Failed` result yields its error's `code`; any other result yields its `toString`, so a
    // wrong result shows up in the assertion message.
    case EngineCallResult.Failed(e) => e.hcursor.get[String]("code").getOrElse("")
    case other                      => other.toString

  @Test def aChatTurnRunsThroughTheEngine(): Unit = {
    val (sid, s) = session("agent")
    assertEquals(EngineId.Fast, opened.idOf(sid))
    // Streaming starts after the last event already logged, 0 when the log is empty, so earlier
    // events are not replayed.
    val from = await(s.events(0)).lastOption.fold(0L)(_.seq)
    val admit = await(s.submit(Command.SubmitUserMessage(sid, "c1", "hello there")))
    val runId = admit match
      case Admit.Accepted(id) => id
      case other              => fail(s"not accepted: $other")
    val out = new ByteArrayOutputStream()
    // The stream reads each session's log through `opened`, from the seq it asks for.
    val stream = SessionEventStream(channel, new JsonEvents(out), events = Some((id: String, seq: Long) => opened.session(id).events(seq)))
    await(stream.streamRun(sid, runId, from))
    // Keeps the `type` of every printed line that parses as JSON, in order.
    val types = out.toString(UTF_8).linesIterator.flatMap(parse(_).toOption).flatMap(_.hcursor.get[String]("type").toOption).toList
    assertTrue(types.contains("assistant_delta"))
    assertEquals("run_done", types.last)
    // `busy` can still be true just after `run_done` is printed, so it is polled.
    eventually("the run stays live")(!s.busy)
    assertEquals(List("hello there", "You said: hello there"), await(s.restore(None, 10)).rows.flatMap(_.content))
    assertFalse(s.childOpen())
  }

  @Test def steerQueueAndCallsReachTheLiveRun(): Unit = {
    val (sid, s) = session("yolo")
    // In yolo mode the "ask:" text makes the run put a question and wait. `targetId` is the run id
    // here.
    val runId = await(s.submit(Command.SubmitUserMessage(sid, "c1", "ask: which colour?"))).targetId
    // Waits until the run is blocked on the question, so it is still live for the calls below.
    eventually("no question asked")(logged(s).exists(kind(_) == "QuestionRequested"))
    assertEquals(Some(runId), s.liveRun)

    // DshSteer: into the live run.
    assertEquals(EngineCallResult.Admitted(Admit.Steered(runId)), await(s.call("steer", Json.obj("text" -> "blue, please".asJson))))
    // DshQueue: a message queued behind the run, edited, refused for an unknown item or action.
    val queued = await(s.submit(Command.SubmitUserMessage(sid, "c2", "next one")))
    assertEquals("queued", queued.status)
    val item = queued.targetId
    assertTrue(await(s.call("queue", Json.obj("itemId" -> item.asJson, "action" -> "update".asJson, "text" -> "next two".asJson)))
      .isInstanceOf[EngineCallResult.Value])
    // An unknown item comes back as an admitted rejection, while an unknown action is a `Failed`
    // with code "bad-action".
    assertEquals(EngineCallResult.Admitted(Admit.Rejected("no follow-up nope")),
      await(s.call("queue", Json.obj("itemId" -> "nope".asJson, "action" -> "remove".asJson))))
    assertEquals("bad-action", code(await(s.call("queue", Json.obj("itemId" -> item.asJson, "action" -> "shuffle".asJson)))))
    // DshCall: through the runtime, to the session the payload names.
    val runtime = engines.get(EngineId.Fast).get
    // The runtime finds the session from the payload's `sessionId`; the run is still busy because
    // the question is unanswered.
    val status = await(runtime.call("status", Json.obj("sessionId" -> sid.asJson)))
    assertEquals(EngineCallResult.Value(Json.obj("sessionId" -> sid.asJson, "busy" -> true.asJson, "liveRun" -> runId.asJson)), status)
    assertEquals("unknown-method", code(await(runtime.call("rewind", Json.obj("sessionId" -> sid.asJson)))))
    // A call without `sessionId` fails as "bad-request", while an unknown method name fails as
    // "unknown-method".
    assertEquals("bad-request", code(await(runtime.call("status", Json.obj()))))
    // Removes the queued item through the runtime; any `Value` reply counts as accepted.
    assertEquals("accepted", await(runtime.call("queue", Json.obj("sessionId" -> sid.asJson, "itemId" -> item.asJson,
      "action" -> "remove".asJson))) match { case EngineCallResult.Value(v) => "accepted"; case other => other.toString })

    // Closing the session ends its live run.
    await(opened.closeSession(sid, "closed by test"))
    eventually("the run was not cancelled")(logged(s).exists(kind(_) == "RunCancelled"))
    eventually("the run stays live")(!s.busy)
    // Steering an idle session starts a run.
    await(s.call("steer", Json.obj("text" -> "hello again".asJson))) match
      // With no live run, a steer starts a fresh run with a new id.
      case EngineCallResult.Admitted(Admit.Accepted(next)) => assertNotEquals(runId, next)
      case other                                           => fail(s"not started: $other")
    // On timeout, the message lists the transcript and the log's payload types.
    eventually(s"the steered run did not answer: ${await(s.restore(None, 10)).rows.flatMap(_.content)} ${logged(s).map(kind)}")(await(s.restore(None, 10)).rows.flatMap(_.content).exists(_.startsWith("You said: hello again")))
  }
}
