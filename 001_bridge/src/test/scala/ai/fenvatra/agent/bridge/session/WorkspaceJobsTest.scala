/*
 * Tests the host-folder, workspace-file, git-status and watch jobs against a live actor system,
 * with `user.home` pointed at a fresh temporary folder for the whole class. Each job writes JSON
 * lines into an in-memory `JsonEvents`, and `run` waits for the job's future before parsing those
 * lines into cursors for the assertions. `workspace` stands in for workspace registration by
 * creating a folder under the temporary home and registering a `workspace:<id>` slot with that
 * folder as its root. The file and git jobs then find that root by the bare id. The watch test
 * instead reads the writer's buffer while the watcher runs in the background.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents}
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.SlotRegistry
import io.circe.{ACursor, Json}
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.*
import scala.sys.process.*

/** The host-folder, workspace-file, git-status and watch jobs, each through its handler and a real writer. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WorkspaceJobsTest {
  /**
   * Created in `start` and terminated in `stop`; PER_CLASS lifecycle lets all tests share this one
   * system.
   */
  private var system: ActorSystem[Nothing] = null
  private var runtime: RuntimeDispatchers = null
  /**
   * Holds the real `user.home` so `stop` can put it back after the class is done.
   */
  private var savedHome = ""
  /**
   * Resolved to its real path at construction, so every path built from it is already in canonical
   * form.
   */
  private val home = Files.createTempDirectory("fast-home").toRealPath()

  /**
   * Swaps `user.home` before the system and dispatchers start, so anything they read from that
   * property sees the temporary home.
   */
  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-ws-test")
    runtime = AgentRuntimeDispatchers(system)
  }

  /**
   * Waits up to 20 seconds for termination before restoring `user.home`.
   */
  @AfterAll def stop(): Unit = {
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)
  }

  /**
   * Collects everything one job writes: a new buffer per call keeps each job's output apart.
   */
  private def run(work: JsonEvents => Future[Unit]): List[ACursor] = {
    val out = new ByteArrayOutputStream()
    Await.result(work(new JsonEvents(out)), 20.seconds)
    // Each output line must be JSON; `.get` throws on a line that is not, which fails the test.
    out.toString(UTF_8).linesIterator.map(l => parse(l).toOption.get.hcursor: ACursor).toList
  }

  /**
   * Follows the keys in order; a missing field or a non-string value yields "", so the assertion
   * fails with a readable mismatch instead of an exception.
   */
  private def str(c: ACursor, path: String*): String =
    path.foldLeft(c)(_.downField(_)).as[String].getOrElse("")

  /** A workspace registered the way RegisterWorkspace does: a slot with its root. */
  private def workspace(id: String): Path = {
    // The folder sits inside the temporary home, and `id` is only its name prefix, so repeated
    // runs get distinct folders.
    val root = Files.createTempDirectory(home, id).toRealPath()
    // The slot key is `workspace:` plus the id; the commands below pass only the bare id.
    SlotRegistry.registerSlot(system, s"workspace:$id", Some(root))
    root
  }

  @Test def hostFoldersListAndCreateInsideHomeOnly(): Unit = {
    // The host-folder handlers take an implicit ExecutionContext; the bridge's fs dispatcher
    // supplies it.
    given scala.concurrent.ExecutionContext = runtime.bridge.fs
    Files.createDirectory(home.resolve("projects"))
    // Creates `notes` under the home; the directory check after it confirms the job really made
    // the folder.
    val created = run(w => createHostDir(w, Command.CreateHostDir("q1", home.toString, "notes"))).head
    assertEquals("accepted", str(created, "status"))
    assertTrue(Files.isDirectory(home.resolve("notes")))
    // With no path given, the listing is of the home, which is why both `projects` and `notes`
    // must appear.
    val listed = run(w => listHostDir(w, Command.ListHostDir("q2", None))).head
    assertEquals("q2", str(listed, "requestId"))
    val names = listed.downField("fs").downField("entries").as[List[Json]].toOption.get
      .map(_.hcursor.get[String]("name").toOption.get).toSet
    // A subset check rather than equality, since other tests in this class also create folders
    // under the same home.
    assertTrue(Set("projects", "notes").subsetOf(names), names.toString)
    // "/" lies outside the home and is refused with code "denied"; a second create of `notes`
    // gives "exists", and a name with `..` gives "invalid".
    assertEquals("denied", str(run(w => listHostDir(w, Command.ListHostDir("q3", Some("/")))).head, "fs", "code"))
    assertEquals("exists", str(run(w => createHostDir(w, Command.CreateHostDir("q4", home.toString, "notes"))).head, "fs", "code"))
    assertEquals("invalid", str(run(w => createHostDir(w, Command.CreateHostDir("q5", home.toString, "../x"))).head, "fs", "code"))
  }

  @Test def workspaceFilesListGetAndSaveWithCompareAndSet(): Unit = {
    val root = workspace("files")
    Files.writeString(root.resolve("a.txt"), "one")
    // The message reports the entry count as plain text; `a.txt` is the only entry here.
    val listed = run(w => new WorkspaceFiles(w, dispatchers = runtime).list(Command.ListWorkspaceDir("q1", "files", None, None))).head
    assertEquals("1 entries", str(listed, "message"))
    val got = run(w => new WorkspaceFiles(w, dispatchers = runtime).get(Command.GetWorkspaceFile("q2", "files", "a.txt", None))).head
    assertEquals("one", str(got, "fs", "content"))
    // The mtime returned by `get` is the version a later save must name for compare-and-set.
    val mtime = got.downField("fs").get[Long]("mtime").toOption.get
    // Naming an mtime 5000 below the real one makes the save stale: it is rejected as "conflict"
    // and the file keeps "one".
    val stale = run(w => new WorkspaceFiles(w, dispatchers = runtime).save(Command.SaveWorkspaceFile("q3", "files", "a.txt", "two", Some(mtime - 5000), None, None)))
    assertEquals(("rejected", "conflict"), (str(stale.head, "status"), str(stale.head, "fs", "code")))
    assertEquals("one", Files.readString(root.resolve("a.txt")))
    // With the current mtime the save goes through and replaces the content.
    val saved = run(w => new WorkspaceFiles(w, dispatchers = runtime).save(Command.SaveWorkspaceFile("q4", "files", "a.txt", "two", Some(mtime), Some(3L), None)))
    // A successful save writes two lines in order: the command result, then a change event marked
    // with origin "client".
    assertEquals(List("command_result", "workspace_file_changed"), saved.map(str(_, "type")))
    assertEquals("client", str(saved(1), "origin"))
    assertEquals("two", Files.readString(root.resolve("a.txt")))
  }

  @Test def workspaceFileRulesRefuseOutsideMissingAndBinary(): Unit = {
    val root = workspace("rules")
    Files.write(root.resolve("blob.bin"), Array[Byte](1, 0, 2))
    def get(rel: String) = run(w => new WorkspaceFiles(w, dispatchers = runtime).get(Command.GetWorkspaceFile("q", "rules", rel, None))).head
    assertEquals("error", str(get("../outside.txt"), "status"))
    // The three failures are compared pairwise, so a path escaping the root, a missing file and a
    // binary file must each get their own code, whatever the exact codes are.
    assertNotEquals(str(get("../outside.txt"), "fs", "code"), str(get("missing.txt"), "fs", "code"))
    assertNotEquals(str(get("missing.txt"), "fs", "code"), str(get("blob.bin"), "fs", "code"))
    // "nowhere" was never registered as a slot, so even a listing fails with status "error".
    val noSlot = run(w => new WorkspaceFiles(w, dispatchers = runtime).list(Command.ListWorkspaceDir("q", "nowhere", None, None))).head
    assertEquals("error", str(noSlot, "status"))
  }

  @Test def gitStatusReportsModifiedAddedAndUntracked(): Unit = {
    val root = workspace("repo")
    // Each git call passes a user name and email inline so the commit works without any global git
    // config; output is discarded and a non-zero exit fails the test.
    def git(args: String*): Unit = assertEquals(0, Process(Seq("git", "-c", "user.name=t", "-c", "user.email=t@t") ++ args, root.toFile).!(ProcessLogger(_ => ())))
    git("init", "-q", "-b", "main")
    Files.writeString(root.resolve("kept.txt"), "1")
    git("add", "kept.txt"); git("commit", "-q", "-m", "init")
    Files.writeString(root.resolve("kept.txt"), "2")
    Files.writeString(root.resolve("staged.txt"), "new"); git("add", "staged.txt")
    // Left untracked on purpose; its non-ASCII name checks that the reported path comes back as
    // written rather than in git's quoted form.
    Files.writeString(root.resolve("loose é.txt"), "x")
    val status = run(w => GitWorkspaceStatus(w, runtime).status(Command.GitWorkspaceStatus("q1", "repo", None))).head
    assertEquals("main", str(status, "git", "branch"))
    val files = status.downField("git").downField("files").as[List[Json]].toOption.get
      .map(j => j.hcursor.get[String]("path").toOption.get -> j.hcursor.get[String]("kind").toOption.get)
    // The exact list fixes both the kinds and the order; the untracked file is reported as
    // "added", the same as the staged one.
    assertEquals(List("kept.txt" -> "modified", "loose é.txt" -> "added", "staged.txt" -> "added"), files)
  }

  /**
   * Uses one shared buffer, because the watcher writes while the test polls instead of after a
   * future completes.
   */
  @Test def watchReportsAnOutsideChange(): Unit = {
    val root = workspace("watched")
    val out = new ByteArrayOutputStream()
    val writer = new JsonEvents(out)
    val watch = new WorkspaceWatch(writer, new WorkspaceFiles(writer, dispatchers = runtime), runtime)
    try {
      // Starts watching `root` under the hash "h1", which the event must carry back as `pathHash`.
      watch.ensure("h1", root)
      // Gives the watcher time to start, so the write below falls after the watch begins.
      Thread.sleep(500)
      Files.writeString(root.resolve("outside.txt"), "changed")
      // Polls every 100 ms for up to 30 seconds, since file-system notifications arrive with an
      // unpredictable delay.
      val deadline = System.currentTimeMillis() + 30000
      def seen = out.toString(UTF_8).linesIterator.exists(l => l.contains("workspace_file_changed") && l.contains("outside.txt"))
      while !seen && System.currentTimeMillis() < deadline do Thread.sleep(100)
      val line = out.toString(UTF_8).linesIterator.find(_.contains("outside.txt")).map(l => parse(l).toOption.get.hcursor)
      assertEquals(Some("watch"), line.map(str(_, "origin")))
      // `origin` "watch" tells this change apart from a client save, which reports "client".
      assertEquals(Some("h1"), line.map(str(_, "pathHash")))
    } finally watch.shutdown()
  }
}
