package ai.fenvatra.agent.channel

/** A command a client sends to the bridge: every [[AgentAttachProtocol.Command]] case is one. */
trait ClientCommand
