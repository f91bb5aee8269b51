package ai.fenvatra.agent.bridge

/** Failure modes detected while parsing a host port string. */
enum HostPortInvalid:
  /**
   * The only case, so every HostPortInvalid value is BadFormat.
   */
  case BadFormat
