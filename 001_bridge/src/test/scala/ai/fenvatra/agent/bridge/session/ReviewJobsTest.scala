/*
 * Tests the review and revert handlers on `Reviews`, plus `WorkspaceRestore`, on real temporary
 * workspaces. `workspace` registers a directory as a slot, and `checkpoint` asks the workspace's
 * checkpoint shard for a start or end checkpoint under session "s1". `twoTurns` edits files
 * between four checkpoints to build a history. `review` builds a fresh `Reviews` over an in-memory
 * writer, runs one handler and returns the line typed `command_result`. Keep, preview and apply
 * carry a revision from `revision`, which the handlers check for staleness.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.StandInProvider.eventually
import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents}
import ai.fenvatra.agent.bridge.checkpoint.WorkspaceRestore
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.checkpoint.{ReviewChanged, Revision}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.SlotRegistry
import ai.fenvatra.agent.shard.checkpoint.CheckpointEntity.{Cmd, ReviewResult}
import ai.fenvatra.agent.shard.checkpoint.CheckpointShard
import ai.fenvatra.agent.shard.proc.{ProcessSupervisor, WorkspaceExecutorEntity, WorkspaceExecutorShard}
import io.circe.{ACursor, Json}
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.eventstream.EventStream
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.*

/**
 * The review and revert jobs and `/restore`, each through its handler with a real writer, on a
 * workspace whose files two simulated turns changed between their start and end checkpoints.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReviewJobsTest {
  private var system: ActorSystem[Nothing] = null
  /**
   * Built once in `start` from the system and passed to every `Reviews`.
   */
  private var runtime: RuntimeDispatchers = null
  private var savedHome = ""
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  private given Timeout = Timeout(20.seconds)

  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    // Redirected before the system starts, because checkpoint history is kept under the home
    // directory, as the first test asserts.
    System.setProperty("user.home", home.toString)
    system = CliCluster.startSystem("fast-review-test")
    runtime = AgentRuntimeDispatchers(system)
  }

  @AfterAll def stop(): Unit = {
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)
  }

  /** The command result a Reviews handler writes. */
  private def review(work: Reviews => Future[Unit]): ACursor = {
    val out = new ByteArrayOutputStream()
    val w = new JsonEvents(out)
    // Each call gets its own `Reviews` and buffer. The search skips event lines and picks the
    // first `command_result`, and `.get` throws if there is none.
    Await.result(work(new Reviews(system, w, _ => None, () => "", runtime)), 30.seconds)
    out.toString(UTF_8).linesIterator.map(l => parse(l).toOption.get.hcursor: ACursor)
      .find(_.get[String]("type").toOption.contains("command_result")).get
  }

  private def str(c: ACursor, path: String*): String = path.foldLeft(c)(_.downField(_)).as[String].getOrElse("")
  /**
   * Yields -1 when the field is missing or not a number.
   */
  private def num(c: ACursor, path: String*): Long = path.foldLeft(c)(_.downField(_)).as[Long].getOrElse(-1L)
  private def list(c: ACursor, path: String*): List[ACursor] =
    path.foldLeft(c)(_.downField(_)).as[List[Json]].getOrElse(Nil).map(_.hcursor)

  /** A workspace registered the way RegisterWorkspace does. */
  private def workspace(id: String): Path = {
    // Created inside the redirected home; the id prefixes the directory name.
    val root = Files.createTempDirectory(home, id).toRealPath()
    // Slot keys have the form "workspace:<id>", the same key the checkpoint and executor shards
    // are addressed by.
    SlotRegistry.registerSlot(system, s"workspace:$id", Some(root))
    root
  }

  /** The checkpoint the run loop takes at the start or end of a run. */
  private def checkpoint(id: String, turn: String, phase: String): String =
    // Every checkpoint here belongs to session "s1" under the default tenant.
    Await.result(CheckpointShard.ref(system, s"workspace:$id").ask[ReviewResult](
      Cmd.Checkpoint(Tenancy.DefaultTenant, "s1", turn, phase, _)), 30.seconds) match {
      case ReviewResult.Checkpointed(cid, _) => cid.value
      // `fail` throws, so any result other than a checkpoint stops the test.
      case other                             => fail(s"checkpoint: $other")
    }

  private def write(root: Path, rel: String, text: String): Unit = {
    // Parent directories are created first, so nested paths such as "docs/old.md" can be written.
    Files.createDirectories(root.resolve(rel).getParent)
    Files.writeString(root.resolve(rel), text)
  }

  private def read(root: Path, rel: String): Option[String] =
    // Returns None for a missing file, so a deleted file is told apart from an empty one.
    Option.when(Files.exists(root.resolve(rel)))(Files.readString(root.resolve(rel)))

  /**
   * Two turns: the first modifies a.txt, adds c.txt and deletes b.txt; the second renames
   * docs/old.md to docs/new.md. Returns the anchor id of the first turn's start.
   */
  private def twoTurns(id: String, root: Path): String = {
    write(root, "a.txt", "one\ntwo\n")
    write(root, "b.txt", "bee\n")
    write(root, "docs/old.md", "# notes\nline one\nline two\nline three\n")
    val first = checkpoint(id, "t1", "start")
    write(root, "a.txt", "ONE\ntwo\n")
    write(root, "c.txt", "new\n")
    Files.delete(root.resolve("b.txt"))
    // The end of t1 and the start of t2 come back to back with no edits between, so t2 records
    // only the rename.
    checkpoint(id, "t1", "end")
    checkpoint(id, "t2", "start")
    Files.move(root.resolve("docs/old.md"), root.resolve("docs/new.md"))
    checkpoint(id, "t2", "end")
    first
  }

  private def revision(id: String): Long =
    // Reads the review's current revision, which keep and preview must present.
    num(review(_.changes(Command.ListReviewChanges(Some(id), None, None, None))), "review", "revision")

  @Test def reviewListsEachChangeWithCountsAndDiffs(): Unit = {
    val root = workspace("rv1")
    twoTurns("rv1", root)
    val listed = review(_.changes(Command.ListReviewChanges(Some("rv1"), Some("s1"), None, None)))
    assertEquals("success", str(listed, "status"))
    val kinds = list(listed, "review", "changes").map(c => str(c, "path") -> str(c, "kind")).toMap
    assertEquals(Map("a.txt" -> "modified", "b.txt" -> "deleted", "c.txt" -> "added", "docs/new.md" -> "renamed"), kinds)
    val a = list(listed, "review", "changes").find(c => str(c, "path") == "a.txt").get
    // "one" becoming "ONE" counts as one line added and one removed.
    assertEquals((1L, 1L), (num(a, "added"), num(a, "removed")))
    assertEquals("docs/old.md", list(listed, "review", "changes").find(c => str(c, "path") == "docs/new.md").map(str(_, "oldPath")).get)
    // The two turns took four checkpoints, and each is an anchor.
    assertEquals(4, list(listed, "review", "anchors").size)
    // The history is kept under ~/.fast, never in the workspace.
    assertTrue(Files.isDirectory(home.resolve(".fast/checkpoints/local/rv1.git")))
    assertFalse(Files.exists(root.resolve(".git")))

    val one = review(_.change(Command.GetReviewChange("a.txt", Some("rv1"), None, None)))
    assertTrue(str(one, "review", "change", "diff").contains("-one\n+ONE"), str(one, "review", "change", "diff"))
    assertEquals(4, list(review(_.listDiff(Command.ListReviewDiff(Some("rv1"), None, None))), "review", "files").size)
    val file = review(_.fileDiff(Command.GetFileReviewDiff("c.txt", Some("rv1"), None, None)))
    assertTrue(str(file, "review", "diff").contains("+new"), str(file, "review", "diff"))
    // A path that is not among the changes, such as "zzz", is refused with code denied.
    assertEquals("denied", str(review(_.fileDiff(Command.GetFileReviewDiff("zzz", Some("rv1"), None, None))), "review", "code"))
  }

  @Test def keepMovesTheKeptPointAndRefusesAStaleRevision(): Unit = {
    val root = workspace("rv2")
    twoTurns("rv2", root)
    val rev = revision("rv2")
    val kept = review(_.keep(Command.KeepChanges(Vector("a.txt"), rev, Some("rv2"), None, None)))
    assertEquals("success", str(kept, "status"))
    val left = list(review(_.changes(Command.ListReviewChanges(Some("rv2"), None, None, None))), "review", "changes").map(str(_, "path"))
    assertEquals(Set("b.txt", "c.txt", "docs/new.md"), left.toSet)
    // The keep above advanced the revision, so reusing `rev` is rejected as stale.
    val stale = review(_.keep(Command.KeepChanges(Vector.empty, rev, Some("rv2"), None, None)))
    assertEquals(("rejected", "stale"), (str(stale, "status"), str(stale, "review", "code")))
    // At the new revision, rev + 1, an empty path list is expected to keep every remaining change,
    // leaving none.
    review(_.keep(Command.KeepChanges(Vector.empty, rev + 1, Some("rv2"), None, None)))
    assertTrue(list(review(_.changes(Command.ListReviewChanges(Some("rv2"), None, None, None))), "review", "changes").isEmpty)
  }

  @Test def revertRestoresTheKeptFilesAndRedoBringsTheChangesBack(): Unit = {
    val root = workspace("rv3")
    twoTurns("rv3", root)
    // A shell still running in the workspace is named by the preview.
    val shell = Await.result(WorkspaceExecutorShard.ref(system, "workspace:rv3").ask[Either[String, ProcessSupervisor.ProcSummary]](
      WorkspaceExecutorEntity.Cmd.Start("s1", "r1", "sleep 30", root, _)), 20.seconds).toOption.get
    val preview = review(_.preview(Command.PreviewRevert("kept", revision("rv3"), None, Vector.empty, Some("rv3"), None, None)))
    assertEquals("success", str(preview, "status"))
    assertTrue(list(preview, "review", "conflicts").isEmpty)
    // The preview names the running shell as "<procId>: <command>".
    assertEquals(List(s"${shell.procId}: sleep 30"), list(preview, "review", "activeShells").flatMap(_.as[String].toOption))
    // Killed before the revert is applied.
    Await.result(WorkspaceExecutorShard.ref(system, "workspace:rv3").ask[Either[String, ProcessSupervisor.ProcSummary]](
      WorkspaceExecutorEntity.Cmd.Kill(shell.procId, _)), 20.seconds)
    val events = new ByteArrayOutputStream()
    // Not stored: the only point is that a new `Reviews` writes workspace events into `events`.
    new Reviews(system, new JsonEvents(events), _ => None, () => "", runtime)
    // A probe event shows the new Reviews has subscribed; its lines are left out below.
    def seen = events.toString(UTF_8).linesIterator.filterNot(_.contains("\"pathHash\":\"probe\"")).mkString("\n")
    // Publishes a probe `ReviewChanged` until it shows up in `events`, proving the subscription is
    // live before the revert.
    eventually("the review subscription") {
      system.eventStream ! EventStream.Publish(ReviewChanged("workspace:probe", Revision(0)))
      events.toString(UTF_8).contains("\"pathHash\":\"probe\"")
    }
    val applied = review(_.applyRevert(Command.ApplyRevert(str(preview, "review", "previewId"), false, Some("rv3"), None, None)))
    assertEquals("success", str(applied, "status"))
    // The restore moved the workspace tree: the writer of every Reviews gets tree_advanced.
    eventually("tree_advanced and review_changed")(seen.contains("\"type\":\"tree_advanced\"") && seen.contains("\"type\":\"review_changed\""))
    // Reverting to the kept point restores a.txt and b.txt and removes c.txt.
    assertEquals((Some("one\ntwo\n"), Some("bee\n"), None), (read(root, "a.txt"), read(root, "b.txt"), read(root, "c.txt")))
    assertEquals((true, false), (Files.exists(root.resolve("docs/old.md")), Files.exists(root.resolve("docs/new.md"))))
    val again = review(_.applyRevert(Command.ApplyRevert(str(preview, "review", "previewId"), false, Some("rv3"), None, None)))
    // Applying the same preview twice reports expired.
    assertEquals("expired", str(again, "review", "code"))

    // Redo by the restore's id brings the turns' changes back, including the rename.
    val redone = review(_.redo(Command.RedoRevert(str(applied, "review", "restoreId"), Some("rv3"), None, None)))
    assertEquals("success", str(redone, "status"))
    assertEquals((Some("ONE\ntwo\n"), None, Some("new\n")), (read(root, "a.txt"), read(root, "b.txt"), read(root, "c.txt")))
    assertEquals((false, true), (Files.exists(root.resolve("docs/old.md")), Files.exists(root.resolve("docs/new.md"))))
  }

  @Test def restoreCommandRollsTheWorkspaceBackToTheFirstTurn(): Unit = {
    given ActorSystem[?] = system
    val root = workspace("rv4")
    val first = twoTurns("rv4", root)
    // A dry run reports what would change and leaves the disk alone, as the next assertion checks.
    val dry = Await.result(WorkspaceRestore.run(system, "rv4", first, apply = false), 30.seconds)
    val text = WorkspaceRestore.format(dry)
    // Four paths would be restored, with the rename listed under "R".
    assertTrue(text.contains("Would restore 4 path(s)") && text.contains("R docs/old.md"), text)
    assertEquals(Some("ONE\ntwo\n"), read(root, "a.txt"))
    val unknown = Await.result(WorkspaceRestore.run(system, "rv4", "nope", apply = false), 30.seconds)
    // An unknown anchor id formats as the retired-id notice.
    assertEquals(WorkspaceRestore.RetiredIdNotice, WorkspaceRestore.format(unknown))
    val done = Await.result(WorkspaceRestore.run(system, "rv4", first, apply = true), 30.seconds)
    assertTrue(WorkspaceRestore.format(done).startsWith("Workspace restored"), WorkspaceRestore.format(done))
    assertEquals((Some("one\ntwo\n"), Some("bee\n"), None), (read(root, "a.txt"), read(root, "b.txt"), read(root, "c.txt")))
    assertEquals(Some("# notes\nline one\nline two\nline three\n"), read(root, "docs/old.md"))
  }

  @Test def handEditsAreConflictsBeforeThePreviewAndMovesAfterIt(): Unit = {
    val root = workspace("rv5")
    twoTurns("rv5", root)
    val rev = revision("rv5")
    // Edited after the last checkpoint, before the preview: a conflict only force overwrites.
    write(root, "c.txt", "mine\n")
    // A new file no turn touched is reported as merged, not as a conflict.
    write(root, "notes.txt", "untouched\n")
    val preview = review(_.preview(Command.PreviewRevert("kept", rev, None, Vector.empty, Some("rv5"), None, None)))
    assertEquals(List("c.txt"), list(preview, "review", "conflicts").map(str(_, "path")))
    assertEquals(List("notes.txt"), list(preview, "review", "mergedPaths").map(_.as[String].toOption.get))
    val pid = str(preview, "review", "previewId")
    val refused = review(_.applyRevert(Command.ApplyRevert(pid, false, Some("rv5"), None, None)))
    // Without force, a preview with conflicts is refused.
    assertEquals(("rejected", "conflicts"), (str(refused, "status"), str(refused, "review", "code")))
    // Edited after the preview: the preview no longer describes the disk.
    write(root, "a.txt", "edited by hand\n")
    // The disk changed after the preview, so even a forced apply is refused as moved, and a.txt
    // keeps the hand edit.
    assertEquals("moved", str(review(_.applyRevert(Command.ApplyRevert(pid, true, Some("rv5"), None, None))), "review", "code"))
    assertEquals(Some("edited by hand\n"), read(root, "a.txt"))
    // A preview at an old revision is stale.
    val stale = review(_.preview(Command.PreviewRevert("kept", rev - 1, None, Vector.empty, Some("rv5"), None, None)))
    assertEquals("stale", str(stale, "review", "code"))
    // A new preview taken after the hand edits can then be applied with force.
    val forced = review(_.preview(Command.PreviewRevert("kept", rev, None, Vector.empty, Some("rv5"), None, None)))
    val ok = review(_.applyRevert(Command.ApplyRevert(str(forced, "review", "previewId"), true, Some("rv5"), None, None)))
    assertEquals("success", str(ok, "status"))
    // a.txt is restored and c.txt removed despite the hand edit, while notes.txt is kept.
    assertEquals((Some("one\ntwo\n"), None, Some("untouched\n")), (read(root, "a.txt"), read(root, "c.txt"), read(root, "notes.txt")))
  }
}
