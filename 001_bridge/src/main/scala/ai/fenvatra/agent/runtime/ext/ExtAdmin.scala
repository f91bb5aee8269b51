package ai.fenvatra.agent.runtime.ext

import ai.fenvatra.ext.kernel.Phase
import io.circe.parser.parse

import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{FileVisitResult, Files, Path, Paths, SimpleFileVisitor, StandardCopyOption}
import java.nio.file.attribute.BasicFileAttributes
import scala.jdk.CollectionConverters.*
import scala.util.{Try, Using}

/** Why the extension kernel refused an operation. */
enum ExtAdminFault:
  /** The principal may not do it. */
  case Denied
  /** No extension kernel is bound. */
  case EngineDown
  /** The extension was named by a remote URL; only local folders install. */
  case RemoteUrl
  /** The extension is loaded and cannot be unloaded while the host runs; a restart is needed first. */
  case NeedsRestart
  /** The operation failed for the reason in `inner`. */
  case Op(inner: String)

/** An extension whose change waits for the next start, with a mark that says which. */
final case class ExtNote(id: String, mark: String)

/**
 * One extension: its phase, whether it can be unloaded while the host runs, and why it failed.
 */
final case class ExtStatus(id: String, phase: Phase, hotUnload: Boolean, fault: Option[String])

/**
 * The extension kernel of this host. Extensions live in `~/.fast/extensions/<id>`, one folder each;
 * a folder's optional `extension.json` says whether it can be unloaded while the host runs
 * (`{"hotUnload": true}`). The extensions found at start are loaded (`Active`); one installed later
 * is loaded at the next start (`Installed`); removing a loaded extension that cannot be unloaded
 * leaves it loaded until the next start (`Uninstalled`).
 */
final class ExtAdmin private (root: Path):
  private var extensions: Map[String, ExtStatus] = load()

  /** Every extension with its phase, by id. */
  def list(p: ExtPrincipal): Either[ExtAdminFault, Seq[ExtStatus]] =
    read(p)(extensions.values.toVector.sortBy(_.id))

  /** The extensions whose install or removal the next start completes. */
  def notes(p: ExtPrincipal): Either[ExtAdminFault, Seq[ExtNote]] =
    read(p)(extensions.values.toVector.sortBy(_.id).collect {
      case s if s.phase == Phase.Installed   => ExtNote(s.id, "loads at next start")
      case s if s.phase == Phase.Uninstalled => ExtNote(s.id, "unloads at next start")
    })

  /** The extension `id`, if there is one. */
  def status(p: ExtPrincipal, id: String): Either[ExtAdminFault, Option[ExtStatus]] =
    read(p)(extensions.get(id))

  /**
   * Copies the extension folder `dir` into the kernel's folder under its last segment as id. An
   * extension of that id that is loaded and cannot be unloaded is only replaced after a restart.
   */
  def install(p: ExtPrincipal, dir: Path): Either[ExtAdminFault, ExtStatus] = synchronized {
    val name = Option(dir.getFileName).map(_.toString).getOrElse("")
    if !p.mayChange then Left(ExtAdminFault.Denied)
    else if ExtPrincipal.remote(dir.toString) then Left(ExtAdminFault.RemoteUrl)
    else if !Files.isDirectory(dir) then Left(ExtAdminFault.Op(s"not a folder: $dir"))
    else if name.isEmpty || name.startsWith(".") then Left(ExtAdminFault.Op(s"the folder $dir has no extension name"))
    else if extensions.get(name).exists(loadedForGood) then Left(ExtAdminFault.NeedsRestart)
    else
      Try {
        val target = root.resolve(name)
        val staging = root.resolve(s".$name.installing")
        ExtAdmin.delete(staging)
        ExtAdmin.copy(dir.toAbsolutePath.normalize, staging)
        ExtAdmin.delete(target)
        Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE)
        val status = ExtAdmin.read(target).copy(phase = Phase.Installed)
        extensions = extensions.updated(name, status)
        status
      }.toEither.left.map(e => ExtAdminFault.Op(s"install of $name failed: ${e.getMessage}"))
  }

  /** Removes extension `id`; one that is loaded and cannot be unloaded stays listed as `Uninstalled` until the next start. */
  def uninstall(p: ExtPrincipal, id: String): Either[ExtAdminFault, ExtStatus] = synchronized {
    if !p.mayChange then Left(ExtAdminFault.Denied)
    else extensions.get(id).filter(_.phase != Phase.Uninstalled) match
      case None => Left(ExtAdminFault.Op(s"no extension $id"))
      case Some(current) =>
        Try(ExtAdmin.delete(root.resolve(id))).toEither match
          case Left(e) =>
            Left(ExtAdminFault.Op(s"uninstall of $id failed: ${e.getMessage}"))
          case Right(_) =>
            val removed = current.copy(phase = Phase.Uninstalled)
            extensions = if loadedForGood(current) then extensions.updated(id, removed) else extensions.removed(id)
            Right(removed)
  }

  /** The loaded extensions, as the catalogue hands them to engines: id and folder. */
  private[ext] def active: Vector[(String, Path)] = synchronized {
    extensions.values.toVector.filter(_.phase == Phase.Active).sortBy(_.id).map(s => s.id -> root.resolve(s.id))
  }

  private def loadedForGood(s: ExtStatus): Boolean =
    (s.phase == Phase.Active || s.phase == Phase.Uninstalled) && !s.hotUnload

  private def read[A](p: ExtPrincipal)(value: => A): Either[ExtAdminFault, A] =
    if p.mayRead then Right(synchronized(value)) else Left(ExtAdminFault.Denied)

  /** The extensions found in the kernel's folder at start: loaded, or failed when their manifest is broken. */
  private def load(): Map[String, ExtStatus] =
    Files.createDirectories(root)
    val folders = Using(Files.list(root))(_.iterator.asScala.toVector).get
    folders.filter(f => Files.isDirectory(f) && !f.getFileName.toString.startsWith("."))
      .map(f => f.getFileName.toString -> ExtAdmin.read(f)).toMap

object ExtAdmin:
  @volatile private var bound0: Option[ExtAdmin] = None

  /** True once the extension kernel is bound. */
  def bound: Boolean = bound0.isDefined

  /** The bound extension kernel. */
  def current: ExtAdmin = bound0.getOrElse(throw new IllegalStateException("no extension kernel is bound"))

  /** Starts the extension kernel on `~/.fast/extensions` (home from `user.home`), loading what is installed, and binds it. */
  def bind(): ExtAdmin =
    val admin = new ExtAdmin(Paths.get(System.getProperty("user.home"), ".fast", "extensions"))
    bound0 = Some(admin)
    admin

  /** The status of the extension in `folder` as found at start: active, or failed when its `extension.json` is broken. */
  private def read(folder: Path): ExtStatus =
    val id = folder.getFileName.toString
    val manifest = folder.resolve("extension.json")
    if !Files.isRegularFile(manifest) then ExtStatus(id, Phase.Active, hotUnload = false, None)
    else parse(Files.readString(manifest, UTF_8)) match
      case Left(e)     => ExtStatus(id, Phase.Failed, hotUnload = false, Some(s"extension.json: ${e.message}"))
      case Right(json) => ExtStatus(id, Phase.Active, json.hcursor.get[Boolean]("hotUnload").getOrElse(false), None)

  /** Copies the tree `from` to `to`. */
  private def copy(from: Path, to: Path): Unit =
    Files.walkFileTree(from, new SimpleFileVisitor[Path]:
      override def preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
        Files.createDirectories(to.resolve(from.relativize(dir).toString))
        FileVisitResult.CONTINUE
      override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult =
        Files.copy(file, to.resolve(from.relativize(file).toString), StandardCopyOption.COPY_ATTRIBUTES)
        FileVisitResult.CONTINUE
    )

  /** Deletes the tree at `path`, if there is one. */
  private[agent] def delete(path: Path): Unit =
    if Files.exists(path) then
      Files.walkFileTree(path, new SimpleFileVisitor[Path]:
        override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult =
          Files.delete(file)
          FileVisitResult.CONTINUE
        override def postVisitDirectory(dir: Path, e: IOException): FileVisitResult =
          Files.delete(dir)
          FileVisitResult.CONTINUE
      )
