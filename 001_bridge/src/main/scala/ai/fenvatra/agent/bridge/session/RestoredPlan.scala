package ai.fenvatra.agent.bridge.session

/** A plan captured during turn restoration. */
case class RestoredPlan(
  planId: String,
  name: String = "",
  overview: String = "",
  todosJson: String = "[]",
  body: String = "",
  payloadJson: String = "{}"
)
