package ai.fenvatra.agent.ops

import io.circe.Encoder

/** The declaration of a team member agent, stored as compact JSON with the agent. */
final case class AgentDeclaration(model: String)

object AgentDeclaration:
  given Encoder[AgentDeclaration] = Encoder.forProduct1("model")(_.model)
