package ai.fenvatra.agent.bridge.goal

/**
 * The pause-drain "attach" decision: should we send a control.attach for
 * targetId now? Yes iff targetId is non-empty AND targetId is neither the
 * session's own id nor the run already seen.
 */
def pauseDrainNeedsAttach(
  seenRunId: Option[String],
  targetId: String,
  sessionId: String
): Boolean =
  // With seenRunId None, contains is false, so any other non-empty target attaches.
  targetId.nonEmpty &&
    targetId != sessionId &&
    !seenRunId.contains(targetId)
