package ai.fenvatra.agent.channel

/** One row of a session's event log: its sequence number and the event envelope as JSON. */
case class EventRow(seq: Long, envelopeJson: String)
