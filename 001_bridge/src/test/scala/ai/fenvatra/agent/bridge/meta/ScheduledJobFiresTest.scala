package ai.fenvatra.agent.bridge.meta

import ai.fenvatra.agent.StandInProvider
import ai.fenvatra.agent.StandInProvider.eventually
import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents}
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import ai.fenvatra.agent.stubs.LlmProviderStandIn
import ai.fenvatra.agent.workload.{FireLanded, WorkId, WorkloadHub}
import io.circe.ACursor
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.time.{Clock, Duration, Instant}
import java.util.concurrent.CopyOnWriteArrayList
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}
import scala.jdk.CollectionConverters.*

/**
 * Scheduled jobs that fire, through `runMeta` with a real writer and the scheduler started by
 * `WorkloadHub.start` on a clock two minutes ahead, against the provider stand-in: each firing is
 * a run of the job's prompt in its session and a row of the job's runs.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScheduledJobFiresTest {
  private var system: ActorSystem[Nothing] = null
  private var savedHome = ""
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  /**
   * Started when the class is constructed and shared by both tests; `stop` shuts it down.
   */
  private val server = LlmProviderStandIn.start(0)
  /**
   * A copy-on-write list, because fire notices arrive from scheduler threads while the tests read
   * it.
   */
  private val landed = CopyOnWriteArrayList[FireLanded]()
  private given Timeout = Timeout(20.seconds)

  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-jobs-test")
    StandInProvider.asDefault(system, server)
    // Registered before the scheduler starts, so no firing is missed.
    WorkloadHub.onFireLanded(l => landed.add(l))
    // The scheduler's now is two minutes ahead of real time. The cron test relies on this: it
    // expects the next firing more than 60 seconds past the real now.
    WorkloadHub.start(system, Clock.offset(Clock.systemUTC(), Duration.ofMinutes(2)))
  }

  @AfterAll def stop(): Unit = {
    server.stop(0)
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)
  }

  /**
   * Allows 60 seconds, since these calls may wait on provider runs.
   */
  private def await[A](f: Future[A]): A = Await.result(f, 60.seconds)


  /** The command results `runMeta` writes for `c`. */
  private def meta(c: Command): List[ACursor] = {
    given ActorSystem[?] = system
    given RuntimeDispatchers = AgentRuntimeDispatchers(system)
    // All lines are returned. A create with `fireImmediately` writes two results, "created" and
    // then "fired".
    val out = new ByteArrayOutputStream()
    given JsonEvents = new JsonEvents(out)
    await(runMeta(c))
    out.toString(UTF_8).linesIterator.map(l => parse(l).toOption.get.hcursor: ACursor).toList
  }

  private def str(c: ACursor, path: String*): String = path.foldLeft(c)(_.downField(_)).as[String].getOrElse("")

  private def newSession(): String =
    await(MetaShard.ref(system).ask[Either[String, MetaEntity.CreateSessionResult]](
      MetaEntity.Cmd.CreateSession("default", None, None, None, _))).toOption.get.sessionId

  /**
   * Creates a `session_loop` job in UTC that runs `prompt` in `session`; the prompt doubles as the
   * job's name.
   */
  private def create(session: String, cron: String, prompt: String, fireImmediately: Boolean = false): List[ACursor] =
    meta(Command.CreateScheduledJob("session_loop", cron, "UTC", true, "prompt", None, Some(prompt), None, None, Some(prompt),
      fireImmediately, Some(session), None, None, None))

  private def runs(jobId: String): List[ACursor] =
    // Reads the final result line; `values.get` throws if it carries no `scheduledJobRuns` array.
    meta(Command.ListScheduledJobRuns(jobId, None, None)).last.downField("scheduledJobRuns").values.get.map(_.hcursor: ACursor).toList

  private def messages(session: String): List[String] =
    // Reads up to 100 messages of the session's channel, takes the first element of the returned
    // pair, and keeps the messages that have content.
    await(RuntimeDb.tables(system, AgentRuntimeDispatchers(system)).read(_.channel.messages(session, 100, None)._1)).flatMap(_.content).toList

  @Test def aJobFiredNowLandsItsPromptAsARunOfItsSession(): Unit = {
    val session = newSession()
    // "0 0 1 1 *" is due only at midnight on 1 January, so the firings seen here come from
    // fire-now.
    val jobId = str(create(session, "0 0 1 1 *", "nightly check").last.downField("scheduledJobs").downN(0), "id")
    val fired = meta(Command.FireNowScheduledJob(jobId, None, None)).last
    assertEquals("accepted", str(fired, "status"))
    val row = fired.downField("scheduledJobRuns").downN(0)
    val runId = str(row, "runId")
    assertEquals((session, "running"), (str(row, "sessionId"), str(row, "status")))
    // The fire-now reply already reports its run as landed, keyed by the run's work id, with the
    // prompt.
    assertTrue(landed.asScala.contains(FireLanded(WorkId.run(runId), session, None, "nightly check")))
    eventually("the run to be recorded as completed")(runs(jobId).exists(r => str(r, "status") == "completed"))
    val done = runs(jobId).head
    assertEquals((runId, "You said: nightly check"), (str(done, "runId"), str(done, "summary")))
    assertEquals(List("nightly check", "You said: nightly check"), messages(session))
    def run = await(RuntimeDb.tables(system, AgentRuntimeDispatchers(system)).read(_.runs.byId(runId))).get
    eventually("the run row to end")(!run.status.contains("running"))
    // The run row's trigger key ties it to the job as "scheduled:<jobId>".
    assertEquals((Some(s"scheduled:$jobId"), Some("completed")), (run.triggerKey, run.status))
    // The firing was pushed to the session as a task update.
    val events = await(RuntimeDb.appendLog(system).sessionEvents.after(session, 0)).map(e => parse(e.envelopeJson).toOption.get.hcursor)
    assertTrue(events.exists(e => e.downField("payload").get[String]("type").contains("TaskUpdated") &&
      e.downField("payload").get[String]("taskId").contains(jobId)))

    // A job created with fireImmediately fires once at once.
    val immediate = create(newSession(), "0 0 1 1 *", "first look", fireImmediately = true)
    // Compares only the first word of each message, "created" then "fired".
    assertEquals(List("created", "fired"), immediate.map(str(_, "message").takeWhile(_ != ' ')))
    assertEquals(1, runs(str(immediate.head.downField("scheduledJobs").downN(0), "id")).size)
  }

  @Test def anActiveJobFiresAtItsCronTimeAndAPausedOneDoesNot(): Unit = {
    val session = newSession()
    val active = str(create(session, "* * * * *", "minute check").last.downField("scheduledJobs").downN(0), "id")
    // Paused before its cron makes it due.
    val other = newSession()
    // Given a yearly cron so it isn't due before the pause below.
    val paused = str(create(other, "0 0 1 1 *", "never now").last.downField("scheduledJobs").downN(0), "id")
    meta(Command.PauseScheduledJob(paused, None, None))
    // The cron turns every-minute while the job is paused, so only the pause holds it back.
    meta(Command.UpdateScheduledJobCron(paused, "* * * * *", None, None, None))
    eventually("the cron firing")(runs(active).exists(r => str(r, "status") == "completed"))
    val row = runs(active).head
    assertEquals(session, str(row, "sessionId"))
    assertTrue(messages(session).contains("You said: minute check"))
    // The next firing is the cron's next minute after the scheduler's clock.
    val job = meta(Command.ListScheduledJobs(None, Some(session), None, None, None, None)).last.downField("scheduledJobs").downN(0)
    // The next firing comes from the scheduler's clock, two minutes ahead, so it lands more than
    // 60 seconds after the real now.
    assertTrue(Instant.parse(str(job, "nextFireAt")).isAfter(Instant.now().plusSeconds(60)))

    // Leaves the scheduler time in which a due, unpaused job would have fired.
    Thread.sleep(2500)
    assertEquals(Nil, runs(paused))
    val refused = meta(Command.FireNowScheduledJob(paused, None, None)).last
    // Fire-now refuses a paused job.
    assertEquals(("error", s"scheduled job $paused is paused"), (str(refused, "status"), str(refused, "message")))
    assertEquals(Nil, messages(other))
    meta(Command.ResumeScheduledJob(paused, None, None))
    // Once resumed, the every-minute cron fires it.
    eventually("the resumed job's firing")(runs(paused).nonEmpty)
  }
}
