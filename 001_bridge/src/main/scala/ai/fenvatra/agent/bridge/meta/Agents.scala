/*
 * Builds the JSON view of an agent list entry and runs the stop-agent-run command. The stop path
 * asks the tenant and app meta shard for the agent's current run target, then routes a CancelRun
 * to that run's session over the agent channel. Each branch writes its outcome as a StopAgentRun
 * command result.
 */
package ai.fenvatra.agent
package bridge.meta

import bridge.{BridgeReply, JsonEvents}
import io.circe.Json
import io.circe.syntax.*
import channel.{AgentAttachProtocol, AgentChannel}
import dispatch.RuntimeDispatchers
import org.apache.pekko.actor.typed.{ActorSystem, Scheduler}
import org.apache.pekko.util.Timeout
import shard.meta.{AgentListItem, AgentRunTarget, MetaEntity, MetaShard}

import runtime.db.Tenancy

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

def agentListJson(a: AgentListItem): Json = Json.obj(
  "id" -> a.id.asJson,
  "name" -> a.name.asJson,
  "status" -> a.status.asJson,
  "projectId" -> a.projectId.asJson,
  "teamId" -> a.teamId.asJson,
  "teamRole" -> a.teamRole.asJson,
  "model" -> a.model.asJson,
  "taskBrief" -> a.taskBrief.asJson,
  "declarationJson" -> a.declarationJson.asJson,
  "latestRunId" -> a.latestRunId.asJson,
  "createdAt" -> a.createdAt.asJson
)

/**
`StopAgentRun` — look up the agent's current run and send a `CancelRun` for it
on the run's session. Lookup and routing failures are reported as an error
command result.
*/
def stopAgentRunCmd(
    agentId: String,
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    channel: AgentChannel,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  // All future callbacks below run on this wrapped bridge commands context.
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  // If the shard does not reply within 30 seconds, the ask fails and the outer recover reports the
  // error.
  given Timeout = Timeout(30.seconds)
  given Scheduler = system.scheduler
  // A missing or empty ID falls back to the default, so Some("") resolves to
  // Tenancy.DefaultTenant.
  val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
  val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
  MetaShard.ref(system, tid, aid)
    .ask[Either[String, AgentRunTarget]](replyTo =>
      MetaEntity.Cmd.AgentRunForStop(agentId, replyTo)
    )
    .flatMap {
      case Left(err) =>
        // No session is known yet, so the result is not stamped with one.
        writer.commandResult(
          "StopAgentRun",
          err,
          "error",
          stampSession = false
        )
        Future.unit
      case Right(target) =>
        val cancel = AgentAttachProtocol.Command.CancelRun(
          target.sessionId,
          target.runId,
          "stop_agent_run"
        )
        channel
          .route(target.sessionId, cancel)
          .map { result =>
            // A routed result is stamped with the target run's session ID.
            writer.withSessionId(target.sessionId) {
              writer.commandResult(
                "StopAgentRun",
                result.detail,
                result.status
              )
            }
          }
          .recover { case e: Throwable =>
            // Routing failures stop here, so the outer recover only sees failures from the lookup
            // ask itself.
            writer.commandResult(
              "StopAgentRun",
              e.getMessage,
              "error",
              stampSession = false
            )
          }
    }
    .recover { case e: Throwable =>
      writer.commandResult(
        "StopAgentRun",
        e.getMessage,
        "error",
        stampSession = false
      )
    }
