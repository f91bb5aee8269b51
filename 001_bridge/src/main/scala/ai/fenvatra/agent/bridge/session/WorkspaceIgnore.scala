package ai.fenvatra.agent.bridge.session

import java.nio.file.{ Files, Path }
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.jgit.ignore.IgnoreNode

/** Git-style ignore layering.
  *
  * `WorkspaceIgnore` composes every `.gitignore` from the tree root
  * downward (order matters); the deepest decisive match wins.
  */
final class WorkspaceIgnore(root: Path):
  private case class Cached(mtime: Long, node: IgnoreNode)

  private val nodes = new ConcurrentHashMap[Path, Cached]()
  private val rootAbs = root.toAbsolutePath.normalize

  /** Whether `relativePath` is ignored; its last component is matched as a file unless
    * `directory`.
    */
  def ignored(relativePath: String, directory: Boolean = false): Boolean =
    val parts = relativePath
      .replace('\\', '/')
      .stripPrefix("./")
      .split('/')
      .filter(_.nonEmpty)
      .toVector
    // An empty or all-separator path is never ignored.
    if parts.isEmpty then return false

    var last: Option[Boolean] = None
    var i = 0
    while i < parts.size do
      val dir =
        if i == 0 then rootAbs
        else rootAbs.resolve(parts.take(i).mkString("/"))
      // Each level's .gitignore sees the path relative to its own directory: for "a/b/c.txt", the
      // root matches "a/b/c.txt", a/ matches "b/c.txt", and a/b/ matches "c.txt".
      val entry = parts.drop(i).mkString("/")
      // Each entry ends at the path's last component, so it is matched as a directory only when
      // the path names one.
      val node = nodeAt(dir)
      node.isIgnored(entry, directory) match
        case IgnoreNode.MatchResult.IGNORED =>
          last = Some(true)
        case IgnoreNode.MatchResult.NOT_IGNORED =>
          last = Some(false)
        // An undecided level keeps the verdict from shallower levels.
        case IgnoreNode.MatchResult.CHECK_PARENT |
            IgnoreNode.MatchResult.CHECK_PARENT_NEGATE_FIRST_MATCH =>
          ()
      i += 1
    last.getOrElse(false)

  // Parsed `.gitignore` nodes are cached per directory and reloaded when the file's mtime changes.
  private def nodeAt(dir: Path): IgnoreNode =
    val gi = dir.resolve(".gitignore")
    if !Files.isRegularFile(gi) then return WorkspaceIgnore.Empty
    val mt = Files.getLastModifiedTime(gi).toMillis
    val cached = nodes.get(dir)
    if cached != null && cached.mtime == mt then return cached.node
    val node = new IgnoreNode()
    scala.util.Using.resource(Files.newInputStream(gi))(node.parse)
    nodes.put(dir, Cached(mt, node))
    node
object WorkspaceIgnore:
  private val Empty: IgnoreNode = new IgnoreNode()
