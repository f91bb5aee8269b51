package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.channel.*

/** Outcome of a single events poll raced against the abort signal. */
private[bridge] enum PollFetch:
  /**
   * Abort won the race; rows from the still-running fetch are dropped.
   */
  case Aborted
  case Events(rows: List[EventRow])
