package ai.fenvatra.agent.bridge.approval

/** The user's reply to a per-tool approval prompt. */
enum Response:
  /**
   * Reordering these cases changes their ordinal values and the order of values.
   */
  case Yes
  case AlwaysSession
  case AlwaysSave
  case No
