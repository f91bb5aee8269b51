package ai.fenvatra.agent.shard.checkpoint

import ai.fenvatra.agent.bridge.session.{WorkspaceIgnore, WorkspaceWatchPolicy}
import ai.fenvatra.agent.checkpoint.{Anchor, ChangeKind, CheckpointId, FileChange, FileDiff, Revision}
import ai.fenvatra.agent.shard.{relativize, resolveInside}
import org.eclipse.jgit.diff.{DiffEntry, DiffFormatter}
import org.eclipse.jgit.dircache.{DirCache, DirCacheEntry}
import org.eclipse.jgit.lib.{CommitBuilder, Constants, FileMode, ObjectId, ObjectInserter, PersonIdent, RefUpdate, Repository}
import org.eclipse.jgit.revwalk.{RevCommit, RevWalk}
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.util.io.DisabledOutputStream

import java.io.{ByteArrayOutputStream, IOException}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.{FileVisitResult, Files, LinkOption, Path, Paths, SimpleFileVisitor}
import scala.jdk.CollectionConverters.*
import scala.util.Using

/**
 * The checkpoint history of one workspace: a bare git repository under
 * `~/.fast/checkpoints/<tenant>/<hash>.git`, apart from any `.git` of the workspace. Every event of
 * the history is a commit on `refs/fast/head` whose tree is the workspace's recorded files and
 * whose message carries the review revision; `refs/fast/kept` points at the kept point and
 * `refs/fast/anchors/…` at the checkpoints of each run. Not thread-safe: one entity uses it.
 */
private[checkpoint] final class WorkspaceHistory(repo: Repository, val root: Path):
  import WorkspaceHistory.*

  /** A file of a tree: its blob and mode. */
  type Entries = Map[String, (ObjectId, FileMode)]

  /** The latest commit of the history, if any. */
  def head: Option[RevCommit] = commitAt(HeadRef)

  /** The commit of the kept point, if any. */
  def kept: Option[RevCommit] = commitAt(KeptRef)

  /** The review revision recorded by a history commit. */
  def revisionOf(c: RevCommit): Revision = Revision(trailer(c, "Revision").flatMap(_.toLongOption).getOrElse(0L))

  /** The current review revision; 0 before the first checkpoint. */
  def revision: Revision = head.map(revisionOf).getOrElse(Revision(0))

  /** A trailer (`Key: value` line) of a commit's message. */
  def trailer(c: RevCommit, key: String): Option[String] =
    c.getFullMessage.linesIterator.collectFirst { case l if l.startsWith(s"$key: ") => l.drop(key.length + 2) }

  /** The commit with this hex id, if the store holds one. */
  def commit(hex: String): Option[RevCommit] =
    if !ObjectId.isId(hex) then None
    else
      try Some(Using.resource(new RevWalk(repo))(_.parseCommit(ObjectId.fromString(hex))))
      catch case _: IOException => None

  /** The workspace files on disk as a tree (stored in the object store). */
  def snapshot(): ObjectId =
    val ignore = new WorkspaceIgnore(root)
    val files = Vector.newBuilder[(String, Path)]
    Files.walkFileTree(root, new SimpleFileVisitor[Path]:
      override def preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
        val rel = relativize(root, dir)
        val name = dir.getFileName.toString
        if rel.nonEmpty && (WorkspaceWatchPolicy.skipWatchName(name) || ignore.ignored(rel, directory = true)) then
          FileVisitResult.SKIP_SUBTREE
        else FileVisitResult.CONTINUE
      override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult =
        val rel = relativize(root, file)
        if attrs.isRegularFile && !ignore.ignored(rel) then files += rel -> file
        FileVisitResult.CONTINUE
      override def visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
    )
    Using.resource(repo.newObjectInserter()) { ins =>
      val entries = files.result().flatMap { (rel, file) =>
        try Some(rel -> (ins.insert(Constants.OBJ_BLOB, Files.readAllBytes(file)), modeOf(file)))
        catch case _: IOException => None
      }.toMap
      val tree = writeTree(ins, entries)
      ins.flush()
      tree
    }

  /** The files of a tree. */
  def entries(tree: ObjectId): Entries =
    Using.resource(new TreeWalk(repo)) { tw =>
      tw.addTree(tree)
      tw.setRecursive(true)
      val out = Map.newBuilder[String, (ObjectId, FileMode)]
      while tw.next() do out += tw.getPathString -> (tw.getObjectId(0), tw.getFileMode(0))
      out.result()
    }

  /** Stores a tree of these files. */
  def tree(files: Entries): ObjectId =
    Using.resource(repo.newObjectInserter()) { ins =>
      val t = writeTree(ins, files)
      ins.flush()
      t
    }

  /** The blob id the file at `path` would have on disk now; `None` when no regular file is there. */
  def diskBlob(path: String): Option[ObjectId] =
    val file = root.resolve(path)
    if !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) then None
    else Some(new ObjectInserter.Formatter().idFor(Constants.OBJ_BLOB, Files.readAllBytes(file)))

  /** The bytes of a blob. */
  def bytes(blob: ObjectId): Array[Byte] = Using.resource(repo.open(blob, Constants.OBJ_BLOB).openStream())(_.readAllBytes())

  /** The changed files from tree `from` to tree `to`, renames detected, with line counts. */
  def changes(from: ObjectId, to: ObjectId): Vector[FileChange] =
    Using.resource(formatter(DisabledOutputStream.INSTANCE)) { df =>
      df.scan(from, to).asScala.toVector.map(e => change(df, e))
    }

  /** The changed files from `from` to `to` with their unified diffs, only those `keep` accepts. */
  def diffs(from: ObjectId, to: ObjectId, keep: FileChange => Boolean): Vector[FileDiff] =
    val out = new ByteArrayOutputStream()
    Using.resource(formatter(out)) { df =>
      df.scan(from, to).asScala.toVector.flatMap { e =>
        val c = change(df, e)
        if !keep(c) then None
        else
          out.reset()
          df.format(e)
          df.flush()
          Some(FileDiff(c, out.toString(UTF_8)))
      }
    }

  /** Appends a commit with `tree` to the history, with `message` and these trailers; returns it. */
  def append(tree: ObjectId, revision: Revision, message: String, trailers: (String, String)*): RevCommit =
    val parent = head
    val id = commitOf(tree, parent.toSeq, message, ("Revision" -> revision.value.toString) +: trailers)
    move(HeadRef, id, parent.map(_.getId))
    commitAt(HeadRef).get

  /** Moves the kept point to a commit of `tree`. */
  def keep(tree: ObjectId): Unit =
    val parent = kept
    move(KeptRef, commitOf(tree, parent.toSeq, "kept", Nil), parent.map(_.getId))

  /** Points the anchor of (session, turn, phase) at `commit`. */
  def anchor(sessionId: String, turn: String, phase: String, commit: ObjectId): Unit =
    move(s"$AnchorsPrefix${hashed(sessionId)}/${hashed(turn)}/$phase", commit, None)

  /** The anchors, oldest first. */
  def anchors: Vector[Anchor] =
    repo.getRefDatabase.getRefsByPrefix(AnchorsPrefix).asScala.toVector
      .flatMap(r => commit(r.getObjectId.name))
      .flatMap { c =>
        for
          s <- trailer(c, "Session")
          t <- trailer(c, "Turn")
          p <- trailer(c, "Phase")
        yield Anchor(CheckpointId(c.name), s, t, p, trailer(c, "Time").flatMap(_.toLongOption).getOrElse(0L))
      }
      .sortBy(a => (a.createdAt, a.id.value))

  /** Drops the anchors of a session. */
  def dropAnchors(sessionId: String): Unit =
    val refs = repo.getRefDatabase.getRefsByPrefix(s"$AnchorsPrefix${hashed(sessionId)}/").asScala.toVector
    refs.foreach { r =>
      val u = repo.updateRef(r.getName)
      u.setForceUpdate(true)
      u.delete()
    }

  /** Writes the files of `target` at these paths to disk (deleting those it lacks). */
  def write(target: Entries, paths: Iterable[String]): Unit =
    paths.toVector.sorted.foreach { p =>
      val file = root.resolve(p)
      target.get(p) match
        case Some((blob, mode)) =>
          Files.createDirectories(file.getParent)
          Files.write(file, bytes(blob))
          if mode == FileMode.EXECUTABLE_FILE then file.toFile.setExecutable(true)
        case None =>
          Files.deleteIfExists(file)
          pruneEmptyParents(file.getParent)
    }

  /** Why a restore cannot write `path` (a directory, a link, or a file where a folder must be), if so. */
  def unwritable(path: String): Option[String] =
    resolveInside(root, path, mustExist = false) match
      case Left(_) => Some("outside the workspace")
      case Right(_) =>
        val file = root.resolve(path)
        val parents = Iterator.iterate(file.getParent)(_.getParent).takeWhile(p => p != null && p.startsWith(root) && p != root)
        if Files.isSymbolicLink(file) then Some("a symbolic link")
        else if Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS) then Some("a directory")
        else if parents.exists(p => Files.exists(p, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) then
          Some("a parent is not a directory")
        else None

  private def pruneEmptyParents(dir: Path): Unit =
    var d = dir
    while d != null && d != root && d.startsWith(root) && Files.isDirectory(d) && Using.resource(Files.list(d))(!_.findAny().isPresent) do
      Files.delete(d)
      d = d.getParent

  private def change(df: DiffFormatter, e: DiffEntry): FileChange =
    val edits = df.toFileHeader(e).toEditList.asScala
    val added = edits.map(_.getLengthB).sum
    val removed = edits.map(_.getLengthA).sum
    e.getChangeType match
      case DiffEntry.ChangeType.ADD | DiffEntry.ChangeType.COPY => FileChange(e.getNewPath, None, ChangeKind.Added, added, removed)
      case DiffEntry.ChangeType.DELETE => FileChange(e.getOldPath, None, ChangeKind.Deleted, added, removed)
      case DiffEntry.ChangeType.RENAME => FileChange(e.getNewPath, Some(e.getOldPath), ChangeKind.Renamed, added, removed)
      case DiffEntry.ChangeType.MODIFY => FileChange(e.getNewPath, None, ChangeKind.Modified, added, removed)

  private def formatter(out: java.io.OutputStream): DiffFormatter =
    val df = new DiffFormatter(out)
    df.setRepository(repo)
    df.setDetectRenames(true)
    df

  private def commitAt(ref: String): Option[RevCommit] =
    Option(repo.exactRef(ref)).flatMap(r => commit(r.getObjectId.name))

  private def commitOf(tree: ObjectId, parents: Seq[ObjectId], message: String, trailers: Seq[(String, String)]): ObjectId =
    val who = new PersonIdent("fast", "fast@localhost")
    val cb = new CommitBuilder()
    cb.setTreeId(tree)
    cb.setParentIds(parents*)
    cb.setAuthor(who)
    cb.setCommitter(who)
    val lines = (trailers :+ ("Time" -> System.currentTimeMillis().toString)).map((k, v) => s"$k: ${oneLine(v)}")
    cb.setMessage(s"$message\n\n${lines.mkString("\n")}\n")
    Using.resource(repo.newObjectInserter()) { ins =>
      val id = ins.insert(cb)
      ins.flush()
      id
    }

  private def move(ref: String, to: ObjectId, expected: Option[ObjectId]): Unit =
    val u = repo.updateRef(ref)
    u.setNewObjectId(to)
    u.setExpectedOldObjectId(expected.getOrElse(ObjectId.zeroId()))
    if expected.isEmpty then u.setForceUpdate(true)
    u.update() match
      case RefUpdate.Result.NEW | RefUpdate.Result.FORCED | RefUpdate.Result.FAST_FORWARD | RefUpdate.Result.NO_CHANGE => ()
      case other => throw new IOException(s"checkpoint ref $ref not moved: $other")

private[checkpoint] object WorkspaceHistory:
  private val HeadRef = "refs/fast/head"
  private val KeptRef = "refs/fast/kept"
  private val AnchorsPrefix = "refs/fast/anchors/"

  /** Opens (creating on first use) the history of the workspace `hash` of `tenant`, rooted at `root`. */
  def open(tenant: String, hash: String, root: Path): WorkspaceHistory =
    val dir = Paths.get(System.getProperty("user.home"), ".fast", "checkpoints", safe(tenant), s"${safe(hash)}.git")
    val repo = new FileRepositoryBuilder().setGitDir(dir.toFile).setBare().build()
    if !repo.getObjectDatabase.exists() then repo.create(true)
    new WorkspaceHistory(repo, root.toAbsolutePath.normalize)

  private def writeTree(ins: ObjectInserter, files: Map[String, (ObjectId, FileMode)]): ObjectId =
    val dc = DirCache.newInCore()
    val b = dc.builder()
    files.toVector.sortBy(_._1).foreach { case (path, (blob, mode)) =>
      // A path git cannot hold (e.g. a `.git` component) is left out of the tree.
      try
        val e = new DirCacheEntry(path)
        e.setFileMode(mode)
        e.setObjectId(blob)
        b.add(e)
      catch case _: IllegalArgumentException => ()
    }
    b.finish()
    dc.writeTree(ins)

  private def modeOf(file: Path): FileMode =
    if Files.isExecutable(file) && !System.getProperty("os.name", "").toLowerCase.contains("win") then FileMode.EXECUTABLE_FILE
    else FileMode.REGULAR_FILE

  /** A ref-safe name for any string: the hex SHA-1 of its UTF-8 bytes. */
  private def hashed(s: String): String =
    ObjectId.fromRaw(Constants.newMessageDigest().digest(s.getBytes(UTF_8))).name

  private def safe(s: String): String = s.replaceAll("[^A-Za-z0-9._-]", "_")

  private def oneLine(s: String): String = s.replaceAll("[\\r\\n]+", " ")
