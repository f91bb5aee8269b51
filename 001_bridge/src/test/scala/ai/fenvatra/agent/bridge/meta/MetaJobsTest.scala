/*
 * Drives each meta command handler end to end, covering settings, providers, rules, teams, agents,
 * scheduled jobs and projects. It uses one actor system, started once for the class under a
 * temporary home directory. `run` hands a handler a `JsonEvents` writer over an in-memory buffer
 * and parses each line it wrote into a cursor. `meta` routes a `Command` through `runMeta` and
 * keeps the last line, and `str` reads a string field from a result. The project test terminates
 * the system and starts a new one, so `system` is replaced and `dispatchers` is rebuilt on each
 * use.
 */
package ai.fenvatra.agent.bridge.meta

import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents}
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.AgentAttachProtocol.TeamMemberInput
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import ai.fenvatra.agent.stubs.LlmProviderStandIn
import io.circe.{ACursor, Json}
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

/** The meta jobs, each through its handler with a real writer, the actor system and the provider stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MetaJobsTest {
  /**
   * A var because the restart test replaces it; `stop` terminates whichever system is current.
   */
  private var system: ActorSystem[Nothing] = null
  private var savedHome = ""
  /**
   * With PER_CLASS this is created once for all tests; `toRealPath` resolves symlinks in the temp
   * path.
   */
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  /**
   * Used by every `ask` to the shards below.
   */
  private given Timeout = Timeout(20.seconds)

  /**
   * `user.home` is redirected before the system starts, because the store lives under it: the
   * project test resolves `.fast/.default_project` beneath `home`.
   */
  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-meta-test")
  }

  /**
   * Restores the saved home only after termination, so later test classes in the same JVM see the
   * real one.
   */
  @AfterAll def stop(): Unit = {
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)
  }

  /**
   * Allows 30 seconds, longer than the 20-second ask timeout, so a timed-out ask fails with its
   * own error.
   */
  private def await[A](f: Future[A]): A = Await.result(f, 30.seconds)
  /**
   * A def rather than a val, so it is built from the live system after the restart test swaps it.
   */
  private def dispatchers: RuntimeDispatchers = AgentRuntimeDispatchers(system)

  /** The command results a handler writes. */
  private def run(work: JsonEvents => Future[Unit]): List[ACursor] = {
    // A fresh buffer per call keeps each handler's lines apart from any other call's.
    val out = new ByteArrayOutputStream()
    await(work(new JsonEvents(out)))
    // Every line must parse as JSON; `toOption.get` throws on a malformed line and fails the test.
    // No output gives Nil.
    out.toString(UTF_8).linesIterator.map(l => parse(l).toOption.get.hcursor: ACursor).toList
  }

  /**
   * Supplies the givens `runMeta` needs and keeps only the final line as the command's result;
   * `last` throws if nothing was written.
   */
  private def meta(c: Command): ACursor = {
    given ActorSystem[?] = system
    given RuntimeDispatchers = dispatchers
    run(w => { given JsonEvents = w; runMeta(c) }).last
  }

  /**
   * Folds `downField` over the path; a missing field or non-string value yields "" instead of
   * failing, which the scheduled-job test relies on.
   */
  private def str(c: ACursor, path: String*): String = path.foldLeft(c)(_.downField(_)).as[String].getOrElse("")

  @Test def settingsPatchMergesAndGetReadsBack(): Unit = {
    val s = system
    // Each patch is read from the first line its handler writes.
    def patch(json: String) = run(w => patchSettingsCmd("global", None, "models", json, None, None, None, s, w, dispatchers)).head
    assertEquals("accepted", str(patch("""{"default":"a","limits":{"turns":5,"tokens":9}}"""), "status"))
    // This is a merge patch. From {"default":"a","limits":{"turns":5,"tokens":9}}, the null
    // removes tokens, depth is added and turns stays, giving the payload checked below.
    patch("""{"limits":{"tokens":null,"depth":2}}""")
    val got = run(w => getSettingsCmd("global", None, None, None, s, w, dispatchers)).head
    assertEquals("1 namespaces", str(got, "message"))
    val payload = got.downField("settings").downN(0).downField("payload").focus.get
    assertEquals(parse("""{"default":"a","limits":{"turns":5,"depth":2}}""").toOption.get, payload)
    // A non-object patch such as "[1]" comes back with status error.
    assertEquals("error", str(patch("[1]"), "status"))
  }

  @Test def providersWorkAgainstTheStandInAndReportAClosedPort(): Unit = {
    val s = system
    // Port 0 lets the OS pick a free port, read back from the server's address.
    val server = LlmProviderStandIn.start(0)
    try {
      val base = s"http://127.0.0.1:${server.getAddress.getPort}/v1"
      val up = run(w => upsertProviderCmd(None, None, "local", Some(base), None, None, Some("sk-test"),
        Some("""[{"id":"standin-small"}]"""), None, None, s, w, dispatchers)).head
      val id = str(up.downField("providers").downN(0), "id")
      // The key "sk-test" is expected to be reported by its last four characters, "test".
      assertEquals("test", str(up.downField("providers").downN(0), "last4"))
      // The provider was created with only standin-small. The test expects this patch to add
      // standin-large, disabled, giving 2 models with 1 enabled.
      val patched = run(w => patchProviderModelsCmd(id, """{"standin-large":{"enabled":false}}""", None, None, s, w, dispatchers)).head
      assertEquals(2, patched.downField("providers").downN(0).downField("modelCount").as[Int].toOption.get)
      assertEquals(1, patched.downField("providers").downN(0).downField("enabledModelCount").as[Int].toOption.get)
      val tested = run(w => testProviderCmd(id, None, None, s, w, dispatchers)).head
      assertEquals("ok", str(tested, "message"))
      // "LARGE" finds "standin-large", so the search is expected to ignore case.
      val found = run(w => searchProviderModelsCmd(id, "LARGE", None, None, s, w, dispatchers)).head
      assertEquals("standin-large", str(found.downField("searchModels").downN(0), "modelId"))
      val off = run(w => setProviderEnabledCmd(id, false, None, None, s, w, dispatchers)).head
      assertEquals(false, off.downField("providers").downN(0).downField("enabled").as[Boolean].toOption.get)
      assertEquals("1 providers", str(run(w => listProvidersCmd(None, None, s, w, dispatchers)).head, "message"))
      assertEquals("accepted", str(run(w => deleteProviderCmd(id, None, None, s, w, dispatchers)).head, "status"))
      // Deleting the same id a second time is an error.
      assertEquals("error", str(run(w => deleteProviderCmd(id, None, None, s, w, dispatchers)).head, "status"))

      // Binds a free port and closes it at once, giving a base URL where nothing is listening.
      val closed = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
      val dead = str(run(w => upsertProviderCmd(None, None, "gone", Some(s"http://127.0.0.1:$closed/v1"), None, None, None,
        None, None, None, s, w, dispatchers)).head.downField("providers").downN(0), "id")
      val failed = run(w => testProviderCmd(dead, None, None, s, w, dispatchers)).head
      assertEquals("error", str(failed, "message"))
      // The connectivity test probes `<base>/models`, and its failure detail names that URL.
      assertTrue(str(failed.downField("providers").downN(0), "statusDetail").contains(s"cannot reach http://127.0.0.1:$closed/v1/models"))
      assertEquals("error", str(run(w => searchProviderModelsCmd(dead, "x", None, None, s, w, dispatchers)).head, "status"))
    } finally server.stop(0)
  }

  /**
   * Three rules are added: one for project p1, one global and one for p2.
   */
  @Test def rulesAddListToggleAndRemove(): Unit = {
    val added = meta(Command.AddRule("project", "be terse", Some("p1"), None, None))
    val id = str(added.downField("rules").downN(0), "id")
    meta(Command.AddRule("global", "use tabs", None, None, None))
    meta(Command.AddRule("project", "other project", Some("p2"), None, None))
    assertEquals("accepted", str(meta(Command.SetRuleEnabled(id, false, None, None)), "status"))
    val listed = meta(Command.ListRules(None, Some("p1"), None, None))
    // Listing for p1 counts 2: the p1 rule plus the global one, but not p2's.
    assertEquals("2 rules", str(listed, "message"))
    assertEquals(false, listed.downField("rules").downN(0).downField("enabled").as[Boolean].toOption.get)
    assertEquals("accepted", str(meta(Command.RemoveRule(id, None, None)), "status"))
    val missing = meta(Command.RemoveRule(id, None, None))
    // Removing a rule already removed reports the id as not found.
    assertEquals(("error", s"rule $id not found"), (str(missing, "status"), str(missing, "message")))
  }

  @Test def teamsCreateUpdateArchiveCopyPromoteAndDelete(): Unit = {
    val created = meta(Command.CreateTeam("core", "p1", Some("the core"), None,
      List(TeamMemberInput("lead", "lead", Some("plan"), Some("standin-large")), TeamMemberInput("dev", "worker", None, None)), None, None))
    val team = created.downField("team")
    val id = str(team, "id")
    // Members come back in the order given.
    assertEquals(List("lead", "dev"), team.downField("members").as[List[Json]].toOption.get.map(_.hcursor.get[String]("name").toOption.get))
    val lead = str(team.downField("members").downN(0), "agentId")
    // The lead's member input named a model, and the agent created for it carries that model.
    assertEquals("standin-large", str(meta(Command.GetAgent(lead, None, None)).downField("agent"), "model"))
    // The member list is replaced, not merged: one member remains.
    val updated = meta(Command.UpdateTeam(id, Some("core2"), None, Some(List(TeamMemberInput("solo", "worker", None, None))), None, None))
    assertEquals(("core2", 1), (str(updated, "team", "name"), updated.downField("team").downField("members").as[List[Json]].toOption.get.size))
    assertEquals("archived", str(meta(Command.ArchiveTeam(id, None, None)), "team", "status"))
    // An archived team is left out when the list filters on active.
    assertEquals("0 teams", str(meta(Command.ListTeams(Some("p1"), Some("active"), None, None)), "message"))
    assertEquals("active", str(meta(Command.UnarchiveTeam(id, None, None)), "team", "status"))
    val copy = meta(Command.SaveAsTeam(id, None, None, None)).downField("team")
    assertEquals("core2 copy", str(copy, "name"))
    // The copy gets new agents rather than sharing the original's.
    assertNotEquals(str(updated.downField("team").downField("members").downN(0), "agentId"), str(copy.downField("members").downN(0), "agentId"))
    assertEquals("renamed", str(meta(Command.PromoteTeam(id, Some("renamed"), None, None)), "team", "name"))
    // Project p1 now holds two teams: the renamed original and its copy.
    assertEquals("2 teams", str(meta(Command.ListTeams(Some("p1"), None, None, None)), "message"))
    assertEquals("accepted", str(meta(Command.DeleteTeam(id, None, None)), "status"))
    assertEquals("error", str(meta(Command.GetTeam(id, None, None)), "status"))
  }

  @Test def agentsCreateUpdateCloneArchiveAndDelete(): Unit = {
    val team = str(meta(Command.CreateTeam("t", "p3", None, None, Nil, None, None)), "team", "id")
    val id = str(meta(Command.CreateAgent("ana", "p3", Some("m1"), Some("worker"), None, Some("brief"), None, None)), "agent", "id")
    val updated = meta(Command.UpdateAgent(id, None, Some("m2"), None, None, None, Some("be kind"), Some(3), None, None)).downField("agent")
    // Only the changed model appears in `declarationJson`; the instructions and the number given
    // beside it do not.
    assertEquals(("ana", "m2", """{"model":"m2"}"""), (str(updated, "name"), str(updated, "model"), str(updated, "declarationJson")))
    val cloned = meta(Command.CloneAgent(id, team, Some("ana2"), None, None)).downField("agent")
    // The clone moves into the team and keeps the source's model and task brief.
    assertEquals((team, "m2", "brief"), (str(cloned, "teamId"), str(cloned, "model"), str(cloned, "taskBrief")))
    assertEquals("error", str(meta(Command.CloneAgent(id, "no-team", None, None, None)), "status"))
    assertEquals("archived", str(meta(Command.ArchiveAgent(id, None, None)), "agent", "status"))
    // The source agent was created with no team, so only the clone is counted for `team`.
    assertEquals("1 agents", str(meta(Command.ListAgents(Some(team), None, None, false)), "message"))
    assertEquals("active", str(meta(Command.UnarchiveAgent(id, None, None)), "agent", "status"))
    assertEquals("accepted", str(meta(Command.DeleteAgent(id, None, None)), "status"))
    assertEquals("error", str(meta(Command.GetAgent(id, None, None)), "status"))
  }

  @Test def scheduledJobsFollowTheirLifecycleAndTellTheirSession(): Unit = {
    // The session is created directly through the meta shard, so the job has a session to report
    // to.
    val session = await(MetaShard.ref(system).ask[Either[String, MetaEntity.CreateSessionResult]](
      MetaEntity.Cmd.CreateSession("default", None, None, None, _))).toOption.get.sessionId
    def create(cron: String) = meta(Command.CreateScheduledJob("session_loop", cron, "UTC", true, "prompt", None, Some("check"),
      None, None, Some("nightly"), false, Some(session), None, None, None))
    val bad = create("61 * * * *")
    assertEquals("error", str(bad, "status"))
    // Minute 61 is out of range, and the message quotes the expression.
    assertTrue(str(bad, "message").startsWith("invalid cron expression '61 * * * *'"))
    val job = create("0 3 * * *").downField("scheduledJobs").downN(0)
    val id = str(job, "id")
    // For "0 3 * * *" in UTC, the next firing falls at 03:00.
    assertTrue(str(job, "nextFireAt").contains("T03:00"))
    assertEquals("paused", str(meta(Command.PauseScheduledJob(id, None, None)).downField("scheduledJobs").downN(0), "status"))
    // Pausing a job that is already paused is an error.
    assertEquals("error", str(meta(Command.PauseScheduledJob(id, None, None)), "status"))
    val resumed = meta(Command.UpdateScheduledJobCron(id, "30 4 * * *", None, None, None))
    // Changing the cron of a paused job leaves no next firing, which `str` reads as "".
    assertTrue(str(resumed.downField("scheduledJobs").downN(0), "nextFireAt").isEmpty)
    assertEquals("active", str(meta(Command.ResumeScheduledJob(id, None, None)).downField("scheduledJobs").downN(0), "status"))
    assertEquals("1 jobs", str(meta(Command.ListScheduledJobs(Some("session_loop"), Some(session), None, None, None, None)), "message"))
    assertEquals("cancelled", str(meta(Command.CancelScheduledJob(id, None, None)).downField("scheduledJobs").downN(0), "status"))
    // A cancelled job refuses to resume, with this message.
    assertEquals(s"scheduled job $id is cancelled", str(meta(Command.ResumeScheduledJob(id, None, None)), "message"))
    assertEquals("0 runs", str(meta(Command.ListScheduledJobRuns(id, None, None)), "message"))
    // Each change was pushed to the job's session as a task_updated event.
    val events = await(RuntimeDb.appendLog(system).sessionEvents.after(session, 0))
    val statuses = events.map(e => parse(e.envelopeJson).toOption.get.hcursor.downField("payload").get[String]("status").toOption.get)
    // Five events for five successful changes: create (active), pause (paused), cron update
    // (paused), resume (active) and cancel (cancelled). The refused pause and resume push nothing.
    assertEquals(Vector("active", "paused", "paused", "active", "cancelled"), statuses)
  }

  @Test def projectsAreReusedByRootAndSurviveARestart(): Unit = {
    // The project root sits under the temporary home.
    val root = Files.createDirectories(home.resolve("proj")).toString
    def create(sys: ActorSystem[?]) = await(MetaShard.ref(sys).ask[Either[String, MetaEntity.CreateProjectResult]](
      MetaEntity.Cmd.CreateProject("coding", Some(root), None, _))).toOption.get
    val first = create(system)
    assertFalse(first.reused)
    // A second create with the same root reuses the first project.
    assertTrue(create(system).reused)
    val reserved = await(MetaShard.ref(system).ask[Either[String, MetaEntity.CreateProjectResult]](
      MetaEntity.Cmd.CreateProject("coding", Some(home.resolve(".fast/.default_project").toString), None, _)))
    assertTrue(reserved.isLeft)
    // Restarting under the same name and home checks that projects persist on disk.
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    system = CliCluster.startSystem("fast-meta-test")
    val again = create(system)
    assertEquals((first.projectId, true), (again.projectId, again.reused))
    val wm = await(MetaShard.ref(system).ask[Either[String, MetaEntity.WorkspaceMeta]](MetaEntity.Cmd.GetWorkspaceMeta(_))).toOption.get
    // The workspace lists the built-in "default" project beside the created one.
    assertEquals(Set("default", first.projectId), wm.projects.map(_.id).toSet)
    // The display name is taken from the root's directory name, "proj".
    assertEquals(Some("proj"), wm.projects.find(_.id == first.projectId).flatMap(_.displayName))
  }
}
