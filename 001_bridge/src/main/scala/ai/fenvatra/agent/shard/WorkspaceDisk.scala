package ai.fenvatra.agent.shard

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.{CharacterCodingException, CodingErrorAction, StandardCharsets}
import java.nio.file.{FileAlreadyExistsException, Files, InvalidPathException, LinkOption, Path, StandardOpenOption}
import scala.jdk.CollectionConverters.*
import scala.util.Using

/** Why a workspace-file operation was refused. */
enum DiskFail:
  /** The path leaves the workspace root. */
  case Outside
  /** The file is larger than a text read allows. */
  case TooLarge
  /** The file is not UTF-8 text. */
  case Binary
  /** Nothing exists at the path. */
  case Missing
  /** The path is a directory where a file is expected. */
  case IsDir
  /** The file changed since the writer last saw it, or exists where a new file was to be made. */
  case Conflict
  /** Another writer holds the workspace. */
  case Busy
  /** The workspace slot is unknown. */
  case NoSlot

/** One entry of a directory listing; `kind` is `dir` or `file`, `mtime` in epoch milliseconds. */
final case class DiskEntry(name: String, relativePath: String, kind: String, mtime: Long)

/** How a write guards against overwriting changes it has not seen. */
enum WriteLock:
  /** Overwrite only if the file still has this mtime (and, when given, this size in bytes). */
  case Cas(mtime: Long, bytes: Option[Long])
  /** Create a new file; refuse if one exists. */
  case Create

/** A text file read from a workspace. */
final case class DiskText(relativePath: String, content: String, mtime: Long, bytes: Long)

/** A text file written to a workspace. */
final case class DiskWritten(relativePath: String, mtime: Long, bytes: Long)

/** Most entries a directory listing returns. */
val MaxListEntries: Int = 1000

/** Names of generated or dependency directories that workspace watching skips. */
val SkipDirs: Set[String] =
  Set("node_modules", "target", "build", "dist", "out", ".gradle", ".idea", ".venv", "venv", "__pycache__",
    ".mypy_cache", ".pytest_cache", ".next", ".cache")

/** Largest file `readText` returns. */
private val MaxTextBytes: Long = 2L * 1024 * 1024

/**
 * Resolves `relativePath` inside `root`. Refuses (`Outside`) a path that leaves the root, by `..`
 * or through a symbolic link; with `mustExist`, a path where nothing exists is `Missing`.
 */
def resolveInside(root: Path, relativePath: String, mustExist: Boolean): Either[DiskFail, Path] =
  val base = root.toAbsolutePath.normalize
  val target =
    try Right(base.resolve(relativePath).normalize)
    catch case _: InvalidPathException => Left(DiskFail.Outside)
  target.flatMap { path =>
    if !path.startsWith(base) then Left(DiskFail.Outside)
    else if !Files.exists(path, LinkOption.NOFOLLOW_LINKS) then
      if mustExist then Left(DiskFail.Missing)
      else if insideReal(base, nearestExisting(path)) then Right(path)
      else Left(DiskFail.Outside)
    else if insideReal(base, path) then Right(path)
    // A dangling link has no real path to check; it is refused like one that points outside.
    else Left(DiskFail.Outside)
  }

/**
 * Lists one level of the directory at `relativePath`: (its path relative to the root, its entries
 * with directories first and each group by name, truncated). `truncated` is true when more than
 * `MaxListEntries` entries exist.
 */
def listDirEntries(root: Path, relativePath: String): Either[DiskFail, (String, Seq[DiskEntry], Boolean)] =
  resolveInside(root, relativePath, mustExist = true).flatMap { dir =>
    if !Files.isDirectory(dir) then Left(DiskFail.Missing)
    else
      val base = root.toAbsolutePath.normalize
      val (kept, truncated) = Using.resource(Files.list(dir)) { stream =>
        val it = stream.iterator().asScala
        val buf = Vector.newBuilder[Path]
        var n = 0
        while it.hasNext && n < MaxListEntries do
          buf += it.next()
          n += 1
        (buf.result(), it.hasNext)
      }
      val entries = kept.map { p =>
        val kind = if Files.isDirectory(p) then "dir" else "file"
        // A dangling link has no mtime of its own target; it lists with 0.
        val mtime = try mtimeMs(p) catch case _: IOException => 0L
        DiskEntry(p.getFileName.toString, relativize(base, p), kind, mtime)
      }.sortBy(e => (e.kind != "dir", e.name.toLowerCase, e.name))
      Right((relativize(base, dir), entries, truncated))
  }

/** Reads a UTF-8 text file; a directory is `IsDir`, a file over 2 MiB `TooLarge`, non-text `Binary`. */
def readText(root: Path, relativePath: String): Either[DiskFail, DiskText] =
  resolveInside(root, relativePath, mustExist = true).flatMap { path =>
    if Files.isDirectory(path) then Left(DiskFail.IsDir)
    else if Files.size(path) > MaxTextBytes then Left(DiskFail.TooLarge)
    else
      val mtime = mtimeMs(path)
      val bytes = Files.readAllBytes(path)
      decodeText(bytes) match
        case None          => Left(DiskFail.Binary)
        case Some(content) => Right(DiskText(relativize(root.toAbsolutePath.normalize, path), content, mtime, bytes.length.toLong))
  }

/**
 * Writes `content` as UTF-8 under `lock`: `Cas` overwrites only a file whose mtime (and size, when
 * given) still match, `Create` makes a new file (and its missing parent directories) and refuses
 * an existing one; both give `Conflict` otherwise. I/O errors are thrown.
 */
def writeText(root: Path, relativePath: String, content: String, lock: WriteLock): Either[DiskFail, DiskWritten] =
  resolveInside(root, relativePath, mustExist = false).flatMap { path =>
    val data = content.getBytes(StandardCharsets.UTF_8)
    if Files.isDirectory(path) then Left(DiskFail.IsDir)
    else
      val written = lock match
        case WriteLock.Cas(mtime, bytes) =>
          if !Files.exists(path) then Left(DiskFail.Conflict)
          else if mtimeMs(path) != mtime || bytes.exists(_ != Files.size(path)) then Left(DiskFail.Conflict)
          else
            Files.write(path, data, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
            Right(path)
        case WriteLock.Create =>
          Option(path.getParent).foreach(Files.createDirectories(_))
          try
            Files.write(path, data, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW)
            Right(path)
          catch case _: FileAlreadyExistsException => Left(DiskFail.Conflict)
      written.map(p => DiskWritten(relativize(root.toAbsolutePath.normalize, p), mtimeMs(p), data.length.toLong))
  }

/** Last-modified time in epoch milliseconds; throws when the path cannot be read. */
def mtimeMs(path: Path): Long = Files.getLastModifiedTime(path).toMillis

/** `child` relative to `root`, `/`-separated; empty for the root itself. */
def relativize(root: Path, child: Path): String =
  root.relativize(child).iterator().asScala.map(_.toString).filter(_.nonEmpty).mkString("/")

/** The bytes as text when they are valid UTF-8 without NUL characters. */
private def decodeText(bytes: Array[Byte]): Option[String] =
  if bytes.contains(0.toByte) then None
  else
    val decoder = StandardCharsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
    try Some(decoder.decode(ByteBuffer.wrap(bytes)).toString)
    catch case _: CharacterCodingException => None

/** True when the real location of `path` (links followed) lies inside the real root. */
private def insideReal(root: Path, path: Path): Boolean =
  try path.toRealPath().startsWith(root.toRealPath())
  catch case _: IOException => false

/** `path` itself or its closest ancestor that exists. */
private def nearestExisting(path: Path): Path =
  Iterator.iterate(path)(_.getParent).takeWhile(_ != null).find(p => Files.exists(p)).getOrElse(path.getRoot)
