/*
 * Tests the workspace, project and session jobs of `Workspaces` against a live actor system, the
 * runtime agent channel and the Meta shard. One `Workspaces` is built in `start` and writes every
 * result into the shared `out` buffer, which builds up across both tests. `run` waits for a job
 * and returns the last `command_result` in that buffer, so each assertion reads the result of the
 * job just run. Some checks go past `Workspaces` and read state back from the Meta shard or from a
 * local session store.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.{CliCluster, CliMessage, JsonEvents}
import ai.fenvatra.agent.channel.RuntimeAgentChannel
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import io.circe.ACursor
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.slf4j.LoggerFactory

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

/** The workspace, project and session jobs of `Workspaces`, with the real channel and Meta entity. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WorkspacesJobsTest {
  /**
   * Written by `start`, read by the tests, and terminated in `stop`.
   */
  private var system: ActorSystem[Nothing] = null
  private var workspaces: Workspaces = null
  private var savedHome = ""
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  /**
   * Never cleared, so earlier output stays; `run` copes by reading only the last `command_result`.
   */
  private val out = new ByteArrayOutputStream()
  /**
   * Timeout for the `ask` sent straight to the Meta shard in the session test.
   */
  private given Timeout = Timeout(20.seconds)

  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-workspaces-test")
    // The dispatchers are provided as a given and also kept as `d`, because `Workspaces` and
    // `RuntimeAgentChannel` take them as explicit arguments.
    given RuntimeDispatchers = AgentRuntimeDispatchers(system)
    val d = summon[RuntimeDispatchers]
    workspaces = Workspaces(system, new JsonEvents(out), RuntimeAgentChannel(system, d), d.bridge.commands,
      LoggerFactory.getLogger("test"), "standin-small", AtomicReference("standin-small"), () => None, () => Future.unit)
  }

  @AfterAll def stop(): Unit = {
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)
  }

  /** The last `command_result` a job wrote. */
  private def run(job: => Future[Unit]): ACursor = {
    // Allows 30 seconds, longer than elsewhere in these tests, for jobs that go through the
    // channel and the Meta entity.
    Await.result(job, 30.seconds)
    // Lines that do not parse are skipped rather than failing; `last` throws if no
    // `command_result` was written at all.
    out.toString(UTF_8).linesIterator.flatMap(parse(_).toOption).map(_.hcursor: ACursor)
      .filter(_.get[String]("type").contains("command_result")).toList.last
  }

  private def str(c: ACursor, key: String): String = c.get[String](key).getOrElse("")

  @Test def workspacesAndProjectsAreRegisteredEnsuredAndRenamed(): Unit = {
    val dir = Files.createDirectories(home.resolve("repo")).toRealPath()
    val registered = run(workspaces.registerWorkspace(dir.toString))
    assertEquals("accepted", str(registered, "status"))
    // On success the registration's message holds the workspace's path hash, which later calls use
    // as its handle.
    val hash = str(registered, "message")
    val ensured = run(workspaces.ensureProjectCmd(dir.toString, None, "coding", None, None))
    // Ensuring a project for a folder that was already registered reports reuse, not creation.
    assertTrue(str(ensured, "message").startsWith("reused"), str(ensured, "message"))
    val projectId = str(ensured, "projectId")
    // A path inside `.fast/.default_project` under the home is refused for project ensuring.
    assertEquals("error", str(run(workspaces.ensureProjectCmd(home.resolve(".fast/.default_project").toString, None, "coding", None, None)), "status"))
    val created = run(workspaces.createProjectCmd("notes", None, Some("Notes")))
    assertTrue(str(created, "message").startsWith("created"))
    assertEquals("accepted", str(run(workspaces.updateProjectStatusCmd(projectId, "archived", None, None)), "status"))
    // A display name that is only spaces is rejected, and a real name on the same project is then
    // accepted.
    assertEquals("error", str(run(workspaces.setProjectDisplayNameCmd(projectId, "  ", None, None)), "status"))
    assertEquals("accepted", str(run(workspaces.setProjectDisplayNameCmd(projectId, "Repo", None, None)), "status"))
    val meta = run(workspaces.getWorkspaceMeta(None, None))
    assertEquals("3 projects", str(meta, "message"))
    // `unregisterWorkspace` returns at once rather than as a future, so it is wrapped to fit
    // `run`.
    assertEquals("accepted", str(run(Future.successful(workspaces.unregisterWorkspace(hash))), "status"))
    // After unregistering, the hash no longer resolves, so a new session there fails.
    assertEquals("error", str(run(workspaces.newSessionAt(hash, None, "NewSession")), "status"))
  }

  @Test def sessionsAreCreatedBoundAndDescribed(): Unit = {
    val dir = Files.createDirectories(home.resolve("app")).toRealPath()
    val hash = str(run(workspaces.registerWorkspace(dir.toString)), "message")
    // A session created at a workspace reports that workspace's hash back in `pathHash`.
    val created = run(workspaces.newSessionAt(hash, Some("first"), "NewSession"))
    assertEquals(("accepted", hash), (str(created, "status"), str(created, "pathHash")))
    val sid = str(created, "sessionId")
    // This session starts unbound, so the bind below has something to change.
    val other = run(workspaces.createSessionCmd("default", None, None, None, None, None, "CreateSession"))
    val otherId = str(other, "sessionId")
    // Binding takes the slot-style key `workspace:` plus the hash, and the result names an owning
    // agent.
    val bound = run(workspaces.bindSessionWorkspaceAsync(otherId, s"workspace:$hash"))
    assertEquals(("accepted", otherId), (str(bound, "status"), str(bound, "sessionId")))
    assertTrue(str(bound, "ownerAgentId").nonEmpty)
    // A key that names no registered workspace is refused.
    assertEquals("error", str(run(workspaces.bindSessionWorkspaceAsync(otherId, "nope")), "status"))
    run(workspaces.setSessionTitleAsync(sid, "Renamed"))
    run(workspaces.setSessionSummaryAsync(sid, "did things"))
    run(workspaces.updateSessionStatusAsync(otherId, "archived"))
    // Reads the Meta entity straight from its shard, so the assertions check what was stored and
    // not only what the jobs replied.
    val wm = Await.result(MetaShard.ref(system).ask[Either[String, MetaEntity.WorkspaceMeta]](MetaEntity.Cmd.GetWorkspaceMeta(_)), 20.seconds)
    // Sessions are grouped by project; flattening them into a map by id makes both sessions easy
    // to look up.
    val sessions = wm.toOption.get.sessionsByProjectId.values.flatten.map(s => s.id -> s).toMap
    assertEquals((Some("Renamed"), "archived"), (sessions(sid).title, sessions(otherId).status))
    // The stored `workspaceId` is the bare hash, without the `workspace:` prefix used when
    // binding.
    assertEquals(Some(hash), sessions(otherId).workspaceId)
    // A model set after the session's metadata is written stays, and cutting the last exchange
    // after an unanswered message keeps the earlier exchange whole.
    val local = workspaces.sessionsForHash(hash, dir)
    // Builds one full exchange followed by a user message with no reply, which is the case the
    // comment above describes.
    List("user" -> "one", "assistant" -> "1", "user" -> "two").foreach((r, t) => local.appendMessage(CliMessage(r, t)))
    local.setModel("standin-large")
    local.removeLastExchange()
    // Only the unanswered "two" is dropped, and the model set after the messages is still in
    // place.
    assertEquals(("standin-large", List("one", "1")), (local.model, local.currentHistory.map(_.content)))
  }
}
