package ai.fenvatra.agent.guardrail

import java.io.File
import java.nio.file.{Files, Path, Paths}
import scala.util.Try

/** Finds the sandbox backends installed on this machine. */
object SandboxDetect:
  /** The first executable file named `srt` in the folders of `path` (a `PATH` value, the process's by default). */
  def srtOnPath(path: String = sys.env.getOrElse("PATH", "")): Option[Path] =
    path.split(File.pathSeparator).iterator.filter(_.nonEmpty)
      .flatMap(dir => Try(Paths.get(dir, "srt")).toOption)
      .find(f => Files.isRegularFile(f) && Files.isExecutable(f))
