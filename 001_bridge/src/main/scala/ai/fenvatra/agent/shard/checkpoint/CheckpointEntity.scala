package ai.fenvatra.agent.shard.checkpoint

import ai.fenvatra.agent.checkpoint.{
  AdvanceCause,
  Anchor,
  Backends,
  CheckpointId,
  FileChange,
  FileDiff,
  PreviewId,
  RestoreConflict,
  RestoreId,
  RestorePreview,
  Restored,
  ReviewChanged,
  RevertTarget,
  Revision,
  TreeAdvanced,
  TreeId
}
import ai.fenvatra.agent.newId
import ai.fenvatra.agent.checkpoint.git.Lease
import ai.fenvatra.agent.shard.SlotRegistry
import ai.fenvatra.agent.shard.proc.{ProcessSupervisor, WorkspaceExecutorEntity, WorkspaceExecutorShard}
import org.apache.pekko.actor.typed.eventstream.EventStream
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior}
import org.apache.pekko.util.Timeout
import org.eclipse.jgit.lib.{FileMode, ObjectId}
import org.eclipse.jgit.revwalk.RevCommit

import java.nio.file.Paths
import scala.collection.mutable
import scala.concurrent.Await
import scala.concurrent.duration.*
import scala.util.{Failure, Success, Try}

/**
 * The checkpoint entity of one workspace slot: the history of the workspace's files (see
 * [[WorkspaceHistory]]), the review of the changes since the kept point, and restores. Runs take
 * a checkpoint at their start and end; a restore is previewed first and applied only while its
 * preview is still current. Every write to the history or the workspace holds the slot's
 * [[Lease]]. Moves of the history are published on the system's event stream as [[TreeAdvanced]]
 * and [[ReviewChanged]].
 */
object CheckpointEntity:

  /** The commands; every case but `PruneSession` takes its `replyTo` last. */
  sealed trait Cmd
  object Cmd:
    /** Records the workspace at the `phase` (`start` or `end`) of run `turn` of the session. */
    final case class Checkpoint(tenant: String, sessionId: String, turn: String, phase: String, replyTo: ActorRef[ReviewResult]) extends Cmd
    /** The changes since the kept point (or since checkpoint `since`) and the anchors (of the session, when given). */
    final case class Changes(tenant: String, sessionId: Option[String], since: Option[CheckpointId], replyTo: ActorRef[ReviewResult]) extends Cmd
    /** The unified diffs of the changes since the kept point, or of the change at `path` only. */
    final case class Diff(tenant: String, path: Option[String], replyTo: ActorRef[ReviewResult]) extends Cmd
    /** Moves the kept point to now for these changes (all when empty), if the review is still at `revision`. */
    final case class Keep(tenant: String, changeIds: Vector[String], revision: Revision, replyTo: ActorRef[ReviewResult]) extends Cmd
    /** Computes a restore to `target` while the review is at `revision`. */
    final case class Preview(tenant: String, target: RevertTarget, revision: Revision, replyTo: ActorRef[ReviewResult]) extends Cmd
    /** Performs a previewed restore; `force` overwrites the conflicting paths. */
    final case class Apply(tenant: String, previewId: PreviewId, force: Boolean, replyTo: ActorRef[ReviewResult]) extends Cmd
    /** Re-applies what restore `restoreId` undid. */
    final case class Redo(tenant: String, restoreId: RestoreId, replyTo: ActorRef[ReviewResult]) extends Cmd
    /** Drops the anchors of a deleted session. */
    final case class PruneSession(tenant: String, sessionId: String) extends Cmd

  enum ReviewResult:
    /** Checkpoints are off. */
    case Unavailable(reason: String)
    case Checkpointed(id: CheckpointId, revision: Revision)
    case Changes(changes: Vector[FileChange], revision: Revision, anchors: Vector[Anchor])
    case Diffs(revision: Revision, files: Vector[FileDiff])
    case Kept(revision: Revision)
    case Preview(preview: RestorePreview)
    case Applied(restored: Restored)
    /** The review moved on since the revision the command was computed at. */
    case Stale(current: Revision)
    /** Paths edited since the last checkpoint that only a forced restore overwrites. */
    case Conflicts(paths: Vector[RestoreConflict])
    /** Paths edited on disk since the preview. */
    case Moved(paths: Vector[String])
    /** The preview or restore is unknown (never made, applied already, or forgotten). */
    case Expired(id: String)
    case Denied(reason: String)
    case Failed(reason: String)

  /** Previews kept per entity; older ones expire. */
  private val MaxPreviews = 16

  /** A computed restore: the preview, the files it writes and what the disk held at those paths. */
  private final case class Plan(
    tenant: String,
    preview: RestorePreview,
    headId: ObjectId,
    target: Map[String, (ObjectId, FileMode)],
    disk: Map[String, Option[ObjectId]]
  )

  /** The entity of workspace slot `slotId` (`workspace:<hash>`). */
  def apply(slotId: String): Behavior[Cmd] =
    Behaviors.setup { ctx =>
      val histories = mutable.Map.empty[String, WorkspaceHistory]
      val plans = mutable.LinkedHashMap.empty[String, Plan]

      def history(tenant: String): Either[ReviewResult, WorkspaceHistory] =
        SlotRegistry.slotRoot(slotId) match
          case None => Left(ReviewResult.Denied(s"workspace $slotId is not registered"))
          case Some(root) =>
            val rootPath = Paths.get(root).toAbsolutePath.normalize
            val h = histories.get(tenant).filter(_.root == rootPath)
              .getOrElse(WorkspaceHistory.open(tenant, slotId.stripPrefix("workspace:"), rootPath))
            histories(tenant) = h
            Right(h)

      def publish(event: AnyRef): Unit = ctx.system.eventStream ! EventStream.Publish(event)

      def answer(tenant: String, cmd: Cmd)(f: WorkspaceHistory => Either[ReviewResult, ReviewResult]): ReviewResult =
        if !Backends.isEnabled then ReviewResult.Unavailable("workspace checkpoints are off")
        else
          Try(history(tenant).flatMap(f)) match
            case Success(r) => r.merge
            case Failure(e) =>
              ctx.log.warn("checkpoint {} failed on {}: {}", slotId, cmd.getClass.getSimpleName, e.toString)
              ReviewResult.Failed(Option(e.getMessage).getOrElse(e.toString))

      Behaviors.receiveMessage { cmd =>
        val (tenant, replyTo) = cmd match
          case Cmd.Checkpoint(t, _, _, _, r) => (t, Some(r))
          case Cmd.Changes(t, _, _, r)       => (t, Some(r))
          case Cmd.Diff(t, _, r)             => (t, Some(r))
          case Cmd.Keep(t, _, _, r)          => (t, Some(r))
          case Cmd.Preview(t, _, _, r)       => (t, Some(r))
          case Cmd.Apply(t, _, _, r)         => (t, Some(r))
          case Cmd.Redo(t, _, r)             => (t, Some(r))
          case Cmd.PruneSession(t, _)        => (t, None)
        val result = answer(tenant, cmd)(handle(slotId, _, cmd, plans, publish, runningShells(ctx.system, slotId)))
        replyTo.foreach(_ ! result)
        Behaviors.same
      }
    }

  private def handle(
    slotId: String,
    h: WorkspaceHistory,
    cmd: Cmd,
    plans: mutable.LinkedHashMap[String, Plan],
    publish: AnyRef => Unit,
    shells: => Vector[String]
  ): Either[ReviewResult, ReviewResult] =
    def leased[A](tenant: String)(f: => A): Either[ReviewResult, A] = withLease(tenant, slotId)(f)
    def moved(from: RevCommit, to: RevCommit, cause: AdvanceCause): Unit =
      if from.getTree.getId != to.getTree.getId then
        publish(TreeAdvanced(slotId, TreeId(from.getTree.name), TreeId(to.getTree.name), cause))
      publish(ReviewChanged(slotId, h.revisionOf(to)))
    cmd match
      case Cmd.Checkpoint(tenant, sessionId, turn, phase, _) =>
        leased(tenant) {
          val tree = h.snapshot()
          val trailers = Seq("Session" -> sessionId, "Turn" -> turn, "Phase" -> phase)
          val c = h.head match
            case None =>
              // The first checkpoint is the baseline: the kept point starts there.
              h.keep(tree)
              h.append(tree, Revision(1), s"checkpoint $phase", trailers*)
            case Some(prev) if prev.getTree.getId == tree =>
              h.append(tree, h.revisionOf(prev), s"checkpoint $phase", trailers*)
            case Some(prev) =>
              val next = h.append(tree, Revision(h.revisionOf(prev).value + 1), s"checkpoint $phase", trailers*)
              moved(prev, next, AdvanceCause.Mutation(CheckpointId(next.name)))
              next
          h.anchor(sessionId, turn, phase, c.getId)
          ReviewResult.Checkpointed(CheckpointId(c.name), h.revisionOf(c))
        }

      case Cmd.Changes(_, sessionId, since, _) =>
        val anchors = h.anchors.filter(a => sessionId.forall(_ == a.sessionId))
        (h.head, h.kept) match
          case (Some(head), Some(kept)) =>
            base(h, since, kept).map(b => ReviewResult.Changes(h.changes(b.getTree, head.getTree), h.revisionOf(head), anchors))
          case _ => Right(ReviewResult.Changes(Vector.empty, h.revision, anchors))

      case Cmd.Diff(_, path, _) =>
        (h.head, h.kept) match
          case (Some(head), Some(kept)) =>
            val files = h.diffs(kept.getTree, head.getTree, c => path.forall(p => c.path == p || c.oldPath.contains(p)))
            if path.nonEmpty && files.isEmpty then Left(ReviewResult.Denied(s"no change at ${path.get}"))
            else Right(ReviewResult.Diffs(h.revisionOf(head), files))
          case _ => path.fold(Right(ReviewResult.Diffs(h.revision, Vector.empty)))(p => Left(ReviewResult.Denied(s"no change at $p")))

      case Cmd.Keep(tenant, changeIds, revision, _) =>
        (h.head, h.kept) match
          case (Some(head), Some(kept)) =>
            if h.revisionOf(head) != revision then Left(ReviewResult.Stale(h.revisionOf(head)))
            else
              selected(h, kept, head, changeIds).flatMap { paths =>
                val headFiles = h.entries(head.getTree)
                val keptFiles = h.entries(kept.getTree)
                val next = overlay(keptFiles, headFiles, paths)
                leased(tenant) {
                  h.keep(h.tree(next))
                  val c = h.append(head.getTree, Revision(revision.value + 1), "keep")
                  moved(head, c, AdvanceCause.Mutation(CheckpointId(c.name)))
                  ReviewResult.Kept(h.revisionOf(c))
                }
              }
          case _ => Left(ReviewResult.Denied("no checkpoints yet"))

      case Cmd.Preview(tenant, target, revision, _) =>
        (h.head, h.kept) match
          case (Some(head), Some(kept)) =>
            if h.revisionOf(head) != revision then Left(ReviewResult.Stale(h.revisionOf(head)))
            else
              val headFiles = h.entries(head.getTree)
              val targetFiles: Either[ReviewResult, Map[String, (ObjectId, FileMode)]] = target match
                case RevertTarget.Timeline(id) =>
                  anchored(h, id).map(c => h.entries(c.getTree))
                case RevertTarget.Kept(ids) =>
                  val keptFiles = h.entries(kept.getTree)
                  selected(h, kept, head, ids).map(overlay(headFiles, keptFiles, _))
              // Computing the preview stores the trees it compares, so it holds the lease too.
              targetFiles.flatMap(files => leased(tenant) {
                val plan = preview(tenant, h, head, headFiles, files, shells)
                plans(plan.preview.id.value) = plan
                while plans.size > MaxPreviews do plans.remove(plans.head._1)
                ReviewResult.Preview(plan.preview)
              })
          case _ => Left(ReviewResult.Denied("no checkpoints yet"))

      case Cmd.Apply(tenant, previewId, force, _) =>
        plans.get(previewId.value).filter(_.tenant == tenant) match
          case None => Left(ReviewResult.Expired(previewId.value))
          case Some(plan) =>
            val head = h.head
            if !head.exists(_.getId == plan.headId) then Left(ReviewResult.Stale(h.revision))
            else
              val movedPaths = plan.disk.collect { case (p, b) if h.diskBlob(p) != b => p }.toVector.sorted
              if movedPaths.nonEmpty then Left(ReviewResult.Moved(movedPaths))
              else if plan.preview.conflicts.nonEmpty && !force then Left(ReviewResult.Conflicts(plan.preview.conflicts))
              else
                leased(tenant) {
                  plans.remove(previewId.value)
                  restore(h, head.get, plan.target, plan.disk.keySet, moved)
                }

      case Cmd.Redo(tenant, restoreId, _) =>
        val undone = for
          r <- h.commit(restoreId.value)
          from <- h.trailer(r, "Restored-From")
          p <- h.commit(from)
          head <- h.head
        yield (r, p, head)
        undone match
          case None => Left(ReviewResult.Expired(restoreId.value))
          case Some((r, p, head)) =>
            val after = h.entries(r.getTree)
            val before = h.entries(p.getTree)
            val headFiles = h.entries(head.getTree)
            val paths = (after.keySet ++ before.keySet).filter(k => after.get(k) != before.get(k))
            val conflicts = paths.toVector.sorted.flatMap { k =>
              if headFiles.get(k) != after.get(k) then Some(RestoreConflict(k, "changed since the revert"))
              else if h.diskBlob(k) != headFiles.get(k).map(_._1) then Some(RestoreConflict(k, "edited since the last checkpoint"))
              else None
            }
            if conflicts.nonEmpty then Left(ReviewResult.Conflicts(conflicts))
            else leased(tenant)(restore(h, head, before, paths, moved))

      case Cmd.PruneSession(tenant, sessionId) =>
        // Nobody is answered, so the result carries no changes and no anchors.
        leased(tenant)(h.dropAnchors(sessionId)).map(_ => ReviewResult.Changes(Vector.empty, h.revision, Vector.empty))

  /** The commit changes are counted from: checkpoint `since` when given, else the kept point. */
  private def base(h: WorkspaceHistory, since: Option[CheckpointId], kept: RevCommit): Either[ReviewResult, RevCommit] =
    since match
      case None => Right(kept)
      case Some(id) => anchored(h, id)

  /** The commit of checkpoint `id`; `Denied` when no anchor has that id. */
  private def anchored(h: WorkspaceHistory, id: CheckpointId): Either[ReviewResult, RevCommit] =
    h.anchors.find(_.id == id).flatMap(a => h.commit(a.id.value)).toRight(ReviewResult.Denied(s"unknown checkpoint ${id.value}"))

  /** The files of `base` with those at `paths` taken from `src` (removed where `src` has none). */
  private def overlay(
    base: Map[String, (ObjectId, FileMode)],
    src: Map[String, (ObjectId, FileMode)],
    paths: Iterable[String]
  ): Map[String, (ObjectId, FileMode)] =
    paths.foldLeft(base)((m, p) => src.get(p).fold(m - p)(e => m + (p -> e)))

  /** The paths of the review changes with these ids (every change when empty); `Denied` for an unknown id. */
  private def selected(h: WorkspaceHistory, kept: RevCommit, head: RevCommit, ids: Vector[String]): Either[ReviewResult, Set[String]] =
    val changes = h.changes(kept.getTree, head.getTree)
    val unknown = ids.filterNot(id => changes.exists(_.path == id))
    if unknown.nonEmpty then Left(ReviewResult.Denied(s"unknown change ${unknown.mkString(", ")}"))
    else
      val chosen = if ids.isEmpty then changes else changes.filter(c => ids.contains(c.path))
      Right(chosen.flatMap(c => c.path +: c.oldPath.toVector).toSet)

  /** The background shells still running in the workspace, as `procId: command`; none when the executor does not answer. */
  private def runningShells(system: ActorSystem[?], slotId: String): Vector[String] =
    given Timeout = Timeout(5.seconds)
    Try(Await.result(WorkspaceExecutorShard.ref(system, slotId)
      .ask[Vector[ProcessSupervisor.ProcSummary]](WorkspaceExecutorEntity.Cmd.ListProcs("", _, active = true)), 5.seconds))
      .getOrElse(Vector.empty).map(p => s"${p.procId}: ${p.command}")

  /** The dry run of restoring the recorded files `headFiles` to `target`. */
  private def preview(
    tenant: String,
    h: WorkspaceHistory,
    head: RevCommit,
    headFiles: Map[String, (ObjectId, FileMode)],
    target: Map[String, (ObjectId, FileMode)],
    shells: Vector[String]
  ): Plan =
    val changes = h.changes(head.getTree, h.tree(target))
    val touched = changes.flatMap(c => c.path +: c.oldPath.toVector).distinct.sorted
    val excluded = touched.filter(p => h.unwritable(p).isDefined)
    val writable = touched.filterNot(excluded.contains)
    val disk = writable.map(p => p -> h.diskBlob(p)).toMap
    val conflicts = writable.flatMap { p =>
      val now = disk(p)
      val recorded = headFiles.get(p).map(_._1)
      if now == recorded || now == target.get(p).map(_._1) then None
      else if recorded.isEmpty then Some(RestoreConflict(p, "created since the last checkpoint"))
      else if now.isEmpty then Some(RestoreConflict(p, "deleted since the last checkpoint"))
      else Some(RestoreConflict(p, "edited since the last checkpoint"))
    }
    // Paths edited since the last checkpoint that the restore does not touch stay as they are.
    val edited = h.changes(head.getTree, h.snapshot()).flatMap(c => c.path +: c.oldPath.toVector).distinct.sorted
    val preview = RestorePreview(
      id = PreviewId(newId),
      revision = h.revisionOf(head),
      changes = changes,
      conflicts = conflicts,
      excludedPaths = excluded,
      mergedPaths = edited.filterNot(touched.contains),
      activeShells = shells,
      forcePaths = conflicts.map(_.path)
    )
    Plan(tenant, preview, head.getId, target, disk)

  /**
   * Writes the files of `target` at `paths` to the workspace and records the result as a restore
   * of `head`: the recorded files become those of `head` with these paths taken from `target`.
   */
  private def restore(
    h: WorkspaceHistory,
    head: RevCommit,
    target: Map[String, (ObjectId, FileMode)],
    paths: Set[String],
    moved: (RevCommit, RevCommit, AdvanceCause) => Unit
  ): ReviewResult =
    h.write(target, paths)
    val files = overlay(h.entries(head.getTree), target, paths)
    val c = h.append(h.tree(files), Revision(h.revisionOf(head).value + 1), "restore", "Restored-From" -> head.name)
    val id = RestoreId(c.name)
    moved(head, c, AdvanceCause.Restore(id))
    ReviewResult.Applied(Restored(id, h.revisionOf(c)))

  /** Runs `f` holding the slot's lease, waiting up to a second for another writer to finish. */
  private def withLease[A](tenant: String, slotId: String)(f: => A): Either[ReviewResult, A] =
    val owner = s"checkpoint-$tenant-$slotId"
    val deadline = System.nanoTime() + 1_000_000_000L
    var taken = Lease.acquire(tenant, slotId, owner)
    while taken.isLeft && System.nanoTime() < deadline do
      Thread.sleep(20)
      taken = Lease.acquire(tenant, slotId, owner)
    taken match
      case Left(holder) => Left(ReviewResult.Denied(s"workspace busy ($holder)"))
      case Right(_) =>
        try Right(f)
        finally Lease.release(tenant, slotId, owner)
