package ai.fenvatra.agent.bridge.session

import java.time.Instant

/** Lightweight per-session metadata. */
final case class Summary(
    id: String,
    lastModified: Instant,
    messageCount: Int,
    sizeBytes: Long)
