package ai.fenvatra.agent.observe

/** One timed stage of the bridge's work.
  *
  * @param name       what was timed, e.g. `session.channel.appendLine`
  * @param startedAt  epoch milliseconds when the stage began
  * @param durationMs how long it took, in milliseconds
  * @param attributes further facts about the stage, by name
  */
case class TraceSpan(name: String, startedAt: Long, durationMs: Long, attributes: Map[String, String] = Map.empty)
