package ai.fenvatra.agent.loop

/** Replies of the goal loop. */
object Loop:
  /** Whether a loop request was done, and what happened or why not. */
  final case class StatusReply(ok: Boolean, detail: String)
