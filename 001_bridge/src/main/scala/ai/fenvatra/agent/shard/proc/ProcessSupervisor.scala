package ai.fenvatra.agent.shard.proc

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import java.util.UUID
import scala.util.Try

/**
 * Background processes of a workspace: each runs `bash -c <command>` in the workspace, with its
 * standard output and error written to one file under `~/.fast/procs`.
 */
object ProcessSupervisor:

  /**
   * What is known of one background process. `status` is `running`, `exited` or `killed`;
   * `mode` is how it was started (`background`); `exitCode` is set once it has exited.
   */
  final case class ProcSummary(procId: String, sessionId: String, runId: String, command: String, status: String,
                               outFile: String, mode: String, exitCode: Option[Int] = None)

  /** The status of a process that is still running. */
  val Running: String = "running"
  /** The status of a process that ended by itself. */
  val Exited: String = "exited"
  /** The status of a process that was stopped by a kill. */
  val Killed: String = "killed"

  /** The folder of the output files, under the `user.home` of the moment. */
  def procsDir: Path = Paths.get(System.getProperty("user.home"), ".fast", "procs")

  /** A new process id. */
  def newProcId(): String = "proc-" + UUID.randomUUID().toString.replace("-", "").take(16)

  /**
   * Starts `bash -c command` in `workspace`, its output (stdout and stderr together) written to
   * `~/.fast/procs/<procId>.out`. Throws when the process cannot be started.
   */
  def launch(procId: String, command: String, workspace: Path): (Process, Path) =
    val dir = procsDir
    Files.createDirectories(dir)
    val out = dir.resolve(s"$procId.out")
    val process = ProcessBuilder("bash", "-c", command)
      .directory(workspace.toFile)
      .redirectErrorStream(true)
      .redirectOutput(out.toFile)
      .start()
    (process, out)

  /** Stops a process and everything it started. */
  def destroyTree(process: Process): Unit =
    process.descendants().forEach(p => p.destroyForcibly())
    process.destroyForcibly()

  /** The last `max` characters of an output file; empty when it cannot be read. */
  def tail(outFile: String, max: Int): String =
    Try {
      val bytes = Files.readAllBytes(Paths.get(outFile))
      val text = String(bytes, StandardCharsets.UTF_8)
      if text.length <= max then text else text.substring(text.length - max)
    }.getOrElse("")
