package ai.fenvatra.agent.loop

import ai.fenvatra.agent.shard.RuntimeDb
import io.circe.Json

import scala.concurrent.Future

/** The members of a goal's team. */
object GoalMembers:
  /**
   * The members of team `teamId` as JSON text, `[{"agentId","name","teamRole"}, …]` in their order;
   * `None` for a goal without a team or a team without members.
   */
  def json(tables: RuntimeDb.Tables, teamId: String): Future[Option[String]] =
    if teamId.trim.isEmpty then Future.successful(None)
    else
      tables.read(r => Option(r.teams.members(teamId)).filter(_.nonEmpty).map(members =>
        Json.fromValues(members.map(m => Json.obj("agentId" -> Json.fromString(m.agentId), "name" -> Json.fromString(m.name),
          "teamRole" -> Json.fromString(m.teamRole)))).noSpaces))
