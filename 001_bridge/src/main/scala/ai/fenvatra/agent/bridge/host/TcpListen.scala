package ai.fenvatra.agent.bridge.host

import ai.fenvatra.agent.bridge.*

/** A TCP listener the host should bind. */
enum TcpListen:
  /**
   * Only produced for loopback hosts; tcpListens turns other ws addresses into Tls.
   */
  case Plain(hp: HostPort) // ws:// — loopback only
  case Tls(hp: HostPort)   // wss://
