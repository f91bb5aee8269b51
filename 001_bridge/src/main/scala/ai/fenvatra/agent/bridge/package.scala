package ai.fenvatra.agent.bridge

/** A malformed `--ws`/`--wss` address: either not `host:port`, or the port isn't an integer in 0..65535. */
enum HostPortInvalid:
  /**
   * Both a bad shape and an out-of-range port map to this one case.
   */
  case BadFormat
