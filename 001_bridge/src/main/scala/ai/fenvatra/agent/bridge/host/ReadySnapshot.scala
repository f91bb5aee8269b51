package ai.fenvatra.agent.bridge.host

/** Last emitted Ready payload, for replay to sessions that connect after Ready. */
final case class ReadySnapshot(
    model: String,
    modelDisplay: String,
    maxTurns: Int,
    standalone: Boolean,
    cwd: String,
    sessionId: Option[String],
    sessionTitle: Option[String],
    restoredMessageCount: Option[Int],
    adminUrl: Option[String]
)
