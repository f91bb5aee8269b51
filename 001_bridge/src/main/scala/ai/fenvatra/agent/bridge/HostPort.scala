package ai.fenvatra.agent.bridge

/** A `host:port` pair, for a WebSocket listen address. */
case class HostPort(host: String, port: Int)
