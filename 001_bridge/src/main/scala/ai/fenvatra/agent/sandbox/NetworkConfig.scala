package ai.fenvatra.agent.sandbox

import io.circe.Json

/**
 * The sandbox's network policy. `FAST_SANDBOX_NETWORK=open|deny` overrides the saved one (`network` in
 * `~/.fast/policies/sandbox.json`); with neither, the network is open.
 */
object NetworkConfig:
  /** Saves an open network. */
  def enable(): Unit = SandboxFile.update("network", Some(Json.obj("mode" -> Json.fromString("open"))))

  /** Saves a network limited to `domains`. */
  def enable(domains: List[String]): Unit =
    SandboxFile.update("network", Some(Json.obj("mode" -> Json.fromString("allow"),
      "domains" -> Json.fromValues(domains.distinct.map(Json.fromString)))))

  /** Removes the saved policy, so the environment or the default applies again. */
  def disable(): Unit = SandboxFile.update("network", None)

  /** The effective policy and where it comes from, e.g. `allow a.com, b.com (saved)`. */
  def status: String =
    val (policy, source) = effectiveWithSource(sys.env)
    s"${formatPolicy(policy)} ($source)"

  /** One policy as text: `open`, `deny` or `allow <domains>`. */
  def formatPolicy(network: NetworkPolicy): String = network match
    case NetworkPolicy.Open           => "open"
    case NetworkPolicy.Deny           => "deny"
    case NetworkPolicy.Allow(domains) => s"allow ${domains.mkString(", ")}"

  /** The policy in force under `env`. */
  private[sandbox] def effective(env: Map[String, String]): NetworkPolicy = effectiveWithSource(env)._1

  private def effectiveWithSource(env: Map[String, String]): (NetworkPolicy, String) =
    env.get("FAST_SANDBOX_NETWORK").map(_.trim.toLowerCase).collect {
      case "open" => NetworkPolicy.Open
      case "deny" => NetworkPolicy.Deny
    }.map(_ -> "FAST_SANDBOX_NETWORK")
      .orElse(saved.map(_ -> "saved"))
      .getOrElse(NetworkPolicy.Open -> "default")

  private def saved: Option[NetworkPolicy] =
    val c = SandboxFile.read().hcursor.downField("network")
    c.get[String]("mode").toOption.collect {
      case "open"  => NetworkPolicy.Open
      case "allow" => NetworkPolicy.Allow(c.get[List[String]]("domains").getOrElse(Nil))
    }
