package ai.fenvatra.agent.storage.rel.table

/** A row of `session_events`: the event envelope (JSON text) stored at `seq` of a session's log. */
final case class SessionEvent(seq: Long, envelopeJson: String)
