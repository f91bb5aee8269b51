package ai.fenvatra.agent.bridge

/** Identity of the agent currently executing tools. */
case class WriterAgent(id: String, depth: Int, runId: Option[String])
