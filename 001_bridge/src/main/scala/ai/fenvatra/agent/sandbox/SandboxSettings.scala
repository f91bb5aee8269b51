package ai.fenvatra.agent.sandbox

import io.circe.Json

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}

/** The settings file the `srt` sandbox backend is started with (`srt --settings <file>`). */
object SandboxSettings:
  /**
   * Writes `policy` to `~/.fast/sandbox/srt-settings.json` in the backend's layout (`network.allowedDomains`,
   * `network.deniedDomains`, `filesystem.denyRead`, `filesystem.allowWrite`, `filesystem.denyWrite`) and
   * answers the file's path. An open network is written as the wildcard domain `*`, a denied one as no domain.
   */
  def write(policy: SandboxPolicy): Path =
    def strings(xs: List[Any]) = Json.fromValues(xs.map(x => Json.fromString(x.toString)))
    val domains = policy.network match
      case NetworkPolicy.Open       => List("*")
      case NetworkPolicy.Deny       => Nil
      case NetworkPolicy.Allow(ds)  => ds
    val json = Json.obj(
      "network" -> Json.obj("allowedDomains" -> strings(domains), "deniedDomains" -> strings(Nil)),
      "filesystem" -> Json.obj(
        "denyRead"   -> strings(policy.denyRead),
        "allowWrite" -> strings(policy.allowWrite),
        "denyWrite"  -> strings(policy.denyWrite),
      ),
    )
    val file = Paths.get(System.getProperty("user.home"), ".fast", "sandbox", "srt-settings.json")
    Files.createDirectories(file.getParent)
    Files.writeString(file, json.spaces2, UTF_8)
    file
