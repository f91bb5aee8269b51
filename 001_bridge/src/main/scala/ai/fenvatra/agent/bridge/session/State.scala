package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.*

/** Aggregate read out of a session: the raw lines, the projected
  * `CliMessage` list, and the metadata, if any.
  */
case class State(
  id: String,
  lines: List[SessionLine],
  messages: List[CliMessage],
  metadata: Option[MetadataRecord],
  modelName: String,
)
