package ai.fenvatra.agent.bridge

import java.io.File
import java.nio.file.{Files, Path, Paths}

/** All well-known bridge paths as pure `java.nio.file` paths. */
object BridgePaths:

  /** Runtime state dir. Override via `FAST_RUN_DIR`; defaults to `~/.fast/run`. */
  def runDir: Path =
    // An empty value counts as unset. Nothing is cached, so each call reads the environment again.
    Option(System.getenv("FAST_RUN_DIR")).filter(_.nonEmpty).map(Paths.get(_))
      .getOrElse(Paths.get(System.getProperty("user.home"), ".fast", "run"))

  def socketPath: Path =
    // This override replaces only the socket path, and `runDir` does not affect it. The other
    // bridge files always stay under `runDir`.
    Option(System.getenv("FAST_BRIDGE_SOCK")).filter(_.nonEmpty).map(Paths.get(_))
      .getOrElse(runDir.resolve("bridge.sock"))

  def pidFile: Path = runDir.resolve("bridge.pid")

  def tokenFile: Path = runDir.resolve("bridge.token")

  def wsFile: Path = runDir.resolve("bridge.ws")

  def wssFile: Path = runDir.resolve("bridge.wss")

  def fingerprintFile: Path = runDir.resolve("bridge.fingerprint")

  /** Ensure the run dir exists with owner-only permissions. */
  def ensureRunDir(): Path =
    val dir = runDir
    Files.createDirectories(dir)
    restrictOwner(dir.toFile, executable = true)
    dir

/** Write a `*.wss` / `*.ws` listen file, creating its parent dir first. */
private[bridge] def writeListen(url: String, file: Path): Unit =
  val parent = file.getParent
  // `getParent` is null for a bare file name, and `createDirectories(null)` would throw.
  if parent != null then Files.createDirectories(parent)
  // The URL is stripped and ends in exactly one newline, so the file holds a single line.
  Files.writeString(file, url.strip() + "\n")
  restrictOwner(file.toFile)

/** Restrict `file` to owner-only access, reporting on stderr if any permission change fails. */
private[bridge] def restrictOwner(file: File, executable: Boolean = false): Unit =
  val ok =
    // Read, write and execute access are first removed for everyone, then given back to the
    // owner. Because `&&` short-circuits, the first failure skips the remaining changes.
    file.setReadable(false, false) && file.setReadable(true, true) && file.setWritable(false, false) &&
      file.setWritable(true, true) && file.setExecutable(false, false) &&
      (!executable || file.setExecutable(true, true))
  if !ok then System.err.println(s"could not restrict ${file.getPath} to owner")
