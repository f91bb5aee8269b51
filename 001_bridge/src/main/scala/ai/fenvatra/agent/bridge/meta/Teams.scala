/*
 * Turns team member inputs from the attach protocol into TeamMemberPlan values, and renders team
 * list entries and full team records as circe JSON objects. The two JSON renderers emit the same
 * top-level keys and reduce each member to name, teamRole and agentId.
 */
package ai.fenvatra.agent.bridge.meta

import io.circe.syntax.*
import ai.fenvatra.agent.channel.AgentAttachProtocol
import ai.fenvatra.agent.ops.AgentDeclaration
import ai.fenvatra.agent.shard.meta.{TeamItem, TeamListItem, TeamMemberItem, TeamMemberPlan}

/** Shared bridges for `Team` aggregates. */

  def toMemberPlans(
      members: List[AgentAttachProtocol.TeamMemberInput]
  ): List[TeamMemberPlan] =
    // Member order is kept. A present model is wrapped in AgentDeclaration and stored as compact
    // JSON text via noSpaces, while an absent model stays None.
    members.map { m =>
      TeamMemberPlan(
        m.name,
        m.teamRole,
        m.taskBrief,
        m.model.map(model => AgentDeclaration(model).asJson.noSpaces)
      )
    }

  def teamListJson(t: TeamListItem): io.circe.Json =
    io.circe.Json.obj(
      "id" -> t.id.asJson,
      "name" -> t.name.asJson,
      "kind" -> t.kind.asJson,
      "status" -> t.status.asJson,
      "projectId" -> t.projectId.asJson,
      "workspaceId" -> t.workspaceId.asJson,
      "originGoalId" -> t.originGoalId.asJson,
      "verifierAgentId" -> t.verifierAgentId.asJson,
      "defaultWorkflowSpec" -> t.defaultWorkflowSpec.asJson,
      "description" -> t.description.asJson,
      "members" -> t.members.map { m =>
        // Only these three member fields are emitted, so any other data a member carries is left
        // out of the output.
        io.circe.Json.obj(
          "name" -> m.name.asJson,
          "teamRole" -> m.teamRole.asJson,
          "agentId" -> m.agentId.asJson
        )
      }.asJson
    )

  def teamItemJson(t: TeamItem): io.circe.Json =
    // This produces the same keys and member shape as teamListJson, just built from a TeamItem.
    io.circe.Json.obj(
      "id" -> t.id.asJson,
      "name" -> t.name.asJson,
      "kind" -> t.kind.asJson,
      "status" -> t.status.asJson,
      "projectId" -> t.projectId.asJson,
      "workspaceId" -> t.workspaceId.asJson,
      "originGoalId" -> t.originGoalId.asJson,
      "verifierAgentId" -> t.verifierAgentId.asJson,
      "defaultWorkflowSpec" -> t.defaultWorkflowSpec.asJson,
      "description" -> t.description.asJson,
      "members" -> t.members.map { m =>
        io.circe.Json.obj(
          "name" -> m.name.asJson,
          "teamRole" -> m.teamRole.asJson,
          "agentId" -> m.agentId.asJson
        )
      }.asJson
    )
