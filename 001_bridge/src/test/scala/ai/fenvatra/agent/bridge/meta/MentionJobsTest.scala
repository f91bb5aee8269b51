/*
 * Exercises mention suggestion and resolution both through the command handlers and directly
 * through Mentions, over a temporary workspace and two teams. start redirects user.home and boots
 * the system. It writes four files, one of them under .git, and creates team core in project pm1
 * and team elsewhere in pm2. scope places session s1 in pm1, rooted at the workspace. run passes
 * the system, a fresh writer and dispatchers as context values and returns every line written,
 * with the event first and the command result last.
 */
package ai.fenvatra.agent.bridge.meta

import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.mention.{Mentions, ResolveStatus, ScopeIds, refreshBD}
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard, TeamItem}
import io.circe.ACursor
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

/** The mention jobs through their handlers, over a workspace on disk and teams of the Meta entity. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MentionJobsTest {
  private var system: ActorSystem[Nothing] = null
  private var savedHome = ""
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  private val ws = Files.createTempDirectory("fast-ws").toRealPath()
  /**
   * Set in start. Tests compare resolved team ids against them.
   */
  private var coreId, otherId = ""
  private given Timeout = Timeout(20.seconds)

  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-mention-test")
    // notes.md in two folders makes a bare "@notes.md" ambiguous, and nothing under .git should be
    // suggested.
    for (f <- List("src/App.scala", "a/notes.md", "b/notes.md", ".git/config")) {
      Files.createDirectories(ws.resolve(f).getParent)
      Files.writeString(ws.resolve(f), "x")
    }
    // Each team gets the description "the <name> team" and no members.
    def team(name: String, project: String) = Await.result(MetaShard.ref(system).ask[Either[String, TeamItem]](
      MetaEntity.Cmd.CreateTeam(name, project, Some(s"the $name team"), None, Nil, _)), 20.seconds).toOption.get.id
    coreId = team("core", "pm1")
    otherId = team("elsewhere", "pm2")
  }

  @AfterAll def stop(): Unit = {
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)
  }

  /**
   * Session s1 in project pm1, rooted at ws.
   */
  private def scope = ScopeIds(Some("pm1"), None, Some("s1"), Some(ws), None)

  /** The event and the command result a handler writes. */
  private def run(work: (ActorSystem[?], JsonEvents, RuntimeDispatchers) ?=> Future[Unit]): List[ACursor] = {
    val out = new ByteArrayOutputStream()
    Await.result(work(using system, new JsonEvents(out), AgentRuntimeDispatchers(system)), 30.seconds)
    out.toString(UTF_8).linesIterator.map(l => parse(l).toOption.get.hcursor: ACursor).toList
  }

  /**
   * Walks nested fields in order. A missing field or a non-string value reads as "".
   */
  private def str(c: ACursor, path: String*): String = path.foldLeft(c)(_.downField(_)).as[String].getOrElse("")
  private def list(c: ACursor, field: String): List[ACursor] = c.downField(field).values.toList.flatten.map(_.hcursor: ACursor)

  @Test def suggestFilesAndTeams(): Unit = {
    // "App" matches only src/App.scala, and the result message counts the suggested items.
    val files = run(mentionSuggestCmd(Future.successful(scope), "s1", "App", "r1", None, None))
    assertEquals(("mention_suggestions", "r1"), (str(files.head, "type"), str(files.head, "requestId")))
    val first = list(list(files.head, "groups").head, "items").head
    assertEquals(("@file:src/App.scala", "App.scala", "src/App.scala"), (str(first, "ref"), str(first, "displayName"), str(first, "payload", "locator")))
    assertEquals(("accepted", "1 items"), (str(files.last, "status"), str(files.last, "message")))

    // Limiting kinds to team, "co" yields one group of project tier holding only core.
    val teams = run(mentionSuggestCmd(Future.successful(scope), "s1", "co", "r2", Some(List("team")), None))
    val group = list(teams.head, "groups")
    assertEquals(List(("team", "project")), group.map(g => (str(g, "kind"), str(g, "tier"))))
    val core = list(group.head, "items")
    assertEquals(List(coreId), core.map(str(_, "payload", "locator")))
    assertEquals(("core", "the core team"), (str(core.head, "payload", "entity", "name"), str(core.head, "description")))
  }

  @Test def resolveFoundAmbiguousAndNotFound(): Unit = {
    // Results follow input order. A kindless "@src/App.scala" resolves as a file.
    val out = run(mentionResolveCmd(Future.successful(scope), "s1", List("@src/App.scala", "@team:core", "@notes.md", "@nothing-here"), "r3"))
    val results = list(out.head, "results")
    assertEquals(List("ok", "ok", "ambiguous", "not_found"), results.map(str(_, "status")))
    assertEquals(coreId, str(results(1), "metaId"))
    assertEquals(List("a/notes.md", "b/notes.md"), list(results(2), "candidates").map(str(_, "locator")).sorted)
    assertEquals(("accepted", "4 refs"), (str(out.last, "status"), str(out.last, "message")))
  }

  @Test def aMentionOutsideTheScopeIsOutOfScope(): Unit = {
    given ActorSystem[?] = system
    given ExecutionContext = system.executionContext
    // Refreshes both the scope's index and refreshBD for s1 before resolving directly.
    Mentions.refreshForScope(scope)
    Await.result(refreshBD("s1", scope), 20.seconds)
    def status(raw: String, cross: Boolean = false) = Mentions.resolve(scope, raw, cross).status
    // Paths that leave ws, including paths under home, are OutOfScope.
    assertEquals(ResolveStatus.OutOfScope, status("@../elsewhere.txt"))
    assertEquals(ResolveStatus.OutOfScope, status(s"@${home.resolve("x")}"))
    // A team of another project is OutOfScope unless cross is true.
    assertEquals(ResolveStatus.OutOfScope, status("@team:elsewhere"))
    assertEquals(ResolveStatus.Ok, status("@team:elsewhere", cross = true))
    assertEquals(ResolveStatus.NotFound, status("@file:.git/none"))
    assertEquals(ResolveStatus.Ok, status("@folder:a"))
    assertEquals(ResolveStatus.Unsupported, status("@url:x"))
    // Files under .git are never suggested, so "config" finds nothing.
    assertTrue(Mentions.suggest(scope, "config", None, 20, false).isEmpty)
    // A session id that was never refreshed resolves as Disconnected.
    assertEquals(ResolveStatus.Disconnected, Mentions.resolve(scope.copy(sessionId = Some("never-refreshed")), "@team:core", false).status)
  }
}
