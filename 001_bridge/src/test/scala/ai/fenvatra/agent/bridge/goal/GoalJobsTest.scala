package ai.fenvatra.agent.bridge.goal

import ai.fenvatra.agent.StandInProvider
import ai.fenvatra.agent.StandInProvider.eventually
import ai.fenvatra.agent.bridge.meta.listLivingTasksCmd
import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents, SessionEventStream, SessionTurn}
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.{AgentChannel, RouteResult, RuntimeAgentChannel}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.loop.LoopHub
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{AgentListItem, GoalItem, MetaEntity, MetaShard, TeamItem, TeamMemberPlan}
import ai.fenvatra.agent.shard.session.{SessionEntity, SessionShard}
import ai.fenvatra.agent.stubs.LlmProviderStandIn
import ai.fenvatra.agent.workload.{ControlAck, WorkId, WorkloadHub, Workloads}
import io.circe.parser.parse
import io.circe.{ACursor, Json}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.slf4j.LoggerFactory

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * Goals as a client drives them: planned by the run loop's `goal` tool, listed, patched, confirmed
 * and run through their steps in the origin session against the provider stand-in, steered,
 * paused, resumed, cancelled, escalated and deleted through `GoalControl` with a real writer; living
 * tasks; a run cancelled through `Workloads.resolve`.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GoalJobsTest {
  private var system: ActorSystem[Nothing] = null
  private var channel: RuntimeAgentChannel = null
  private var control: GoalControl = null
  private var savedHome = ""
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  private val server = LlmProviderStandIn.start(0)
  /**
   * Handlers may write from other threads, so readers copy it under its lock.
   */
  private val out = new ByteArrayOutputStream()
  private val writer = new JsonEvents(out)
  private given Timeout = Timeout(20.seconds)
  /**
   * A given alias is initialised on first use, which comes after start has set system.
   */
  private given RuntimeDispatchers = AgentRuntimeDispatchers(system)

  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-goal-test")
    channel = RuntimeAgentChannel(system, AgentRuntimeDispatchers(system))
    // Started before any test resolves work through WorkloadHub.wiring.
    WorkloadHub.start(system)
    StandInProvider.asDefault(system, server)
    val commands = AgentRuntimeDispatchers(system).bridge.commands
    // One SessionTurn with a 10-second duration and a callback that schedules on the system
    // scheduler. Its other hooks do nothing. GoalControl gets this same instance for every session
    // id.
    val turn = new SessionTurn(10.seconds, (d, r) => system.scheduler.scheduleOnce(d, r)(using commands), () => (), () => (),
      (_, _, _) => (), () => ())
    // GoalControl gets the shared writer, a factory for SessionEventStreams that write to it, and
    // a lookup of a session's highest log seq.
    control = new GoalControl(system, writer, channel, commands, LoggerFactory.getLogger("goal-test"), _ => turn,
      () => SessionEventStream(channel, writer), sid => RuntimeDb.appendLog(system).sessionEvents.maxSeq(sid))
  }

  @AfterAll def stop(): Unit = {
    server.stop(0)
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)
  }

  private def await[A](f: Future[A]): A = Await.result(f, 60.seconds)


  private def lines: List[ACursor] =
    // Lines that fail to parse are skipped, not thrown.
    out.synchronized(out.toString(UTF_8)).linesIterator.flatMap(parse(_).toOption).map(_.hcursor: ACursor).toList
  private def str(c: ACursor, key: String): String = c.get[String](key).getOrElse("")

  /** The last `command_result` named `name`, after `f` wrote it. */
  private def result(name: String)(f: => Future[Unit]): ACursor = {
    // Counting first limits the search to what f writes, so older results of the same name are
    // ignored. last throws if f wrote none.
    val before = lines.size
    await(f)
    lines.drop(before).filter(l => str(l, "type") == "command_result" && str(l, "name") == name).last
  }

  private def parsed(buffer: ByteArrayOutputStream): List[ACursor] =
    buffer.synchronized(buffer.toString(UTF_8)).linesIterator.flatMap(parse(_).toOption).map(_.hcursor: ACursor).toList

  /** A client following the session's goal from `fromSeq` until the goal finishes: the lines it reads once it finished. */
  private def follow(sessionId: String, fromSeq: Long): Future[List[ACursor]] = {
    val buffer = new ByteArrayOutputStream()
    // streamGoal completes when the goal finishes, and only then is the buffer parsed, so the list
    // holds everything streamed from fromSeq on.
    SessionEventStream(channel, new JsonEvents(buffer)).streamGoal(sessionId, fromSeq).map(_ => parsed(buffer))(using ExecutionContext.global)
  }

  private def goalLines(read: List[ACursor], goalId: String): List[ACursor] =
    read.filter(l => str(l, "type") == "goal_updated" && str(l, "goalId") == goalId)

  /**
   * Read just before a command, this is the seq a follower starts from, so it sees only later
   * updates.
   */
  private def maxSeq(sessionId: String): Long = await(RuntimeDb.appendLog(system).sessionEvents.maxSeq(sessionId))

  /** The statuses in the session log's goal updates of `goalId`, each change once. */
  private def loggedStatuses(sessionId: String, goalId: String): List[String] =
    // Reads the whole log from seq 0 and keeps the GoalUpdated payloads for goalId. Repeats are
    // collapsed: running, running, passed gives running, passed.
    await(channel.events(sessionId, 0)).map(e => parse(e.envelopeJson).toOption.get.hcursor.downField("payload"))
      .filter(p => p.get[String]("type").contains("GoalUpdated") && p.get[String]("goalId").contains(goalId))
      .map(str(_, "status")).foldLeft(List.empty[String])((acc, s) => if acc.lastOption.contains(s) then acc else acc :+ s)

  private def newSession(mode: String): String = {
    // Creates a session in project "default" and then sets its mode. Tests pass "agent" or "yolo".
    val id = await(MetaShard.ref(system).ask[Either[String, MetaEntity.CreateSessionResult]](
      MetaEntity.Cmd.CreateSession("default", None, None, None, _))).toOption.get.sessionId
    route(id, Command.SetMode(id, mode))
    id
  }

  private def route(sessionId: String, cmd: Command): RouteResult = await(channel.route(sessionId, cmd))

  /** A user turn streamed to the end through a writer of its own. */
  private def turn(sessionId: String, text: String): List[ACursor] = {
    // Taken before the message is routed, so streamRun replays this turn from its start.
    val from = await(RuntimeDb.appendLog(system).sessionEvents.maxSeq(sessionId))
    val accepted = route(sessionId, Command.SubmitUserMessage(sessionId, "c1", text))
    val buffer = new ByteArrayOutputStream()
    await(SessionEventStream(channel, new JsonEvents(buffer)).streamRun(sessionId, accepted.targetId, from))
    parsed(buffer)
  }

  /** Plans a goal through the run loop's `goal` tool; its id. */
  private def plan(sessionId: String, name: String, statement: String): String = {
    val planned = turn(sessionId, s"goal: $name | $statement")
    val update = planned.find(l => str(l, "type") == "goal_updated").get
    assertEquals("awaiting_confirm", str(update, "status"))
    assertEquals(name, str(update, "name"))
    assertTrue(planned.exists(l => str(l, "type") == "tool_finished" && l.focus.get.noSpaces.contains("status=awaiting_confirm")))
    str(update, "goalId")
  }

  private def goal(goalId: String): GoalItem =
    await(MetaShard.ref(system).ask[Either[String, GoalItem]](MetaEntity.Cmd.GoalStatus(goalId, _))).toOption.get

  private def userMessages(sessionId: String): List[String] =
    // Goal steps are posted as user messages, which is how tests see which steps began.
    await(channel.loadSessionMessages(sessionId)).filter(_.role == "user").flatMap(_.content)

  @Test def aPlannedGoalIsListedConfirmedAndPassesItsSteps(): Unit = {
    val sid = newSession("agent")
    val goalId = plan(sid, "Tidy notes", "Tidy the notes folder")
    val listed = result("ListGoals")(control.listGoalsCmd(None, Some("awaiting_confirm"), None, None))
    assertTrue(listed.downField("goals").values.get.exists(_.hcursor.get[String]("id").contains(goalId)))
    // The loop refuses to start a goal that has not been confirmed.
    val early = await(LoopHub.startGoalAsk(goalId)(using system, summon[Timeout], ExecutionContext.global))
    assertFalse(early.ok)
    assertTrue(early.detail.contains("only a confirmed goal starts"))

    // `/confirm-goal` without an id confirms the session's goal that awaits confirmation.
    val client = follow(sid, maxSeq(sid))
    // The empty id argument confirms the session's goal that is awaiting confirmation.
    val confirmed = result("ConfirmGoal")(control.handleConfirmGoalSlash("", sid))
    assertEquals("accepted", str(confirmed, "status"))
    val read = await(client)
    val seen = goalLines(read, goalId)
    assertEquals(("passed", "finished"), (str(seen.last, "status"), str(seen.last, "phase")))
    // The planned goal has two steps. Statuses go only from running to passed, and step-2 shows up
    // in some currentStepIds.
    assertEquals(List("running", "passed"), seen.map(str(_, "status")).distinct)
    assertTrue(seen.exists(l => l.downField("currentStepIds").values.exists(_.exists(_.asString.contains("step-2")))))
    assertTrue(read.exists(l => str(l, "type") == "turn_started" && str(l, "goalId") == goalId && str(l, "goalStatus") == "passed"))

    val steps = userMessages(sid).filter(_.contains("Step "))
    assertEquals(2, steps.size)
    assertTrue(steps.head.contains("Step 1 of 2 (work):\nTidy the notes folder"))
    val done = goal(goalId)
    assertEquals("passed", done.status)
    assertTrue(done.resultSummary.exists(_.startsWith("You said: Goal \"Tidy notes\"")))
    assertEquals("passed", str(result("GoalStatus")(control.goalStatusCmd(goalId, None, None)), "message"))
    // A goal that ended keeps its status.
    assertEquals(Left(s"goal $goalId is passed"), await(MetaShard.ref(system).ask[Either[String, GoalItem]](
      MetaEntity.Cmd.UpdateGoal(goalId, MetaEntity.GoalUpdate(status = Some("running")), _))).map(_.status))
  }

  @Test def aLiveGoalIsSteeredPausedResumedAndAnotherCancelledAndDeleted(): Unit = {
    val sid = newSession("yolo")
    val goalId = plan(sid, "Two things", "Do two things")
    // A user run waits for an answer, so the goal's first step waits for it to end.
    val hold = route(sid, Command.SubmitUserMessage(sid, "c2", "ask: hold on?"))
    // A def, so each call rereads the log.
    def question = await(channel.events(sid, 0)).map(e => parse(e.envelopeJson).toOption.get.hcursor.downField("payload"))
      .find(p => p.get[String]("type").contains("QuestionRequested"))
    eventually("the question")(question.nonEmpty)
    val client = follow(sid, maxSeq(sid))
    assertEquals("accepted", str(result("ConfirmGoal")(control.confirmGoalCmd(goalId, None, None)), "status"))
    assertEquals("running", goal(goalId).status)
    assertEquals("accepted", str(result("SteerGoal")(control.steerGoalCmd(goalId, "mind the tests", None, None)), "status"))
    assertEquals("accepted", str(result("PauseGoal")(control.pauseGoalCmd(goalId, None, None)), "status"))
    // A second pause of the same goal returns error.
    assertEquals("error", str(result("PauseGoal")(control.pauseGoalCmd(goalId, None, None)), "status"))
    eventually("the goal to be paused")(goal(goalId).status == "paused")
    // Answering lets the user run complete, and the paused goal then stops at its step boundary.
    route(sid, Command.AnswerQuestion(sid, hold.targetId, str(question.get, "questionId"), None, Some("go")))
    eventually("the user run to end")(await(RuntimeDb.tables(system).read(_.runs.byId(hold.targetId))).flatMap(_.status).contains("completed"))
    // Gives a step half a second to start, if it wrongly would, before checking that none did.
    Thread.sleep(500)
    // Paused at the step boundary: no step has started.
    assertFalse(userMessages(sid).exists(_.contains("Step 1")))
    assertEquals("accepted", str(result("ResumeGoal")(control.resumeGoalCmd(goalId, None, None)), "status"))
    val read = goalLines(await(client), goalId)
    assertEquals("passed", goal(goalId).status)
    // The steering note is carried in step 1's message.
    assertTrue(userMessages(sid).find(_.contains("Step 1 of 2")).exists(_.contains("Note from the user: mind the tests")))
    assertEquals(List("running", "paused", "running", "passed"),
      read.map(str(_, "status")).foldLeft(List.empty[String])((acc, s) => if acc.lastOption.contains(s) then acc else acc :+ s))

    // A goal whose step asks a question is cancelled while the step waits, then deleted.
    val other = plan(sid, "Ask first", "Ask before acting")
    // The patch replaces the acceptance and the workflow with a single check step whose "ask:"
    // task keeps its run waiting.
    val patched = result("PatchGoal")(control.patchGoalCmd(other,
      """{"acceptance":"the user agreed","workflow":{"nodes":[{"id":"s1","use":"check","task":"ask: may I go on?"}]}}""", None, None))
    assertEquals("accepted", str(patched, "status"))
    assertEquals("the user agreed", patched.downField("goal").get[String]("acceptance").getOrElse(""))
    // Not awaited. The next line polls for the step run instead.
    control.confirmGoalCmd(other, None, None)
    eventually("the step run")(goal(other).activeRunIds.nonEmpty)
    val stepRun = goal(other).activeRunIds.head
    assertEquals("accepted", str(result("CancelGoal")(control.cancelGoalCmd(other, None, None)), "status"))
    eventually("the goal to be cancelled")(goal(other).status == "cancelled")
    eventually("the step run to be cancelled")(
      await(RuntimeDb.tables(system).read(_.runs.byId(stepRun))).flatMap(_.status).contains("cancelled"))
    // Steering a cancelled goal returns error.
    assertEquals("error", str(result("SteerGoal")(control.steerGoalCmd(other, "too late", None, None)), "status"))
    val deleted = result("DeleteGoal")(control.deleteGoalCmd(other, None, None))
    assertEquals(("deleted", "accepted"), (str(deleted, "message"), str(deleted, "status")))
    // After deletion, asking for the goal's status returns error.
    assertEquals("error", str(result("GoalStatus")(control.goalStatusCmd(other, None, None)), "status"))
  }

  @Test def aBlockedGoalIsListedAsLivingAndItsEscalationAnswered(): Unit = {
    val meta = MetaShard.ref(system)
    val team = await(meta.ask[Either[String, TeamItem]](MetaEntity.Cmd.CreateTeam("crew", "default", None, None,
      List(TeamMemberPlan("worker", "work", None, None)), _))).toOption.get
    val worker = team.members.head.agentId
    def setModel(model: String) = await(meta.ask[Either[String, AgentListItem]](
      MetaEntity.Cmd.UpdateAgent(worker, None, Some(model), None, None, None, None, None, _)))
    // With this model the worker's step run fails, and the goal blocks with run_failed, as
    // asserted below.
    setModel("gone-model")
    val sid = newSession("yolo")

    val failing = plan(sid, "Doomed", "Cannot be done")
    // Assigning the team makes the steps run on its worker agent, as checked at the end of this
    // test.
    await(control.patchGoalCmd(failing, s"""{"teamId":"${team.id}"}""", None, None))
    control.confirmGoalCmd(failing, None, None)
    eventually("the goal to block")(goal(failing).status == "blocked")
    assertEquals(List("resume", "fail"), goal(failing).escalateActions)
    // Context values that listLivingTasksCmd needs.
    given AgentChannel = channel
    given JsonEvents = writer
    given ActorSystem[?] = system
    val living = result("ListLivingTasks")(listLivingTasksCmd(None, None))
    // Walks from livingTasks to sessions to goals to find the failing goal.
    val branch = living.downField("livingTasks").values.get.flatMap(_.hcursor.downField("sessions").values.get)
      .flatMap(_.hcursor.downField("goals").values.get).map(_.hcursor).find(g => str(g, "goalId") == failing).get
    assertEquals(("escalated", "run_failed"), (str(branch, "phase"), str(branch, "escalateKind")))
    assertEquals("worker", branch.downField("team").downField("members").downArray.get[String]("name").getOrElse(""))
    assertEquals("accepted", str(result("EscalateFail")(control.escalateFailCmd(failing, None, None)), "status"))
    // The goal's loop ends it, so its last update is in the log by the time the answer comes.
    assertEquals(List("awaiting_confirm", "running", "blocked", "failed"), loggedStatuses(sid, failing))

    val retried = plan(sid, "Retried", "Works once fixed")
    await(control.patchGoalCmd(retried, s"""{"teamId":"${team.id}"}""", None, None))
    control.confirmGoalCmd(retried, None, None)
    eventually("the goal to block")(goal(retried).status == "blocked")
    // A blocked goal cannot be paused.
    assertEquals("error", str(result("PauseGoal")(control.pauseGoalCmd(retried, None, None)), "status"))
    // Restoring a working model before resuming lets step 1 run again and complete.
    setModel("standin-small")
    assertEquals("accepted", str(result("EscalateResume")(control.escalateResumeCmd(retried, None, None)), "status"))
    eventually("the goal to pass")(goal(retried).status == "passed")
    def runs = await(RuntimeDb.tables(system).read(_.runs.bySession(sid))).filter(_.goalId.contains(retried))
    // Waits until no step-1 run is still running before reading their statuses.
    eventually("the step runs to end")(runs.filter(_.stepId.contains("step-1")).forall(_.status.exists(_ != "running")))
    assertEquals(Some(worker), runs.find(_.stepId.contains("step-1")).flatMap(_.agentId))
    // The step-1 runs: the first attempt failed and the retry completed.
    assertEquals(List("failed", "completed"), runs.filter(_.stepId.contains("step-1")).flatMap(_.status).toList)
  }

  @Test def aRunResolvedAsWorkIsCancelledThroughItsHandle(): Unit = {
    val sid = newSession("yolo")
    // "ask:" keeps the run waiting, so it is still live to resolve.
    val run = route(sid, Command.SubmitUserMessage(sid, "c3", "ask: wait?")).targetId
    val handle = await(Workloads.resolve(WorkId.run(run), sid, WorkloadHub.wiring)).toOption.get
    // A run's handle answers pause with Unsupported but accepts cancel.
    assertEquals(ControlAck.Unsupported("pause"), await(handle.control.pause()))
    assertEquals(ControlAck.Accepted, await(handle.control.cancel("user stop")))
    // Awaiting the cancelled run gives Left with the cancel reason.
    assertEquals(Left("cancelled: user stop"),
      await(SessionShard.ref(system, sid).ask[Either[String, String]](SessionEntity.Cmd.AwaitRun(run, _))))
    // A cancelled run no longer resolves, and neither does an unknown goal id.
    assertTrue(await(Workloads.resolve(WorkId.run(run), sid, WorkloadHub.wiring)).isLeft)
    assertTrue(await(Workloads.resolve(WorkId.goal("no-such-goal"), sid)(using WorkloadHub.wiring)).isLeft)
  }
}
