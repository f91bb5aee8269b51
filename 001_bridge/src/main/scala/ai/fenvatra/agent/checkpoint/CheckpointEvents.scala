package ai.fenvatra.agent.checkpoint

/** Identifies one checkpoint of a workspace. */
case class CheckpointId(value: String)

/** Identifies one restore of a workspace to an earlier checkpoint. */
case class RestoreId(value: String)

/** Identifies the content tree a workspace's checkpoints point at. */
case class TreeId(value: String)

/** A revision of a workspace's review change list; it grows with every change. */
case class Revision(value: Long)

/** Why a workspace's checkpoint tree moved. */
enum AdvanceCause:
  /** The agent changed files; the new checkpoint records it. */
  case Mutation(checkpointId: CheckpointId)
  /** The workspace was restored to an earlier checkpoint. */
  case Restore(restoreId: RestoreId)

/** The checkpoint tree of workspace slot `slotId` (`workspace:<hash>`) moved from `fromTree` to `toTree`. */
case class TreeAdvanced(slotId: String, fromTree: TreeId, toTree: TreeId, cause: AdvanceCause)

/** The review change list of workspace slot `slotId` has a new revision. */
case class ReviewChanged(slotId: String, revision: Revision)
