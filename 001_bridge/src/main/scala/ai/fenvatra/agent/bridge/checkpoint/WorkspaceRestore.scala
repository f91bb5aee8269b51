/*
 * Implements a workspace restore command that first shows a dry-run preview of a checkpoint and,
 * when asked, applies it without forcing overwrites. The slash-command arguments are split by
 * parseArgs into an id and an apply flag. run then talks to the checkpoint shard entity in up to
 * three asks: read the change list, preview the target at the revision just read, and optionally
 * apply that preview. Each ask's reply is folded into an Outcome, and format renders any Outcome
 * as user-facing text.
 */
package ai.fenvatra.agent.bridge.checkpoint

import ai.fenvatra.agent.checkpoint.Backends
import ai.fenvatra.agent.checkpoint.CheckpointId
import ai.fenvatra.agent.checkpoint.ChangeKind
import ai.fenvatra.agent.checkpoint.RestorePreview
import ai.fenvatra.agent.checkpoint.Restored
import ai.fenvatra.agent.checkpoint.RevertTarget
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.checkpoint.CheckpointEntity.Cmd
import ai.fenvatra.agent.shard.checkpoint.CheckpointEntity.ReviewResult
import ai.fenvatra.agent.shard.checkpoint.CheckpointShard
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.Scheduler
import org.apache.pekko.util.Timeout

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

/**
  * `/restore <id>` and `/restore <id> --apply` over [[CheckpointShard]]. Dry-run first; apply
  * never forces overwrites.
  */
object WorkspaceRestore:

  /**
   * Each terminal result of run; format maps every case to a message, and UnknownId shows the
   * retired-id notice rather than echoing the id.
   */
  enum Outcome:
    case UsageNeeded
    case Off
    case UnknownId(checkpointId: String)
    case Preview(preview: RestorePreview, applyHint: String)
    case Applied(restored: Restored)
    case Refused(reason: String)

  val RetiredIdNotice: String =
    "This checkpoint id is not in the current restore history. Shadow-git checkpoints were retired — " +
      "use the timeline Restore on a message, or Undo in the modifications drawer."

  val OffNotice: String =
    "Workspace checkpoints are off, so agent changes cannot be restored automatically."

  val Usage: String = "/restore <checkpointId> [--apply]"

  /**
   * This timeout is chosen once per run call, so with apply every ask in that call, including the
   * reads, waits up to two minutes.
   */
  private val ReadTimeout: Timeout  = Timeout(30.seconds)
  private val WriteTimeout: Timeout = Timeout(2.minutes)

  def run(
    system: ActorSystem[?],
    workspaceHash: String,
    checkpointId: String,
    apply: Boolean,
    tenant: String = Tenancy.DefaultTenant
  ): Future[Outcome] =
    given Timeout                = if apply then WriteTimeout else ReadTimeout
    given RuntimeDispatchers     = ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers(system)
    // The flatMap and map callbacks below run on the bridge command dispatcher, not on the actor
    // system's default one.
    given ExecutionContext       = summon[RuntimeDispatchers].bridge.commands
    given Scheduler              = system.scheduler
    val id = checkpointId.trim
    // A blank or whitespace-only id returns UsageNeeded before the backend flag or the shard is
    // consulted.
    if id.isEmpty then Future.successful(Outcome.UsageNeeded)
    else
      // One shard entity per workspace, keyed by hash; for example, hash ab12 gives slot
      // workspace:ab12.
      val slotId = s"workspace:$workspaceHash"
      // When backends are disabled, no message is sent to the shard and the result is Off.
      if !Backends.isEnabled then Future.successful(Outcome.Off)
      else
        val entity = CheckpointShard.ref(system, slotId)
        entity
          .ask[ReviewResult](replyTo => Cmd.Changes(tenant, None, None, replyTo))
          .flatMap {
            case ReviewResult.Unavailable(_) => Future.successful(Outcome.Off)
            case ReviewResult.Changes(_, revision, anchors) =>
              // The id must exactly equal one anchor id in the current change list; otherwise
              // nothing is previewed.
              if !anchors.exists(_.id.value == id) then Future.successful(Outcome.UnknownId(id))
              else
                // The revision from the Changes reply is passed with the Preview request, and a
                // Stale reply is reported by refused together with the current revision.
                entity
                  .ask[ReviewResult](replyTo =>
                    Cmd.Preview(tenant, RevertTarget.Timeline(CheckpointId(id)), revision, replyTo)
                  )
                  .flatMap {
                    case ReviewResult.Preview(preview) =>
                      if !apply then
                        Future.successful(
                          Outcome.Preview(preview, "Dry run only. Re-run with --apply to write files.")
                        )
                      else
                        // Apply refers to the preview by its id and never sets force, so paths
                        // that would need force come back as a refusal.
                        entity
                          .ask[ReviewResult](replyTo => Cmd.Apply(tenant, preview.id, force = false, replyTo))
                          .map(applied)
                    // Any reply other than Preview, including Conflicts or Stale, is turned into a
                    // message by refused.
                    case other =>
                      Future.successful(refused(other))
                  }
            case other => Future.successful(refused(other))
          }

  def format(outcome: Outcome): String =
    outcome match
      case Outcome.UsageNeeded => s"Usage: $Usage"
      case Outcome.Off => OffNotice
      case Outcome.UnknownId(_) => RetiredIdNotice
      case Outcome.Preview(preview, hint) =>
        // Each change becomes an indented line with a one-letter kind; for example, a modified
        // src/a.scala renders as M src/a.scala.
        val paths =
          if preview.changes.isEmpty then "(no paths)"
          else preview.changes.map(c => s"  ${kindName(c.kind)} ${c.path}").mkString("\n")
        val conflicts =
          if preview.conflicts.isEmpty then None
          else
            Some(
              s"Conflicts (${preview.conflicts.size}) — resolve in the IDE or re-preview after editing:\n" +
                preview.conflicts.map(c => s"  ${c.path}: ${c.reason}").mkString("\n")
            )
        val excluded =
          if preview.excludedPaths.isEmpty then None
          else Some("Excluded (cannot restore):\n" + preview.excludedPaths.map(p => s"  $p").mkString("\n"))
        val merged =
          if preview.mergedPaths.isEmpty then None
          else
            Some(
              "Merged with your later edits:\n" + preview.mergedPaths.map(p => s"  $p").mkString("\n")
            )
        val shells =
          if preview.activeShells.isEmpty then None
          else Some("Still running here:\n" + preview.activeShells.map(c => s"  $c").mkString("\n"))
        val force =
          if preview.forcePaths.isEmpty then None
          else
            Some(
              "Would need force overwrite:\n" + preview.forcePaths.map(p => s"  $p").mkString("\n") +
                "\n(CLI does not force — use the IDE Undo confirm, or clear conflicts first.)"
            )
        (Some(
          s"Would restore ${preview.changes.size} path(s):\n$paths"
        ) ::
          conflicts ::
          excluded ::
          merged ::
          shells ::
          force ::
          Some(hint) :: Nil).flatten.mkString("\n\n")
      case Outcome.Applied(restored) =>
        s"Workspace restored (restore ${restored.id.value}, revision ${restored.revision.value})."
      case Outcome.Refused(reason) => reason

  /**
   * Only an Applied reply counts as success; any other reply after Apply goes through the same
   * refusal mapping.
   */
  private def applied(result: ReviewResult): Outcome =
    result match
      case ReviewResult.Applied(restored) => Outcome.Applied(restored)
      case other => refused(other)

  /**
   * Unavailable maps to Off rather than Refused, so callers see the same notice as with disabled
   * backends.
   */
  private def refused(result: ReviewResult): Outcome =
    result match
      case ReviewResult.Stale(current) =>
        Outcome.Refused(s"The change list moved on (now revision ${current.value}). Re-run /restore.")
      case ReviewResult.Conflicts(paths) =>
        Outcome.Refused(
          s"${paths.size} path(s) conflict — use the IDE to force individual paths:\n" +
            paths.take(5).map(c => s"  ${c.path}: ${c.reason}").mkString("\n")
        )
      case ReviewResult.Moved(paths) =>
        Outcome.Refused(
          if paths.isEmpty then "This undo plan expired. Re-run /restore for a new preview."
          else s"${paths.size} path(s) moved under the plan. Re-run /restore."
        )
      case ReviewResult.Expired(_) =>
        Outcome.Refused("This restore point has expired and cannot be recovered.")
      case ReviewResult.Denied(reason) => Outcome.Refused(reason)
      case ReviewResult.Unavailable(_) => Outcome.Off
      // Any other reply is reported by its class name.
      case other => Outcome.Refused(s"Restore refused: ${other.getClass.getSimpleName}")

  private def kindName(kind: ChangeKind): String =
    kind match
      case ChangeKind.Added => "A"
      case ChangeKind.Modified => "M"
      case ChangeKind.Deleted => "D"
      case ChangeKind.Renamed => "R"

  /** Parses `<id> [--apply|-a]` — returns (id, apply). */
  def parseArgs(args: String): (String, Boolean) =
    // Flags are matched case-insensitively in any position, and the remaining tokens are rejoined
    // with single spaces; for example, "a  b -A" gives ("a b", true), and empty input gives ("",
    // false).
    val tokens = args.trim.split("\\s+").filter(_.nonEmpty).toVector
    val apply = tokens.exists(t => t.equalsIgnoreCase("--apply") || t.equalsIgnoreCase("-a"))
    val id = tokens.filterNot(t => t.equalsIgnoreCase("--apply") || t.equalsIgnoreCase("-a")).mkString(" ")
    (id, apply)
