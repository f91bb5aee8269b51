/*
 * Maps a workspace id, with or without its "workspace:" prefix, to a project hash and an absolute
 * root, preferring a "fast.workspace.<id>" system property over the slot registry; a blank id or
 * an unknown root gives DiskFail.NoSlot.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.shard.{ DiskFail, SlotRegistry }

import java.nio.file.Paths

/** Resolve a workspace slot id to its project hash and on-disk root. */
private[bridge] def resolveWorkspaceSlot(
    workspaceId: String): Either[DiskFail, (String, java.nio.file.Path)] =
  // Trimming happens after the prefix is stripped, so "workspace: abc " becomes "abc".
  val bare = workspaceId.stripPrefix("workspace:").trim
  if bare.isEmpty then Left(DiskFail.NoSlot)
  else
    val rootStr =
      sys.props.get(s"fast.workspace.$bare")
        .orElse(SlotRegistry.slotRoot(s"workspace:$bare"))
    rootStr match
      case None => Left(DiskFail.NoSlot)
      case Some(path) =>
        // Normalizing first means paths spelled differently but naming the same location reach
        // projectHash as the same Path.
        val root = Paths.get(path).toAbsolutePath.normalize
        val hash = Sessions.projectHash(root)
        Right((hash, root))
