package ai.fenvatra.agent.runtime.engine

import ai.fenvatra.agent.engine.*
import ai.fenvatra.agent.runtime.ext.{ExtAdmin, ExtPrincipal}

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong, AtomicReference}
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch, TimeUnit}
import scala.jdk.CollectionConverters.*
import scala.util.Using
import scala.util.control.NonFatal

/** Why the engine admin refused an operation. */
enum EngineAdminFault:
  /** The principal may not do it. */
  case Denied
  /** No engine admin is bound. */
  case EngineDown
  /** The engine registry is a remote URL; engines install only from a local registry folder. */
  case RemoteUrl
  /** A session of the engine is running. */
  case Busy
  /** There is nothing to stop or cancel. */
  case Idle
  /** The install was cancelled. */
  case Cancelled
  /** The operation failed for the reason in `detail`. */
  case Op(detail: String)

/**
 * The engine admin of this host: the built-in engine, plus the engines of the local engine
 * registry, a folder named by `-Dfast.engine.registry` or `FAST_ENGINE_REGISTRY` in which each
 * engine is a subfolder holding its install program `install` (run as `sh install <target>`) and
 * the program it runs, which the install puts at `<target>/bin/<id>`. The target is the engine's
 * folder under the home, `~/.fast/engines/<id>`. An installed engine's program is started and
 * stopped as a process (its output goes to `<target>/<id>.log`). Which engines are installed and
 * enabled, and the default engine, are kept in `~/.fast/engines.json`. Reading needs a principal
 * that may read, every change one that may change.
 */
final class EngineAdmin private (engines: EngineRegistry):
  import EngineAdmin.*

  private val busyProbe = new AtomicReference[EngineId => Boolean](_ => false)
  private val installs = new ConcurrentHashMap[String, Install]()
  private val processes = new ConcurrentHashMap[String, Process]()
  private val stopping = ConcurrentHashMap.newKeySet[Process]()
  private val logs = new ConcurrentHashMap[String, Vector[EngineLog]]()
  private val faults = new ConcurrentHashMap[String, String]()

  /** Sets the probe that tells whether an engine has a busy session. */
  def attachBusy(isBusy: EngineId => Boolean): Unit = busyProbe.set(isBusy)

  /** Every engine: the built-in one first, then the registry's and the installed ones by id. */
  def list(p: ExtPrincipal): Either[EngineAdminFault, Seq[EngineRow]] =
    if p.mayRead then Right(rows()) else Left(EngineAdminFault.Denied)

  /** Lets sessions run on engine `id` again. */
  def enable(p: ExtPrincipal, id: EngineId): Either[EngineAdminFault, List[EngineRow]] =
    change(p, id) { state =>
      if !isBuiltin(id) && !installed(id, state) then Left(EngineAdminFault.Op(s"engine $id is not installed"))
      else
        faults.remove(id)
        EngineState.update(s => s.copy(disabled = s.disabled - id))
        Right(())
    }

  /** Stops sessions from running on engine `id` (and stops its process); the default engine stays enabled. */
  def disable(p: ExtPrincipal, id: EngineId): Either[EngineAdminFault, List[EngineRow]] =
    change(p, id) { state =>
      if !isBuiltin(id) && !installed(id, state) then Left(EngineAdminFault.Op(s"engine $id is not installed"))
      else if busy(id) then Left(EngineAdminFault.Busy)
      else if state.defaultId == id then Left(EngineAdminFault.Op(s"engine $id is the default engine; set another default first"))
      else
        running(id).foreach(_ => stopProcess(id))
        EngineState.update(s => s.copy(disabled = s.disabled + id))
        Right(())
    }

  /** Makes engine `id` the default of new sessions; it must be enabled and have a runtime in this host. */
  def setDefault(p: ExtPrincipal, id: EngineId): Either[EngineAdminFault, List[EngineRow]] =
    change(p, id) { state =>
      if !state.enabled(id) then Left(EngineAdminFault.Op(s"engine $id is disabled"))
      else if engines.get(id).isEmpty then Left(EngineAdminFault.Op(s"engine $id has no runtime in this host, so no session can run on it"))
      else
        EngineState.update(_.copy(default = EngineIds.persist(id)))
        Right(())
    }

  /** Starts the program of the installed, enabled engine `id` as a process; a running one is left as it is. */
  def start(p: ExtPrincipal, id: EngineId): Either[EngineAdminFault, List[EngineRow]] =
    change(p, id) { state =>
      if isBuiltin(id) then Left(EngineAdminFault.Op(s"engine $id runs inside the host; it has no process"))
      else if !installed(id, state) then Left(EngineAdminFault.Op(s"engine $id is not installed"))
      else if !state.enabled(id) then Left(EngineAdminFault.Op(s"engine $id is disabled"))
      else if running(id).nonEmpty then Right(())
      else
        try
          val dir = home(id)
          val process = new ProcessBuilder(program(id).toString).directory(dir.toFile).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve(s"$id.log").toFile)).start()
          faults.remove(id)
          processes.put(id, process)
          process.onExit().thenAccept { ended =>
            processes.remove(id, ended)
            if !stopping.remove(ended) && ended.exitValue != 0 then faults.put(id, s"its process exited with code ${ended.exitValue}")
          }
          Right(())
        catch case NonFatal(e) => Left(EngineAdminFault.Op(s"engine $id did not start: ${e.getMessage}"))
    }

  /** Stops the process of engine `id`: `Busy` while a session of it runs, `Idle` when it is not running. */
  def stop(p: ExtPrincipal, id: EngineId): Either[EngineAdminFault, List[EngineRow]] =
    change(p, id) { _ =>
      if isBuiltin(id) then Left(EngineAdminFault.Op(s"engine $id runs inside the host; it has no process"))
      else if busy(id) then Left(EngineAdminFault.Busy)
      else if running(id).isEmpty then Left(EngineAdminFault.Idle)
      else
        stopProcess(id)
        Right(())
    }

  /** Removes what the install of engine `id` put under the home, stopping its process first. */
  def uninstall(p: ExtPrincipal, id: EngineId): Either[EngineAdminFault, List[EngineRow]] =
    change(p, id) { state =>
      if isBuiltin(id) then Left(EngineAdminFault.Op(s"engine $id is built into the host; it cannot be uninstalled"))
      else if installs.containsKey(id) then Left(EngineAdminFault.Op(s"engine $id is being installed; cancel the install first"))
      else if !state.installed(id) && !Files.exists(home(id)) then Left(EngineAdminFault.Op(s"engine $id is not installed"))
      else if busy(id) then Left(EngineAdminFault.Busy)
      else
        running(id).foreach(_ => stopProcess(id))
        ExtAdmin.delete(home(id))
        EngineState.update(s => s.copy(installed = s.installed - id, disabled = s.disabled - id,
          default = s.default.filter(_ != id)))
        logs.remove(id)
        faults.remove(id)
        Right(())
    }

  /** Cancels the running install of engine `id` and waits for it to end; `Idle` when none runs. */
  def cancelInstall(p: ExtPrincipal, id: EngineId): Either[EngineAdminFault, List[EngineRow]] =
    change(p, id) { _ =>
      Option(installs.get(id)) match
        case None => Left(EngineAdminFault.Idle)
        case Some(install) =>
          install.cancel()
          install.done.await(10, TimeUnit.SECONDS)
          Right(())
    }

  /**
   * Installs engine `id` from the local engine registry: runs its install program, handing each
   * output line to `onLog` as it comes, and answers the engines once the install ends well.
   * Blocks until then; `Cancelled` when [[cancelInstall]] ended it. A failed or cancelled install
   * leaves nothing under the home.
   */
  def install(p: ExtPrincipal, id: EngineId, onLog: EngineLog => Unit): Either[EngineAdminFault, Seq[EngineRow]] =
    if !p.mayChange then Left(EngineAdminFault.Denied)
    else if isBuiltin(id) then Left(EngineAdminFault.Op(s"engine $id is built into the host; it cannot be installed"))
    else registryLocation match
      case None => Left(EngineAdminFault.Op(s"no engine registry is set ($RegistryProperty or $RegistryEnv)"))
      case Some(location) if ExtPrincipal.remote(location) => Left(EngineAdminFault.RemoteUrl)
      case Some(location) =>
        val installer = Paths.get(location).resolve(id).resolve("install")
        if !Files.isRegularFile(installer) then Left(EngineAdminFault.Op(s"the engine registry has no engine $id"))
        else if installed(id, EngineState.load()) then Left(EngineAdminFault.Op(s"engine $id is already installed"))
        else
          val install = new Install
          if installs.putIfAbsent(id, install) != null then Left(EngineAdminFault.Op(s"engine $id is already being installed"))
          else
            val outcome =
              try runInstall(id, installer, install, onLog)
              finally
                installs.remove(id, install)
                install.done.countDown()
            outcome.map(_ => rows())

  private def runInstall(id: String, installer: Path, install: Install, onLog: EngineLog => Unit): Either[EngineAdminFault, Unit] =
    val target = home(id)
    logs.put(id, Vector.empty)
    faults.remove(id)
    try
      ExtAdmin.delete(target)
      Files.createDirectories(target)
      val process = new ProcessBuilder("sh", installer.toString, target.toString).directory(installer.getParent.toFile).start()
      install.attach(process)
      val seq = new AtomicLong(0)
      def reader(stream: String, in: InputStream): Thread =
        val thread = new Thread(() => {
          Using(new BufferedReader(new InputStreamReader(in, UTF_8))) { lines =>
            Iterator.continually(lines.readLine()).takeWhile(_ != null).foreach { text =>
              val log = seq.synchronized {
                val l = EngineLog(stream, text, seq.incrementAndGet())
                logs.merge(id, Vector(l), _ ++ _)
                l
              }
              try onLog(log) catch case NonFatal(_) => ()
            }
          }
          ()
        }, s"engine-install-$id-$stream")
        thread.setDaemon(true)
        thread.start()
        thread
      val readers = List(reader("stdout", process.getInputStream), reader("stderr", process.getErrorStream))
      val code = process.waitFor()
      readers.foreach(_.join(5000))
      if install.cancelled then
        ExtAdmin.delete(target)
        Left(EngineAdminFault.Cancelled)
      else if code == 0 && Files.isRegularFile(program(id)) then
        EngineState.update(s => s.copy(installed = s.installed + id, disabled = s.disabled - id))
        Right(())
      else
        ExtAdmin.delete(target)
        val last = Option(logs.get(id)).flatMap(_.lastOption).fold("")(l => s": ${l.text}")
        val detail = if code == 0 then s"install of $id wrote no program at bin/$id" else s"install of $id failed with exit code $code$last"
        faults.put(id, detail)
        Left(EngineAdminFault.Op(detail))
    catch case NonFatal(e) =>
      ExtAdmin.delete(target)
      if install.cancelled then Left(EngineAdminFault.Cancelled)
      else Left(EngineAdminFault.Op(s"install of $id failed: ${e.getMessage}"))

  /** A change of a known engine by a principal that may change: `f` decides from the stored settings, then the engines are listed. */
  private def change(p: ExtPrincipal, id: EngineId)(f: EngineState => Either[EngineAdminFault, Unit]): Either[EngineAdminFault, List[EngineRow]] =
    if !p.mayChange then Left(EngineAdminFault.Denied)
    else synchronized {
      val state = EngineState.load()
      if !known(state).contains(id) then Left(EngineAdminFault.Op(s"no engine $id"))
      else f(state).map(_ => rows())
    }

  private def rows(): List[EngineRow] =
    val state = EngineState.load()
    val offered = registryIds
    known(state).toList.sortBy(id => (!isBuiltin(id), id)).map { id =>
      val isDefault = state.defaultId == id
      val enabled = state.enabled(id)
      if isBuiltin(id) then
        val actions = (if enabled then List("disable", "setDefault") else List("enable")).filter(a => !isDefault || a == "enable")
        EngineRow(EngineId(id), EngineKind.Builtin, if enabled then AdapterPhase.Ready else AdapterPhase.Disabled,
          ProgramPhase.Builtin, ProcessPhase.None, None, isDefault, inRegistry = false, actions, Vector.empty)
      else
        val isInstalled = installed(id, state)
        val process = running(id)
        val programPhase =
          if installs.containsKey(id) then ProgramPhase.Installing
          else if isInstalled then ProgramPhase.Installed
          else ProgramPhase.Missing
        val processPhase = if !isInstalled then ProcessPhase.None else if process.nonEmpty then ProcessPhase.Running else ProcessPhase.Stopped
        val adapter =
          if faults.containsKey(id) then AdapterPhase.Failed else if enabled then AdapterPhase.Ready else AdapterPhase.Disabled
        val actions = programPhase match
          case ProgramPhase.Installing => List("cancelInstall")
          case ProgramPhase.Installed =>
            List(if enabled then "disable" else "enable") ++
              (if process.nonEmpty then List("stop") else if enabled then List("start") else Nil) ++
              (if enabled && !isDefault && engines.get(id).nonEmpty then List("setDefault") else Nil) :+ "uninstall"
          case _ => if offered.contains(id) then List("install") else Nil
        EngineRow(EngineId(id), EngineKind.Extension, adapter, programPhase, processPhase, process.map(_.pid.toString),
          isDefault, offered.contains(id), actions, Option(logs.get(id)).getOrElse(Vector.empty))
    }

  private def known(state: EngineState): Set[String] =
    Set[String](EngineId.Fast) ++ registryIds ++ state.installed ++ installs.keySet.asScala

  private def isBuiltin(id: String): Boolean = id == EngineId.Fast

  private def installed(id: String, state: EngineState): Boolean = state.installed(id) && Files.isRegularFile(program(id))

  private def busy(id: String): Boolean = try busyProbe.get()(EngineId(id)) catch case NonFatal(_) => false

  private def running(id: String): Option[Process] = Option(processes.get(id)).filter(_.isAlive)

  /** Ends the process of engine `id`: a TERM to it and its children, a KILL after five seconds. */
  private def stopProcess(id: String): Unit =
    Option(processes.get(id)).foreach { process =>
      stopping.add(process)
      EngineAdmin.end(process)
      processes.remove(id, process)
    }

  /** Ends every process and install this admin started. */
  private def shutdown(): Unit =
    installs.values.asScala.foreach(_.cancel())
    processes.values.asScala.foreach { p => stopping.add(p); EngineAdmin.end(p) }

object EngineAdmin:
  /** The system property that names the local engine registry folder. */
  val RegistryProperty = "fast.engine.registry"
  /** The environment variable that names it when the property is not set. */
  val RegistryEnv = "FAST_ENGINE_REGISTRY"

  @volatile private var bound0: Option[EngineAdmin] = None

  /** True once the engine admin is bound. */
  def bound: Boolean = bound0.isDefined

  /** The bound engine admin. */
  def current: EngineAdmin = bound0.getOrElse(throw new IllegalStateException("no engine admin is bound"))

  /**
   * Makes the engine admin of `engines` and binds it; the processes and installs it starts are ended
   * when the JVM exits. An admin bound before is replaced (its processes keep running until exit).
   */
  def bind(engines: EngineRegistry): EngineAdmin =
    val admin = new EngineAdmin(engines)
    Runtime.getRuntime.addShutdownHook(new Thread(() => admin.shutdown(), "engine-admin-shutdown"))
    bound0 = Some(admin)
    admin

  /** The local engine registry's location, from the property or else the environment. */
  private def registryLocation: Option[String] =
    sys.props.get(RegistryProperty).orElse(sys.env.get(RegistryEnv)).map(_.trim).filter(_.nonEmpty)

  /** The engines the local engine registry offers: its subfolders that hold an `install` program. */
  private def registryIds: Set[String] =
    registryLocation.filterNot(ExtPrincipal.remote).map(Paths.get(_)).filter(Files.isDirectory(_)).fold(Set.empty[String]) { dir =>
      Using(Files.list(dir))(_.iterator.asScala.filter(f => Files.isRegularFile(f.resolve("install")))
        .map(_.getFileName.toString).toSet).getOrElse(Set.empty)
    }

  /** The folder of engine `id` under the home (from `user.home` at each call). */
  private def home(id: String): Path = Paths.get(System.getProperty("user.home"), ".fast", "engines", id)

  /** The program of engine `id` that its install puts under the home. */
  private def program(id: String): Path = home(id).resolve("bin").resolve(id)

  /** Ends `process` and its children: TERM, then KILL for what is still up after five seconds. */
  private def end(process: Process): Unit =
    val children = process.descendants().iterator.asScala.toList
    process.destroy()
    children.foreach(_.destroy())
    if !process.waitFor(5, TimeUnit.SECONDS) then process.destroyForcibly()
    children.filter(_.isAlive).foreach(_.destroyForcibly())

  /** A running install: its process once started, and whether it was cancelled. */
  private final class Install:
    private val process = new AtomicReference[Process]()
    private val cancelFlag = new AtomicBoolean(false)
    /** Counted down when the install has ended. */
    val done = new CountDownLatch(1)

    def attach(p: Process): Unit =
      process.set(p)
      if cancelFlag.get then end(p)

    def cancelled: Boolean = cancelFlag.get

    def cancel(): Unit =
      cancelFlag.set(true)
      Option(process.get).foreach(end)
