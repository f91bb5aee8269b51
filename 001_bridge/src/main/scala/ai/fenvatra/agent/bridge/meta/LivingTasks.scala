/*
 * Builds a JSON tree of work that is still live for one tenant and app: active goals with their
 * teams and runs, running processes and subagent runs, grouped by project and then session.
 * snapshot first asks the meta entity for workspace metadata and the team list, then for every
 * session starts three independent lookups (goals from the meta entity, runs from the runtime
 * database, processes from the workspace executor shard) and joins them. Per-session lookup
 * failures are logged to stderr and treated as empty, while failures fetching workspace metadata
 * or teams fail the whole snapshot. Projects and sessions with nothing live are dropped from the
 * tree. listLivingTasksCmd supplies the execution context, a 20-second timeout and the scheduler,
 * then writes an accepted result carrying the tree or an error result.
 */
package ai.fenvatra.agent.bridge.meta

import ai.fenvatra.agent.bridge.goal.GoalWatch
import ai.fenvatra.agent.bridge.{BridgeReply, JsonEvents}
import ai.fenvatra.agent.goal.GoalStatus
import ai.fenvatra.agent.channel.AgentChannel
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.loop.GoalProgress
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.runtime.db.TenantCtx
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.meta.{GoalItem, MetaEntity, MetaShard, TeamListItem}
import ai.fenvatra.agent.shard.proc.ProcessSupervisor.ProcSummary
import ai.fenvatra.agent.shard.proc.{WorkspaceExecutorEntity, WorkspaceExecutorShard}
import ai.fenvatra.agent.shard.{RuntimeDb, WorkspaceTools}
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.{ActorSystem, Scheduler}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.util.Timeout

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/** Living activities for ListLivingTasks. */
object LivingTasks:

  /**
   * Holds only the columns that had a value, because listSessionRuns drops None entries, so
   * readers must use get or getOrElse rather than apply.
   */
  private final case class RuntimeRun(id: String, fields: Map[String, String])

  /**
   * Runs in any other status are left out of both goal member runs and the subagent list.
   */
  private val ActiveRun = Set("running", "paused", "waiting_question", "waiting_approval")
  private val ActiveGoal =
    GoalWatch.WatchStatuses + GoalStatus.AwaitingConfirm.text + GoalStatus.Planning.text
  /**
   * Per-session asks use this shorter limit instead of the caller's 20-second Timeout, and their
   * recover blocks turn a timeout into an empty list.
   */
  private val livingAskTimeout: Timeout = Timeout(4.seconds)

  /** Project tree: per session the living goals, ad-hoc processes and subagents (plain JSON). */
  def snapshot(
      system: ActorSystem[?],
      tenantId: Option[String],
      appId: Option[String],
  )(using ExecutionContext, Timeout, Scheduler): Future[Json] =
    // A missing or empty id falls back to the default, so Some("") and None both resolve to
    // Tenancy.DefaultTenant.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    val meta = MetaShard.ref(system, tid, aid)
    // A Left here becomes a failed Future, which fails the entire snapshot.
    meta.ask(MetaEntity.Cmd.GetWorkspaceMeta.apply).flatMap {
      case Left(err) => Future.failed(new RuntimeException(err))
      case Right(wm) =>
        meta.ask[Either[String, Seq[TeamListItem]]](MetaEntity.Cmd.ListTeams(None, None, _)).flatMap {
          case Left(err) => Future.failed(new RuntimeException(s"ListTeams: $err"))
          case Right(teams) =>
            val teamsById = teams.map(t => t.id -> t).toMap
            // Second index lets a goal find its team by origin goal when its teamId matches no
            // team; if two teams share an origin goal, toMap keeps the later one.
            val teamsByGoal = teams.flatMap(t => t.originGoalId.map(_ -> t)).toMap
            Future
              .traverse(wm.projects) { p =>
                val sessions = wm.sessionsByProjectId.getOrElse(p.id, Vector.empty)
                val pname = p.displayName.getOrElse(p.id)
                Future.traverse(sessions)(s =>
                  sessionNode(
                    system,
                    meta,
                    p.id,
                    pname,
                    s.id,
                    s.title,
                    teamsById,
                    teamsByGoal,
                  )).map { nodes =>
                  // A project whose sessions all came back None yields None and is flattened away
                  // below.
                  val living = nodes.flatten
                  if living.isEmpty then None
                  else
                    Some(Json.obj(
                      "projectId" -> p.id.asJson,
                      "displayName" -> pname.asJson,
                      "sessions" -> Json.fromValues(living),
                    ))
                }
              }
              .map(ps => Json.fromValues(ps.flatten))
        }
    }

  private def sessionNode(
      system: ActorSystem[?],
      meta: org.apache.pekko.actor.typed.RecipientRef[MetaEntity.Cmd],
      projectId: String,
      projectName: String,
      sessionId: String,
      sessionTitle: Option[String],
      teamsById: Map[String, TeamListItem],
      teamsByGoal: Map[String, TeamListItem],
  )(using
      ExecutionContext,
      Timeout,
      Scheduler,
  ): Future[Option[Json]] =
    val goalsF: Future[Vector[GoalItem]] =
      meta
        .ask[Either[String, Vector[GoalItem]]](MetaEntity.Cmd.ListGoalsByOriginSession(sessionId, _))(using
          livingAskTimeout,
          summon[Scheduler],
        )
        .map {
          case Left(err) =>
            System.err.println(s"[LivingTasks] ListGoalsByOriginSession $sessionId: $err")
            Vector.empty
          case Right(rows) => rows.filter(g => ActiveGoal(g.status))
        }
        .recover { case e =>
          System.err.println(s"[LivingTasks] ListGoalsByOriginSession $sessionId: ${e.getMessage}")
          Vector.empty
        }
    // Both futures are started here, before the for comprehension, so the goal, run and process
    // lookups run concurrently rather than one after another.
    val runsF = listSessionRuns(system, sessionId)
    val procsF = listSessionProcs(system, sessionId)
    for
      goals <- goalsF
      runs <- runsF
      procs <- procsF
    yield
      // Agents belonging to the teams of live goals; their runs are shown under the goal branch
      // and excluded from the subagent list.
      val goalAgentIds = goals.flatMap { g =>
        val team = teamsById.get(g.teamId).orElse(teamsByGoal.get(g.id))
        team.toSeq.flatMap(_.members.map(_.agentId))
      }.toSet
      // A subagent needs a non-blank parent after trimming, an active status, and an agent outside
      // every live goal's team; a run whose parent_run_id is " " is therefore not a subagent.
      val subagents = runs.filter { r =>
        val parent = r.fields.get("parent_run_id").map(_.trim).filter(_.nonEmpty)
        parent.isDefined &&
        ActiveRun(r.fields.getOrElse("status", "")) &&
        !r.fields.get("agent_id").exists(goalAgentIds.contains)
      }
      val goalJson = goals.map(goalBranch(_, teamsById, teamsByGoal, runs))
      // Processes are listed with active = false, so only those reporting "running" are kept here.
      val procJson = procs.filter(_.status == "running").map(procRow)
      val subJson = subagents.map(subagentRow)
      if goalJson.isEmpty && procJson.isEmpty && subJson.isEmpty then None
      else
        Some(Json.obj(
          "sessionId" -> sessionId.asJson,
          "title" -> sessionTitle.getOrElse("").asJson,
          "projectId" -> projectId.asJson,
          "projectName" -> projectName.asJson,
          "goals" -> Json.fromValues(goalJson),
          "procs" -> Json.fromValues(procJson),
          "subagents" -> Json.fromValues(subJson),
        ))

  private def goalBranch(
      g: GoalItem,
      teamsById: Map[String, TeamListItem],
      teamsByGoal: Map[String, TeamListItem],
      runs: Vector[RuntimeRun],
  ): Json =
    // Same team resolution as in sessionNode: team id first, then the team created from this goal.
    val team = teamsById.get(g.teamId).orElse(teamsByGoal.get(g.id))
    val active = g.activeRunIds.toSet
    val members = team.toSeq.flatMap(_.members).map { m =>
      // A member run must match the agent and have an active status; if the goal lists active run
      // ids, the run must be one of them or have no non-empty parent. Example: activeRunIds = [r1]
      // keeps r1 and a top-level r3 but drops r2 whose parent is p.
      val memberRuns = runs.filter { r =>
        r.fields.get("agent_id").contains(m.agentId) &&
        ActiveRun(r.fields.getOrElse("status", "")) &&
        (active.isEmpty || active(r.id) || r.fields.get("parent_run_id").forall(_.isEmpty))
      }
      Json.obj(
        "name" -> m.name.asJson,
        "teamRole" -> m.teamRole.asJson,
        "agentId" -> m.agentId.asJson,
        "runs" -> Json.fromValues(memberRuns.map(runRow)),
      )
    }
    // A goal with no resolvable team emits JSON null instead of an empty team object.
    val teamJson: Json = team match
      case None => Json.Null
      case Some(t) =>
        Json.obj(
          "teamId" -> t.id.asJson,
          "name" -> t.name.asJson,
          "members" -> Json.fromValues(members),
        )
    // Progress JSON is parsed only when the UI phase is "escalated"; an empty kind becomes None
    // and so serializes as null.
    val escalateKind =
      Option
        .when(GoalWatch.uiPhase(g.status) == "escalated") {
          GoalProgress.read(g.progressJson).escalateKind
        }
        .filter(_.nonEmpty)
    Json.obj(
      "goalId" -> g.id.asJson,
      "status" -> g.status.asJson,
      "phase" -> GoalWatch.uiPhase(g.status).asJson,
      "name" -> g.name.asJson,
      "statement" -> g.statement.asJson,
      "acceptance" -> g.acceptance.asJson,
      "currentStepIds" -> g.currentStepIds.asJson,
      "activeRunIds" -> g.activeRunIds.asJson,
      "escalateActions" -> g.escalateActions.asJson,
      "escalateKind" -> escalateKind.asJson,
      "team" -> teamJson,
    )

  private def procRow(p: ProcSummary): Json =
    Json.obj(
      "procId" -> p.procId.asJson,
      "runId" -> p.runId.asJson,
      "sessionId" -> p.sessionId.asJson,
      "command" -> p.command.asJson,
      "status" -> p.status.asJson,
      "outFile" -> p.outFile.asJson,
      "mode" -> p.mode.asJson,
    )

  private def subagentRow(r: RuntimeRun): Json =
    Json.obj(
      "runId" -> r.id.asJson,
      "agentId" -> r.fields.get("agent_id").asJson,
      "parentRunId" -> r.fields.get("parent_run_id").asJson,
      "status" -> r.fields.getOrElse("status", "").asJson,
      "title" -> r.fields.get("title").orElse(r.fields.get("trigger_key")).asJson,
    )

  private def runRow(r: RuntimeRun): Json =
    Json.obj(
      "runId" -> r.id.asJson,
      "status" -> r.fields.getOrElse("status", "").asJson,
      "agentId" -> r.fields.get("agent_id").asJson,
      "parentRunId" -> r.fields.get("parent_run_id").asJson,
    )

  private def listSessionRuns(
      system: ActorSystem[?],
      sessionId: String,
  )(using ExecutionContext, Scheduler): Future[Vector[RuntimeRun]] =
    // Failures reading the runtime database are logged and yield no runs, so the session can still
    // show goals and processes.
    RuntimeDb
      .tables(system)(using AgentRuntimeDispatchers(system))
      .read(_.runs.bySession(sessionId))
      .map(_.map: r =>
        RuntimeRun(
          r.id,
          Map(
            "agent_id" -> r.agentId,
            "parent_run_id" -> r.parentRunId,
            "status" -> r.status,
            "title" -> r.triggerKey,
          ).collect { case (k, Some(v)) => k -> v },
        ))
      .recover: e =>
        System.err.println(s"[LivingTasks] listSessionRuns $sessionId: ${e.getMessage}")
        Vector.empty

  private def listSessionProcs(
      system: ActorSystem[?],
      sessionId: String,
  )(using
      ExecutionContext,
      Scheduler,
  ): Future[Vector[ProcSummary]] =
    // When the runtime database is not ready the process lookup is skipped entirely and returns no
    // processes.
    if !RuntimeDb.ready(system) then Future.successful(Vector.empty)
    else
      given RuntimeDispatchers = AgentRuntimeDispatchers(system)
      RuntimeDb
        .tables(system)
        .read(_.sessions.byId(sessionId))
        .flatMap:
          // An unknown session id has no workspace slot to ask, so it yields no processes.
          case None =>
            Future.successful(Vector.empty)
          case Some(session) =>
            // The executor slot is derived from the session's tenant, project and workspace, with
            // an empty workspace id passed as None.
            val slot = WorkspaceTools.slotId(TenantCtx(
              session.tenantId,
              session.projectId,
              session.workspaceId.filter(_.nonEmpty),
            ))
            WorkspaceExecutorShard
              .ref(system, slot)
              .ask[Vector[ProcSummary]](
                WorkspaceExecutorEntity.Cmd.ListProcs(sessionId, _, active = false),
              )(livingAskTimeout)
        .recover: e =>
          System.err.println(s"[LivingTasks] listSessionProcs $sessionId: ${e.getMessage}")
          Vector.empty
end LivingTasks

def listLivingTasksCmd(
    tenantId: Option[String],
    appId: Option[String],
)(using
    system: ActorSystem[?],
    writer: JsonEvents,
    channel: AgentChannel,
    dispatchers: RuntimeDispatchers,
): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  given Timeout = Timeout(20.seconds)
  given Scheduler = system.scheduler
  LivingTasks
    .snapshot(system, tenantId, appId)
    .map: json =>
      // Counts top-level entries, which are projects; a non-array result counts as 0.
      val n = json.asArray.map(_.size).getOrElse(0)
      writer.commandResult(
        "ListLivingTasks",
        s"$n projects",
        "accepted",
        livingTasks = Some(json),
        stampSession = false,
      )
    .recover:
      case e =>
        writer.commandResult(
          "ListLivingTasks",
          Option(e.getMessage).getOrElse(e.toString),
          "error",
          stampSession = false,
        )
