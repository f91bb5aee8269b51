package ai.fenvatra.agent.channel

/** Something that happened in an agent's run, as observers see it. */
trait AgentEvent

/** Where agent events are published; the bridge's bus forwards them to its clients. */
trait EventBus:
  /** Publishes one event to the bus's listener. */
  def publish(event: Any): Unit

  /** The listener the bus forwards to, when one is attached. */
  def listener: Option[Any]
