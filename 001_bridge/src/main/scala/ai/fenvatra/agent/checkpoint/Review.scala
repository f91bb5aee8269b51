package ai.fenvatra.agent.checkpoint

/** How a file differs between two checkpoint trees. */
enum ChangeKind:
  case Added, Modified, Deleted, Renamed

  /** The lower-case wire name: `added`, `modified`, `deleted` or `renamed`. */
  def wire: String = toString.toLowerCase

/**
 * One changed file of a workspace. `path` is the file's path now (its old path for a deletion)
 * and also the change's id; `oldPath` is set for a rename. `added`/`removed` count lines.
 */
final case class FileChange(path: String, oldPath: Option[String], kind: ChangeKind, added: Int, removed: Int)

/** One changed file with its unified diff. */
final case class FileDiff(change: FileChange, diff: String)

/**
 * A checkpoint taken by a run: `phase` is `start` or `end` of the run `turn` of session
 * `sessionId`; `createdAt` in epoch milliseconds.
 */
final case class Anchor(id: CheckpointId, sessionId: String, turn: String, phase: String, createdAt: Long)

/** What a revert restores. */
enum RevertTarget:
  /** The kept point, for the changes with these ids (every change when empty). */
  case Kept(changeIds: Vector[String])
  /** The workspace as it was at a checkpoint. */
  case Timeline(id: CheckpointId)

/** Identifies a computed restore that has not been applied yet. */
final case class PreviewId(value: String)

/** A path a restore would overwrite although it was edited after the last checkpoint. */
final case class RestoreConflict(path: String, reason: String)

/**
 * A dry run of a restore, computed at `revision`: the paths it changes (`kind` tells what the
 * restore does to each), the changed paths edited since the last checkpoint (`conflicts`, which
 * need `force`; their paths are `forcePaths`), the paths it cannot write (`excludedPaths`), the
 * paths edited since the last checkpoint that it leaves as they are (`mergedPaths`) and the shells
 * still running in the workspace (`activeShells`).
 */
final case class RestorePreview(
  id: PreviewId,
  revision: Revision,
  changes: Vector[FileChange],
  conflicts: Vector[RestoreConflict],
  excludedPaths: Vector[String],
  mergedPaths: Vector[String],
  activeShells: Vector[String],
  forcePaths: Vector[String]
)

/** A restore that was written: its id and the review revision after it. */
final case class Restored(id: RestoreId, revision: Revision)
