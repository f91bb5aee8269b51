package ai.fenvatra.agent.sandbox

import io.circe.{Json, parser}

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}

/**
 * The saved sandbox settings, `~/.fast/policies/sandbox.json` (home from `user.home`): a JSON object
 * whose `allowWrite` holds the extra writable paths and whose `network` holds the saved network policy.
 */
private[sandbox] object SandboxFile:
  def path: Path = Paths.get(System.getProperty("user.home"), ".fast", "policies", "sandbox.json")

  /** The saved object; empty when the file is missing or holds no JSON object. */
  def read(): Json =
    val f = path
    if !Files.isRegularFile(f) then Json.obj()
    else parser.parse(Files.readString(f, UTF_8)).toOption.filter(_.isObject).getOrElse(Json.obj())

  /** Sets `key` to `value` in the saved object, or removes it when `value` is `None`, and saves the file. */
  def update(key: String, value: Option[Json]): Unit = synchronized {
    val obj = read().asObject.get
    val next = value.fold(obj.remove(key))(obj.add(key, _))
    Files.createDirectories(path.getParent)
    Files.writeString(path, Json.fromJsonObject(next).spaces2, UTF_8)
  }
