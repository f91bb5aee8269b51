package ai.fenvatra.agent.bridge.context

enum NextActionDecision:
  case Continue, Finalize
  /**
   * Only Failed carries data, a reason text.
   */
  case Failed(reason: String)
