package ai.fenvatra.agent.sandbox

import ai.fenvatra.agent.guardrail.ExternalDirs
import io.circe.Json

import java.nio.file.{Path, Paths}
import scala.util.Try

/** The extra paths sandboxed commands may write, saved as `allowWrite` in `~/.fast/policies/sandbox.json`. */
object SandboxAllows:
  /**
   * Saves `path` (a leading `~` is the home folder) as writable and answers its real path; `Left` with the
   * reason when the path is not valid, does not exist or is sensitive (before or after links are resolved).
   */
  def add(path: String): Either[String, Path] =
    val home = System.getProperty("user.home")
    val expanded = if path == "~" then home else if path.startsWith("~/") then home + path.drop(1) else path
    for
      abs  <- Try(Paths.get(expanded).toAbsolutePath.normalize).toOption.toRight(s"not a valid path: $path")
      real <- Try(abs.toRealPath()).toOption.toRight(s"no such path: $abs")
      ok   <- Either.cond(!ExternalDirs.isSensitive(abs.toString) && !ExternalDirs.isSensitive(real.toString), real,
                s"refusing to allow writes to sensitive path: $abs")
      _    <- Try(save(allowWrite().filterNot(_ == ok) :+ ok)).toEither.left.map(e => s"failed to save sandbox allow: ${e.getMessage}")
    yield ok

  /** The saved writable paths, oldest first. */
  def allowWrite(): List[Path] =
    SandboxFile.read().hcursor.get[List[String]]("allowWrite").getOrElse(Nil).flatMap(p => Try(Paths.get(p)).toOption)

  private def save(paths: List[Path]): Unit =
    SandboxFile.update("allowWrite", Some(Json.fromValues(paths.map(p => Json.fromString(p.toString)))))
