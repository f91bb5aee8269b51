package ai.fenvatra.agent.bridge

// Random id generated once when this process loads the value.
val engineEpoch: String = java.util.UUID.randomUUID().toString
