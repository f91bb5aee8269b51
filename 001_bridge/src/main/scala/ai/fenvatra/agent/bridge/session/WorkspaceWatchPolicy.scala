/*
 * Decides what the workspace watcher skips and registers, and lists files for overflow rescans. A
 * directory is registered only if it is a real directory, not a symlink, and its name is not
 * skipped. The rescan returns root-relative paths that pass the same segment and ignore checks the
 * watcher applies.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.shard.*
import java.nio.file.*
import scala.jdk.CollectionConverters.*
import scala.util.Using

object WorkspaceWatchPolicy:
  def skipWatchName(name: String): Boolean =
    SkipDirs.contains(name) || name == ".git"

  def shouldRegisterDir(child: Path): Boolean =
    // Symlinks to directories are rejected, so the recursive walk never follows a link out of the
    // tree or into a cycle.
    !Files.isSymbolicLink(child)
      && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
      && !skipWatchName(child.getFileName.toString)

  /**
   * Lists only the direct children of `dir`, without recursing. It returns empty when `dir` is not
   * a real directory.
   */
  def rescanRegularFiles(root: Path, dir: Path, ignore: WorkspaceIgnore): Vector[String] =
    if !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) then Vector.empty
    else
      Using.resource(Files.list(dir)): stream =>
        stream.iterator().asScala.toVector.flatMap: child =>
          val name = child.getFileName.toString
          if skipWatchName(name) || Files.isSymbolicLink(child) then None
          else if !Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS) then None
          else
            val rel = relativize(root, child)
            val segs = rel.split('/').toList
            if segs.exists(SkipDirs.contains) || ignore.ignored(rel) then None
            else Some(rel)
