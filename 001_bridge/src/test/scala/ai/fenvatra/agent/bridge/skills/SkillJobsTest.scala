/*
 * Tests the skill jobs end to end against a live actor system, with `user.home` swapped for a
 * temporary folder and one temporary workspace shared by both tests. Each handler writes JSON
 * lines into a fresh `JsonEvents`, and `run` parses them once the job's future completes. The
 * local test creates, lists, enables, disables and deletes skills in project and global scope. It
 * also checks that `SkillSlash` honours the disabled set. The market test fills a folder of
 * owner/repo/skill trees, serves it through `SkillMarketStandIn`, and exercises search, install,
 * uninstall and the lock file.
 */
package ai.fenvatra.agent.bridge.skills

import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.stubs.SkillMarketStandIn
import io.circe.{ACursor, Json}
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

/** The skill jobs, each through its handler with a real writer, the actor system and the market stand-ins
  * (the search server, and `stubs/npx` first on PATH as the build sets it for tests).
  */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SkillJobsTest {
  private var system: ActorSystem[Nothing] = null
  private var savedHome = ""
  /**
   * Global skills go under this folder, since `user.home` points here during the tests.
   */
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  /**
   * Project-scope skills land under `.agents/skills` inside this folder, which both tests share.
   */
  private val ws = Files.createTempDirectory("fast-ws").toRealPath()

  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-skills-test")
  }

  @AfterAll def stop(): Unit = {
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)
  }

  /**
   * Builds new dispatchers on each call, from the one system started in `start`.
   */
  private def dispatchers: RuntimeDispatchers = AgentRuntimeDispatchers(system)

  /** The lines a handler writes. */
  private def run(work: JsonEvents => Future[Unit]): List[ACursor] = {
    val out = new ByteArrayOutputStream()
    Await.result(work(new JsonEvents(out)), 60.seconds)
    out.toString(UTF_8).linesIterator.map(l => parse(l).toOption.get.hcursor: ACursor).toList
  }

  private def str(c: ACursor, path: String*): String = path.foldLeft(c)(_.downField(_)).as[String].getOrElse("")
  /**
   * Returns an empty list when the field is missing or is not an array.
   */
  private def items(c: ACursor, field: String): List[ACursor] =
    c.downField(field).values.toList.flatten.map(_.hcursor: ACursor)
  /**
   * Each skill becomes (name, scope, source, enabled); built-in skills are dropped, so the
   * expected lists hold only skills these tests made.
   */
  private def listed(): List[(String, String, String, Boolean)] =
    items(run(w => listSkillsCmd(ws, None, None, system, w, dispatchers)).head, "skills")
      .map(i => (str(i, "name"), str(i, "scope"), str(i, "source"), i.downField("enabled").as[Boolean].toOption.get))
      .filter(_._2 != "builtin")

  @Test def createListEnableAndDeleteInBothScopes(): Unit = {
    val s = system
    // The display name "My Skill!" becomes the folder name `my-skill`, as the reply message shows.
    val created = run(w => createSkillCmd("My Skill!", "project", Some("review"), ws, None, None, s, w, dispatchers))
    assertEquals(("accepted", "created my-skill"), (str(created.head, "status"), str(created.head, "message")))
    // The first line is the command result and the last is a `skills_changed` event.
    assertEquals("skills_changed", str(created.last, "type"))
    // The "review" choice decides the SKILL.md description, which is checked by its text.
    assertTrue(Files.readString(ws.resolve(".agents/skills/my-skill/SKILL.md")).contains("description: Review code changes"))
    run(w => createSkillCmd("helper", "global", None, ws, None, None, s, w, dispatchers))
    // A second create with the same name in the same scope fails.
    assertEquals("error", str(run(w => createSkillCmd("helper", "global", None, ws, None, None, s, w, dispatchers)).head, "status"))
    // Project skills are listed before global ones.
    assertEquals(List(("my-skill", "project", "local", true), ("helper", "global", "local", true)), listed())

    // The reply message names the skill as scope:name followed by its new enabled flag.
    val off = run(w => setSkillEnabledCmd("my-skill", "project", false, ws, None, None, s, w, dispatchers)).head
    assertEquals("project:my-skill enabled=false", str(off, "message"))
    assertEquals(List(("my-skill", "project", "local", false), ("helper", "global", "local", true)), listed())
    run(w => setSkillEnabledCmd("my-skill", "project", true, ws, None, None, s, w, dispatchers))
    assertEquals(true, listed().head._4)
    // A disabled skill is neither listed by `/skills` nor run as `/<name>`, until it is enabled again.
    given ExecutionContext = ExecutionContext.global
    val catalog = SkillSlash.catalog(using s)
    // Re-reads the disabled set each time it is called, so it reflects whatever the last toggle
    // changed.
    def runnable = Await.result(SkillSlash.disabled(s).flatMap(SkillSlash.listAllL0(catalog, ws, _)), 60.seconds).map(_.name)
    run(w => setSkillEnabledCmd("helper", "global", false, ws, None, None, s, w, dispatchers))
    assertFalse(runnable.contains("helper"))
    // When disabled, running `/helper` fails as if the skill did not exist.
    assertEquals(Left("Unknown skill: helper"), Await.result(SkillSlash.disabled(s).flatMap(SkillSlash.loadL1(catalog, ws, "/helper", _)), 60.seconds))
    run(w => setSkillEnabledCmd("helper", "global", true, ws, None, None, s, w, dispatchers))
    assertTrue(runnable.contains("helper"))

    // A link in the skill's folder goes with it, but what it points at stays.
    val shared = Files.writeString(Files.createTempDirectory("fast-shared").resolve("kept.md"), "kept")
    // The link inside the skill folder points at another folder that holds `kept.md`.
    Files.createSymbolicLink(ws.resolve(".agents/skills/my-skill/shared"), shared.getParent)
    // The scope " Project" has a leading space and a capital letter and is still accepted as
    // project scope.
    assertEquals("deleted my-skill", str(run(w => deleteSkillCmd("my-skill", " Project", ws, s, w, dispatchers)).head, "message"))
    // The skill folder and the link inside it are gone, while the file the link pointed to is
    // still there.
    assertTrue(Files.exists(shared) && !Files.exists(ws.resolve(".agents/skills/my-skill")))
    assertEquals("deleted helper", str(run(w => deleteSkillCmd("helper", "global", ws, s, w, dispatchers)).head, "message"))
    assertEquals(Nil, listed())
    // Deleting a skill that is already gone reports "not found" in the message.
    assertEquals("skill not found: helper", str(run(w => deleteSkillCmd("helper", "global", ws, s, w, dispatchers)).head, "message"))
  }

  @Test def searchInstallAndUninstallFromTheMarket(): Unit = {
    val s = system
    // The market folder comes from the build's environment; clearing it first removes trees left
    // by an earlier run.
    val market = Path.of(System.getenv("FAST_SKILLS_MARKET_DIR"))
    deleteTree(market)
    skill(market.resolve("fenvatra/review-kit/review"), "review", "Review a change for faults")
    skill(market.resolve("fenvatra/review-kit/changelog"), "changelog", "Write a changelog entry")
    // The market holds two skills under one owner/repo and one under another; its layout is
    // owner/repo/skill.
    skill(market.resolve("toolsmith/hot/popular"), "popular", s"Tips for $HotQuery users")
    // Port 0 lets the OS choose a free port, which is then read back from the server's address.
    val server = SkillMarketStandIn.start(0, market)
    System.setProperty("fast.skills.market-url", s"http://127.0.0.1:${server.getAddress.getPort}")
    try {
      def search(q: String) = run(w => searchSkillMarketCmd(q, ws, s, w, dispatchers)).head
      // "Faults" matches the review description's "faults", so the search ignores case.
      val found = search("Faults")
      assertEquals("1 matches", str(found, "message"))
      assertEquals(List("fenvatra/review-kit/review"), items(found, "marketSkills").map(str(_, "id")))
      // A blank query gives the "recommended" set, which here is the single `toolsmith/hot`
      // source.
      val hot = search(" ")
      assertEquals(("recommended", List("toolsmith/hot")), (str(hot, "message"), items(hot, "marketSkills").map(str(_, "source"))))

      // Installing `fenvatra/review-kit` installs every skill in it, so both `review` and
      // `changelog` appear with source "market".
      val installed = run(w => installSkillFromMarketCmd("fenvatra/review-kit", "project", ws, s, w, dispatchers))
      assertEquals(("accepted", "installed fenvatra/review-kit"), (str(installed.head, "status"), str(installed.head, "message")))
      assertEquals(List(("changelog", "project", "market", true), ("review", "project", "market", true)), listed())
      // The lock file records, for each installed skill, the owner/repo it came from.
      val lock = parse(Files.readString(ws.resolve(".agents/skills/.fast-market-lock.json"))).toOption.get.hcursor
      assertEquals("fenvatra/review-kit", str(lock.downField("skills").downField("review"), "source"))
      val again = items(search("faults"), "marketSkills").head
      // After the install, the search hit shows the skill as installed, with an install count of
      // 1.
      assertEquals((true, 1), (again.downField("isInstalled").as[Boolean].toOption.get, again.downField("installs").as[Int].toOption.get))

      // Uninstalling works by skill name and removes only `review`; `changelog` stays in both the
      // listing and the lock.
      assertEquals("uninstalled review", str(run(w => uninstallSkillFromMarketCmd("review", "project", ws, s, w, dispatchers)).head, "message"))
      assertEquals(List("changelog"), listed().map(_._1))
      val lockAfter = parse(Files.readString(ws.resolve(".agents/skills/.fast-market-lock.json"))).toOption.get.hcursor
      assertEquals(List("changelog"), lockAfter.downField("skills").keys.toList.flatten)

      // A source with three segments is refused before any lookup, with a message that states the
      // expected shape.
      val bad = run(w => installSkillFromMarketCmd("a/b/c", "project", ws, s, w, dispatchers)).head
      assertEquals(("error", "source must be owner/repo"), (str(bad, "status"), str(bad, "message")))
      val missing = run(w => installSkillFromMarketCmd("nobody/nothing", "project", ws, s, w, dispatchers)).head
      // An owner/repo that does not exist in the market reports it as missing.
      assertTrue(str(missing, "message").contains("no repository nobody/nothing"), str(missing, "message"))
    } finally {
      server.stop(0)
      System.clearProperty("fast.skills.market-url")
    }
  }

  /**
   * Writes a minimal SKILL.md: a header with name and description, then one line of instructions.
   */
  private def skill(dir: Path, name: String, description: String): Unit = {
    Files.createDirectories(dir)
    Files.writeString(dir.resolve("SKILL.md"), s"---\nname: $name\ndescription: $description\n---\n\nDo the $name work.\n")
  }

  /**
   * Deletes children first so each folder is empty when it is removed; a path that does not exist
   * is simply passed over.
   */
  private def deleteTree(p: Path): Unit = {
    if (Files.isDirectory(p)) Files.list(p).toList.forEach(deleteTree)
    Files.deleteIfExists(p)
  }
}
