package ai.fenvatra.agent.bridge.goal

import ai.fenvatra.agent.bridge.{JsonEvents, SessionEventStream, SessionTurn}
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{GoalItem, MetaEntity, MetaShard}
import org.apache.pekko.actor.typed.ActorSystem
import io.circe.Json
import io.circe.syntax.*

import java.util.concurrent.ConcurrentHashMap
import org.slf4j.Logger

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/** Goal command handlers. */
final class GoalControl(
  system: ActorSystem[?],
  writer: JsonEvents,
  channel: ai.fenvatra.agent.channel.AgentChannel,
  bridgeCommands: ExecutionContext,
  log: Logger,
  turnFor: String => SessionTurn,
  stream: () => SessionEventStream,
  currentMaxSeq: String => Future[Long],
)(using dispatchers: ai.fenvatra.agent.dispatch.RuntimeDispatchers):
  // ── Goal operations: ListGoals / ConfirmGoal ──────────────────────
  val pendingFollowUpAttach = scala.collection.concurrent.TrieMap[String, ai.fenvatra.agent.shard.session.FollowUpLanded]()
  val followUpDrainSeen = scala.collection.concurrent.TrieMap[String, String]()
  val goalWatches = ConcurrentHashMap.newKeySet[String]()

  private def goals = RuntimeDb.tables(system, dispatchers)

  def listGoalsCmd(projectId: Option[String], status: Option[String],
                   tenantId: Option[String], appId: Option[String]): Future[Unit] =
    import MetaEntity.Cmd
    given org.apache.pekko.util.Timeout = org.apache.pekko.util.Timeout(15.seconds)
    given ExecutionContext = bridgeCommands
    // An empty tenant or app id falls back to the default, the same as a missing one.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid)
      .ask[Either[String, Vector[GoalItem]]](r => Cmd.ListGoals(projectId, status, r))
      .map {
        case Left(err) =>
          writer.commandResult(
            "ListGoals",
            err,
            "error",
            projectId = projectId
          )
        case Right(rows) =>
          val arr = Json.fromValues(rows.map(goalJson(_)))
          writer.commandResult(
            "ListGoals",
            s"${rows.size} goals",
            "accepted",
            projectId = projectId,
            json = Some(arr)
          )
      }
      .recover { case ex =>
        writer.commandResult(
          "ListGoals",
          ex.getMessage,
          "error",
          projectId = projectId
        )
      }

  /**
   * None fields become JSON null. membersJson is emitted as a string, not parsed.
   */
  def goalJson(g: GoalItem, membersJson: Option[String] = None): Json =
    Json.obj(
      "id" -> g.id.asJson,
      "status" -> g.status.asJson,
      "name" -> g.name.asJson,
      "statement" -> g.statement.asJson,
      "acceptance" -> g.acceptance.asJson,
      "originSessionId" -> g.originSessionId.asJson,
      "controlSessionId" -> g.controlSessionId.asJson,
      "teamId" -> g.teamId.asJson,
      "projectId" -> g.projectId.asJson,
      "currentStepIds" -> g.currentStepIds.asJson,
      "activeRunIds" -> g.activeRunIds.asJson,
      "confirmedAt" -> g.confirmedAt.asJson,
      "resultSummary" -> g.resultSummary.asJson,
      "escalateActions" -> g.escalateActions.asJson,
      "workflowJson" -> g.workflowSnapshot.asJson,
      "budgetJson" -> g.budgetJson.asJson,
      "progressJson" -> g.progressJson.asJson,
      "loopAgentId" -> g.loopAgentId.asJson,
      "membersJson" -> membersJson.asJson,
      "createdAt" -> g.createdAt.asJson,
    )

  /** Slash `/ConfirmGoal [goal_id]` — when id omitted, confirm the awaiting_confirm Goal on this session. */
  def handleConfirmGoalSlash(args: String, sessionId: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Only the first whitespace-separated token is used as the id, and the rest is ignored. Blank
    // args split to a single empty token, which the filter turns into None.
    val explicit = args.trim.split("\\s+").headOption.map(_.trim).filter(_.nonEmpty)
    explicit match
      case Some(id) =>
        confirmGoalCmd(id, None, None, Option(sessionId).filter(_.nonEmpty))
      case None =>
        resolveAwaitingGoalId(sessionId).flatMap {
          case Some(gid) =>
            confirmGoalCmd(gid, None, None, Option(sessionId).filter(_.nonEmpty))
          case None =>
            val msg =
              if sessionId.nonEmpty then
                "no awaiting_confirm Goal on this session — /goal plan must succeed via the goal tool (look for id + status=awaiting_confirm). Narrated \"Goal已创建\" without a tool result is not enough. Or pass an id: /ConfirmGoal <goal_id>"
              else "usage: /ConfirmGoal <goal_id>"
            writer.commandResult(
              "ConfirmGoal",
              msg,
              "error",
              sessionId = Option(sessionId).filter(_.nonEmpty)
            )
            // The error has already been written, so the command completes normally.
            Future.unit
        }
  def confirmGoalCmd(
    goalId: String,
    tenantId: Option[String],
    appId: Option[String],
    sessionId: Option[String] = None,
    patchJson: Option[String] = None,
  ): Future[Unit] =
    import MetaEntity.Cmd
    given org.apache.pekko.util.Timeout = org.apache.pekko.util.Timeout(30.seconds)
    given ExecutionContext = bridgeCommands
    given ActorSystem[?] = system
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)

    def result(
      message: String,
      status: String,
      goal: Option[Json] = None,
      originSession: Option[String] = None,
    ): Unit =
      // Session to report to, in order: the caller's session, then the origin session, then the
      // originSessionId inside the goal JSON. Empty strings count as absent at each step.
      val sid = sessionId
        .filter(_.nonEmpty)
        .orElse(originSession.filter(_.nonEmpty))
        .orElse(goal.flatMap(_.hcursor.get[String]("originSessionId").toOption).filter(_.nonEmpty))
      writer.commandResult("ConfirmGoal", message, status, sessionId = sid, goal = goal)

    MetaShard.ref(system, tid, aid)
      .ask[Either[String, GoalItem]](r => Cmd.ConfirmGoal(goalId, r, patchJson))
      .flatMap {
        case Left(err) =>
          result(err, "error")
          Future.unit
        case Right(g) =>
          val origin = Option(g.originSessionId).filter(_.nonEmpty)
          val sid = origin.getOrElse("")
          // Snapshot the session's max seq before startGoal; the watch starts from it.
          val fromSeqF: Future[Long] =
            if sid.nonEmpty then currentMaxSeq(sid)
            else Future.successful(0L)
          fromSeqF.flatMap { fromSeq =>
            ai.fenvatra.agent.loop.LoopHub.startGoalAsk(goalId).flatMap { started =>
              // Status is read again after the start so the reply shows the post-start state
              // rather than the goal returned by the confirm.
              MetaShard.ref(system, tid, aid)
                .ask[Either[String, GoalItem]](r => Cmd.GoalStatus(goalId, r))
                .map {
                  case Right(after) if started.ok =>
                    result(
                      s"confirmed+started ${after.id}",
                      "accepted",
                      Some(goalJson(after)),
                      origin.orElse(Option(after.originSessionId).filter(_.nonEmpty))
                    )
                    // A watch is only opened when the goal has an origin session; otherwise
                    // nothing follows progress.
                    if sid.nonEmpty then watchGoal(goalId, sid, Some(fromSeq))
                  // The confirm has already succeeded here. Only the start failed, so the reply is
                  // an error but still carries the goal.
                  case Right(after) =>
                    System.err.println(s"[ConfirmGoal] startGoal failed: ${started.detail}")
                    result(
                      s"confirmed ${g.id} but startGoal failed: ${started.detail}",
                      "error",
                      Some(goalJson(after)),
                      origin.orElse(Option(after.originSessionId).filter(_.nonEmpty))
                    )
                  case Left(err) =>
                    result(err, "error", originSession = origin)
                }
            }
          }
      }
      .recover { case ex =>
        result(ex.getMessage, "error")
      }
