/*
 * Serves the checkpoint review commands for one writer: each public method builds a
 * CheckpointEntity command and goes through run, which resolves the workspace hash, asks the
 * sharded entity for that workspace and writes one command_result. run maps a success with the
 * method's partial function, passes any other answer to refusal, and turns a failed or timed-out
 * ask into an error with code failed. Reads wait up to 30 seconds, keep, apply and redo up to 2
 * minutes. Constructing the class also starts a system actor that forwards tree and review events
 * to the writer.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.{BridgeReply, JsonEvents}
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.checkpoint.{
  Anchor,
  CheckpointId,
  FileChange,
  FileDiff,
  PreviewId,
  RestoreId,
  RestorePreview,
  ReviewChanged,
  RevertTarget,
  Revision,
  TreeAdvanced
}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.checkpoint.CheckpointEntity.{Cmd, ReviewResult}
import ai.fenvatra.agent.shard.checkpoint.CheckpointShard
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.eventstream.EventStream
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Scheduler}
import org.apache.pekko.util.Timeout

import java.util.UUID
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}

/**
 * The review and revert commands: each is answered for the workspace of the command's
 * `workspaceId`, else of its session's binding (`bindingOf`), else the host workspace, by that
 * workspace's checkpoint entity, with a `command_result` named after the command whose `review`
 * field carries the answer (`review.code` names a refusal). The moves of every workspace's
 * checkpoint tree reach the writer as `tree_advanced` and `review_changed` events.
 */
final class Reviews(
  system: ActorSystem[?],
  writer: JsonEvents,
  bindingOf: String => Option[String],
  hostWorkspaceHash: () => String,
  dispatchers: RuntimeDispatchers
):
  /**
   * Answers are written from callbacks on the bridge command dispatcher, through
   * BridgeReply.wrapping.
   */
  private given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  private given Scheduler = system.scheduler

  /**
   * Read commands wait 30 seconds; keep, apply and redo are given 2 minutes.
   */
  private val ReadTimeout: Timeout  = Timeout(30.seconds)
  private val WriteTimeout: Timeout = Timeout(2.minutes)

  // The random suffix keeps the actor name unique, since names of system actors must not repeat
  // within one actor system, so creating a second Reviews does not fail; each instance subscribes
  // on its own and forwards every event it receives to its own writer.
  system.systemActorOf(
    Behaviors.setup[AnyRef] { ctx =>
      ctx.system.eventStream ! EventStream.Subscribe[TreeAdvanced](ctx.self)
      ctx.system.eventStream ! EventStream.Subscribe[ReviewChanged](ctx.self)
      Behaviors.receiveMessage {
        case e: TreeAdvanced  => writer.treeAdvanced(e); Behaviors.same
        case e: ReviewChanged => writer.reviewChanged(e); Behaviors.same
        // Only the two event types are subscribed, so anything else is dropped.
        case _                => Behaviors.same
      }
    },
    s"review-events-${UUID.randomUUID()}"
  )

  /** The changes since the kept point (or since `checkpointId`) with the anchors of the session. */
  def changes(cmd: Command.ListReviewChanges): Future[Unit] =
    run("ListReviewChanges", cmd.workspaceId, cmd.sessionId, ReadTimeout)(
      Cmd.Changes(tenant(cmd.tenantId), cmd.sessionId, cmd.checkpointId.map(CheckpointId(_)), _)) {
      // Any answer other than Changes, a refusal included, is turned into a status inside run by
      // refusal.
      case ReviewResult.Changes(changes, revision, anchors) =>
        s"${changes.size} change(s)" -> Json.obj(
          "revision" -> revision.value.asJson,
          "changes"  -> changes.map(changeJson).asJson,
          "anchors"  -> anchors.map(anchorJson).asJson)
    }

  /** One change with its diff. */
  def change(cmd: Command.GetReviewChange): Future[Unit] =
    run("GetReviewChange", cmd.workspaceId, cmd.sessionId, ReadTimeout)(Cmd.Diff(tenant(cmd.tenantId), Some(cmd.changeId), _)) {
      // Only the first file of the answer is used, and its path becomes the message; an empty
      // Diffs answer fails the guard and is reported by refusal as an error "unexpected answer
      // Diffs" with code failed.
      case ReviewResult.Diffs(revision, files) if files.nonEmpty =>
        files.head.change.path -> Json.obj("revision" -> revision.value.asJson, "change" -> diffJson(files.head))
    }

  /** Every change with its diff. */
  def listDiff(cmd: Command.ListReviewDiff): Future[Unit] =
    run("ListReviewDiff", cmd.workspaceId, cmd.sessionId, ReadTimeout)(Cmd.Diff(tenant(cmd.tenantId), None, _)) {
      // No guard here: an empty answer is a success reported as "0 file(s)".
      case ReviewResult.Diffs(revision, files) =>
        s"${files.size} file(s)" -> Json.obj("revision" -> revision.value.asJson, "files" -> files.map(diffJson).asJson)
    }

  /** The unified diff of one file. */
  def fileDiff(cmd: Command.GetFileReviewDiff): Future[Unit] =
    run("GetFileReviewDiff", cmd.workspaceId, cmd.sessionId, ReadTimeout)(Cmd.Diff(tenant(cmd.tenantId), Some(cmd.path), _)) {
      case ReviewResult.Diffs(revision, files) if files.nonEmpty =>
        // The diffs of all returned files are joined with no separator into one diff string under
        // the requested path.
        cmd.path -> Json.obj(
          "revision" -> revision.value.asJson,
          "path"     -> cmd.path.asJson,
          "diff"     -> files.map(_.diff).mkString.asJson)
    }

  /** Moves the kept point to now for the given changes (all when none are given). */
  def keep(cmd: Command.KeepChanges): Future[Unit] =
    run("KeepChanges", cmd.workspaceId, cmd.sessionId, WriteTimeout)(
      Cmd.Keep(tenant(cmd.tenantId), cmd.changeIds, Revision(cmd.revision), _)) {
      // The client's revision goes with the request; if the changes moved on, the answer is Stale
      // and the client gets a rejected result carrying the current revision.
      case ReviewResult.Kept(revision) => s"kept (revision ${revision.value})" -> Json.obj("revision" -> revision.value.asJson)
    }

  /** A dry run of reverting to the kept point (`target` `kept`) or to a checkpoint (`timeline`). */
  def preview(cmd: Command.PreviewRevert): Future[Unit] =
    // The target is checked before any entity is asked: "timeline" without a checkpointId, or any
    // other word such as "head", yields a rejected result with code invalid; "kept" carries the
    // chosen change ids.
    val target = cmd.target match
      case "kept"     => Right(RevertTarget.Kept(cmd.changeIds))
      case "timeline" => cmd.checkpointId.map(id => RevertTarget.Timeline(CheckpointId(id))).toRight("timeline needs a checkpointId")
      case other      => Left(s"unknown revert target $other (kept or timeline)")
    target match
      case Left(reason) =>
        // Written inside a Future so the rejection goes out on the same execution context as
        // entity answers; pathHash is set only when a workspace resolves.
        Future(result("PreviewRevert", workspaceHash(cmd.workspaceId, cmd.sessionId), cmd.sessionId, "rejected", reason,
          Json.obj("code" -> "invalid".asJson, "reason" -> reason.asJson)))
      case Right(t) =>
        run("PreviewRevert", cmd.workspaceId, cmd.sessionId, ReadTimeout)(
          Cmd.Preview(tenant(cmd.tenantId), t, Revision(cmd.revision), _)) {
          case ReviewResult.Preview(p) => s"would restore ${p.changes.size} path(s)" -> previewJson(p)
        }

  /** Applies a preview; `force` overwrites the paths edited since the last checkpoint. */
  def applyRevert(cmd: Command.ApplyRevert): Future[Unit] =
    run("ApplyRevert", cmd.workspaceId, cmd.sessionId, WriteTimeout)(
      Cmd.Apply(tenant(cmd.tenantId), PreviewId(cmd.previewId), cmd.force, _)) {
      case ReviewResult.Applied(r) =>
        s"restored (revision ${r.revision.value})" -> Json.obj("restoreId" -> r.id.value.asJson, "revision" -> r.revision.value.asJson)
    }

  /** Re-applies what a revert undid. */
  def redo(cmd: Command.RedoRevert): Future[Unit] =
    run("RedoRevert", cmd.workspaceId, cmd.sessionId, WriteTimeout)(Cmd.Redo(tenant(cmd.tenantId), RestoreId(cmd.restoreId), _)) {
      case ReviewResult.Applied(r) =>
        s"redone (revision ${r.revision.value})" -> Json.obj("restoreId" -> r.id.value.asJson, "revision" -> r.revision.value.asJson)
    }

  /**
   * Asks the checkpoint entity of the command's workspace and writes the answer: `ok` gives the
   * message and review of a success; any other answer is a refusal or an error.
   */
  private def run(name: String, workspaceId: Option[String], sessionId: Option[String], timeout: Timeout)(
    cmd: ActorRef[ReviewResult] => Cmd
  )(ok: PartialFunction[ReviewResult, (String, Json)]): Future[Unit] =
    // With no workspace at all, nothing is asked and the result is an error with code no-workspace
    // and no pathHash.
    val hash = workspaceHash(workspaceId, sessionId)
    if hash.isEmpty then
      Future(result(name, hash, sessionId, "error", "no workspace", Json.obj("code" -> "no-workspace".asJson)))
    else
      given Timeout = timeout
      // The entity id is "workspace:" plus the bare hash, so a workspaceId given as
      // "workspace:ab12" or as "ab12" reaches the same entity.
      CheckpointShard.ref(system, s"workspace:$hash").ask[ReviewResult](cmd)
        .map { answer =>
          // lift tells whether ok covers the answer; uncovered answers, including ones that fail a
          // guard in ok, go to refusal.
          ok.lift(answer) match
            case Some((message, review)) => result(name, hash, sessionId, "success", message, review)
            case None =>
              val (status, message, review) = refusal(answer)
              result(name, hash, sessionId, status, message, review)
        }
        .recover { case e: Throwable =>
          // An exception without a message falls back to its toString.
          val reason = Option(e.getMessage).getOrElse(e.toString)
          result(name, hash, sessionId, "error", reason, Json.obj("code" -> "failed".asJson, "reason" -> reason.asJson))
        }

  private def result(name: String, hash: String, sessionId: Option[String], status: String, message: String, review: Json): Unit =
    // An empty hash is left out of pathHash; BridgeReply.current is read at the moment the result
    // is written.
    writer.commandResult(name = name, message = message, status = status, sessionId = sessionId,
      pathHash = Option(hash).filter(_.nonEmpty), review = Some(review), replyTo = BridgeReply.current)

  /** The status, message and review of an answer that is not the command's success. */
  private def refusal(answer: ReviewResult): (String, String, Json) =
    // Builds the review object with code first, e.g. code("stale", "revision" -> 7) gives
    // {"code":"stale","revision":7}.
    def code(c: String, fields: (String, Json)*) = Json.obj(("code" -> c.asJson) +: fields*)
    // Unavailable, Failed and unrecognised answers count as errors; Stale, Conflicts, Moved,
    // Expired and Denied count as rejections.
    answer match
      case ReviewResult.Unavailable(reason) => ("error", reason, code("unavailable"))
      case ReviewResult.Stale(current) =>
        ("rejected", s"the changes moved on (now revision ${current.value})", code("stale", "revision" -> current.value.asJson))
      case ReviewResult.Conflicts(paths) =>
        ("rejected", s"${paths.size} path(s) conflict",
          code("conflicts", "conflicts" -> paths.map(c => Json.obj("path" -> c.path.asJson, "reason" -> c.reason.asJson)).asJson))
      case ReviewResult.Moved(paths) =>
        ("rejected", s"${paths.size} path(s) changed since the preview", code("moved", "paths" -> paths.asJson))
      case ReviewResult.Expired(id) => ("rejected", s"$id has expired", code("expired", "id" -> id.asJson))
      case ReviewResult.Denied(reason) => ("rejected", reason, code("denied", "reason" -> reason.asJson))
      case ReviewResult.Failed(reason) => ("error", reason, code("failed", "reason" -> reason.asJson))
      case other => ("error", s"unexpected answer ${other.getClass.getSimpleName}", code("failed"))

  /** The bare hash of the command's workspace, its session's binding, or the host workspace; empty when none. */
  private def workspaceHash(workspaceId: Option[String], sessionId: Option[String]): String =
    // Order: the command's workspaceId with a leading "workspace:" removed and then trimmed, then
    // the session's binding, then the host workspace. A blank workspaceId or binding falls through
    // to the next source; a null host hash gives the empty string, which run treats as no
    // workspace.
    workspaceId.map(_.stripPrefix("workspace:").trim).filter(_.nonEmpty)
      .orElse(sessionId.flatMap(bindingOf).filter(_.nonEmpty))
      .orElse(Option(hostWorkspaceHash()))
      .getOrElse("")

  /**
   * An absent or empty tenant id means Tenancy.DefaultTenant.
   */
  private def tenant(tenantId: Option[String]): String = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)

  private def changeJson(c: FileChange): Json =
    // A change's id is its path, so the id a client sees for a change is the path itself.
    Json.obj(
      "id"      -> c.path.asJson,
      "path"    -> c.path.asJson,
      "oldPath" -> c.oldPath.asJson,
      "kind"    -> c.kind.wire.asJson,
      "added"   -> c.added.asJson,
      "removed" -> c.removed.asJson)

  /**
   * Adds the diff text to the change object, keeping all the change fields.
   */
  private def diffJson(d: FileDiff): Json = changeJson(d.change).deepMerge(Json.obj("diff" -> d.diff.asJson))

  private def anchorJson(a: Anchor): Json =
    Json.obj(
      "id"        -> a.id.value.asJson,
      "sessionId" -> a.sessionId.asJson,
      "turn"      -> a.turn.asJson,
      "phase"     -> a.phase.asJson,
      "createdAt" -> a.createdAt.asJson)

  private def previewJson(p: RestorePreview): Json =
    Json.obj(
      "previewId"     -> p.id.value.asJson,
      "revision"      -> p.revision.value.asJson,
      "changes"       -> p.changes.map(changeJson).asJson,
      "conflicts"     -> p.conflicts.map(c => Json.obj("path" -> c.path.asJson, "reason" -> c.reason.asJson)).asJson,
      "excludedPaths" -> p.excludedPaths.asJson,
      "mergedPaths"   -> p.mergedPaths.asJson,
      "activeShells"  -> p.activeShells.asJson,
      "forcePaths"    -> p.forcePaths.asJson)
