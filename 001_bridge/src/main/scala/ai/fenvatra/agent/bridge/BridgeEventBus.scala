package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.channel.*
import ai.fenvatra.agent.observe.AgentEvents

// ─── Event bus → JSON-lines ───────────────────────────────────────────────────

/** The runtime EventBus: the bridge hands each [[AgentEvent]] to the writer, but skips the terminal events
  * [[AgentEvents.TaskDone]] and [[AgentEvents.FinalAnswer]]. Anything that isn't an [[AgentEvent]] is ignored.
  */
final private[bridge] class BridgeEventBus(writer: JsonEvents) extends EventBus:
  override def publish(event: Any): Unit =
    event match
      // Values that aren't AgentEvents are dropped without error.
      case e: AgentEvent => publishAgent(e)
      case _             => ()

  private[bridge] def publishAgent(event: AgentEvent): Unit =
    // Only the two terminal events are held back; every other AgentEvent reaches the writer
    // unchanged.
    event match
      case _: AgentEvents.FinalAnswer => ()
      case _: AgentEvents.TaskDone    => ()
      case other                      => writer.agentEvent(other)

  override def listener: Option[Any] = None
