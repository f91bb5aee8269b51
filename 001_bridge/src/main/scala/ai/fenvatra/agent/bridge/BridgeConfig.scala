package ai.fenvatra.agent.bridge

import scala.concurrent.duration.*

/** Bridge settings: session selection and the transport. */
case class BridgeConfig(
  resume: Option[String] = None,
  continue_ : Boolean    = false,
  newSession: Boolean    = false,
  maxTurns: Int          = 50,
  model: String          = "default",
  standalone: Boolean    = false,
  socketPath: Option[String] = None,
  cancelHardTimeout: FiniteDuration = 10.seconds,
  // WebSocket listen address (`host:port`).
  ws: Option[HostPort] = None,
  // TLS WebSocket listen address (`host:port`).
  wss: Option[HostPort] = None,
  wssCert: Option[String] = None,
  wssKey: Option[String] = None
)

/** Whether `host` (trimmed) is `127.0.0.1`, `localhost` (any case) or `::1`. */
def isLoopback(host: String): Boolean =
  val h = host.trim
  h == "127.0.0.1" || h.equalsIgnoreCase("localhost") || h == "::1"

/** The default loopback WebSocket address. */
val LoopbackWs: HostPort = HostPort("127.0.0.1", 1979)

/** Parse `host:port`, splitting on the last `:`. */
def hostPort(s: String): Either[HostPortInvalid, HostPort] =
  // Splitting on the last colon keeps IPv6 hosts whole: "::1:1979" gives host "::1" and port 1979.
  val idx = s.lastIndexOf(':')
  // Rejects a missing colon (-1), an empty host (":80") and an empty port ("host:").
  if idx <= 0 || idx >= s.length - 1 then Left(HostPortInvalid.BadFormat)
  else
    val host = s.substring(0, idx).trim
    val port = s.substring(idx + 1).trim.toIntOption
    // A host that trims to empty fails here, as does a non-integer port, since forall on None is
    // true. Ports 0..65535 are accepted.
    if host.nonEmpty && !port.forall(p => p < 0 || p > 65535) then port.map(p => HostPort(host, p)).toRight(HostPortInvalid.BadFormat)
    else Left(HostPortInvalid.BadFormat)
