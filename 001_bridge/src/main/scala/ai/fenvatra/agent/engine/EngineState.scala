package ai.fenvatra.agent.engine

import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax.*

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths, StandardCopyOption}

/**
 * The engine settings kept under the home: the default engine (`fast` when unset), the engines
 * disabled, and the engines installed from the local engine registry.
 */
final case class EngineState(default: Option[String] = None, disabled: Set[String] = Set.empty, installed: Set[String] = Set.empty):
  /** The default engine's id. */
  def defaultId: String = EngineIds.read(default)

  /** True unless engine `id` was disabled. */
  def enabled(id: String): Boolean = !disabled.contains(id)

object EngineState:
  /** `~/.fast/engines.json` (home from `user.home` at each call). */
  def path: Path = Paths.get(System.getProperty("user.home"), ".fast", "engines.json")

  /** The stored settings; the defaults when none are stored or the file cannot be read. */
  def load(): EngineState = synchronized {
    val file = path
    if !Files.isRegularFile(file) then EngineState()
    else parse(Files.readString(file, UTF_8)).toOption.map(_.hcursor).fold(EngineState()) { c =>
      EngineState(c.get[String]("default").toOption, c.get[Set[String]]("disabled").getOrElse(Set.empty),
        c.get[Set[String]]("installed").getOrElse(Set.empty))
    }
  }

  /** Changes the stored settings with `f` and answers the new ones. */
  def update(f: EngineState => EngineState): EngineState = synchronized {
    val next = f(load())
    val file = path
    Files.createDirectories(file.getParent)
    val tmp = file.resolveSibling("engines.json.tmp")
    Files.writeString(tmp, Json.obj("default" -> next.default.asJson, "disabled" -> next.disabled.toVector.sorted.asJson,
      "installed" -> next.installed.toVector.sorted.asJson).spaces2, UTF_8)
    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    next
  }
