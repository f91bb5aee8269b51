package ai.fenvatra.agent.shard.meta

import ai.fenvatra.agent.bridge.session.Projects
import ai.fenvatra.agent.shard.RuntimeStore
import io.circe.Json
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{ActorRef, Behavior}

import java.nio.file.Path
import scala.util.{Failure, Success, Try}

/**
 * The Meta entity of one tenant and app: projects, session rows, settings, providers, rules,
 * teams, agents, goals and scheduled jobs. Its state is the runtime database: every command reads
 * the rows it needs and writes its change in one transaction, one command at a time. Commands
 * that call a provider's API do so without blocking the entity and store the outcome when it
 * arrives.
 */
object MetaEntity:

  /** The commands; every case but `ConfirmGoal` takes its `replyTo` last. */
  sealed trait Cmd
  object Cmd:
    final case class AddRule(scope: String, projectId: Option[String], text: String, replyTo: ActorRef[Either[String, RuleItem]]) extends Cmd
    final case class RemoveRule(id: String, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class SetRuleEnabled(id: String, enabled: Boolean, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class ListRules(scope: Option[String], projectId: Option[String], replyTo: ActorRef[Either[String, Vector[RuleItem]]]) extends Cmd
    final case class GetWorkspaceMeta(replyTo: ActorRef[Either[String, WorkspaceMeta]]) extends Cmd
    final case class CreateProject(projectType: String, rootPath: Option[String], displayName: Option[String], replyTo: ActorRef[Either[String, CreateProjectResult]]) extends Cmd
    final case class UpdateProjectStatus(projectId: String, status: String, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class SetProjectDisplayName(projectId: String, displayName: String, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class CreateSession(projectId: String, title: Option[String], startupMode: Option[String], workspaceId: Option[String], replyTo: ActorRef[Either[String, CreateSessionResult]]) extends Cmd
    final case class BindSessionWorkspace(sessionId: String, workspaceHash: String, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class SetSessionTitle(sessionId: String, title: String, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class SetSessionSummary(sessionId: String, summary: String, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class UpdateSessionStatus(sessionId: String, status: String, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class GetSettings(scope: String, scopeId: Option[String], replyTo: ActorRef[Either[String, Vector[SettingItem]]]) extends Cmd
    final case class PatchSettings(scope: String, scopeId: Option[String], namespace: String, patchJson: String, schemaVersion: Option[Int], replyTo: ActorRef[Either[String, SettingItem]]) extends Cmd
    final case class ListProviders(replyTo: ActorRef[Either[String, Vector[ProviderItem]]]) extends Cmd
    final case class UpsertProvider(id: Option[String], presetKey: Option[String], name: String, baseUrl: Option[String], kind: Option[String], metaJson: Option[String], credential: Option[String], seedModelsJson: Option[String], replyTo: ActorRef[Either[String, ProviderItem]]) extends Cmd
    final case class DeleteProvider(id: String, replyTo: ActorRef[Either[String, Unit]]) extends Cmd
    final case class SetProviderEnabled(id: String, enabled: Boolean, replyTo: ActorRef[Either[String, ProviderItem]]) extends Cmd
    final case class TestProvider(id: String, replyTo: ActorRef[Either[String, ProviderItem]]) extends Cmd
    final case class PatchProviderModels(id: String, patchJson: String, replyTo: ActorRef[Either[String, ProviderItem]]) extends Cmd
    final case class SearchProviderModels(id: String, query: String, replyTo: ActorRef[Either[String, Vector[SearchModelItem]]]) extends Cmd
    final case class ListGoals(projectId: Option[String], status: Option[String], replyTo: ActorRef[Either[String, Vector[GoalItem]]]) extends Cmd
    final case class ConfirmGoal(goalId: String, replyTo: ActorRef[Either[String, GoalItem]], patchJson: Option[String]) extends Cmd
    final case class GoalStatus(goalId: String, replyTo: ActorRef[Either[String, GoalItem]]) extends Cmd
    final case class PatchGoal(goalId: String, patchJson: String, replyTo: ActorRef[Either[String, GoalItem]]) extends Cmd
    final case class DeleteGoal(goalId: String, replyTo: ActorRef[Either[String, GoalItem]]) extends Cmd
    final case class EscalateResume(goalId: String, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class EscalateFail(goalId: String, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class ListGoalsByOriginSession(sessionId: String, replyTo: ActorRef[Either[String, Vector[GoalItem]]]) extends Cmd
    /** Records a goal planned in session `originSessionId`, with status `awaiting_confirm`. */
    final case class CreateGoal(originSessionId: String, plan: GoalPlan, replyTo: ActorRef[Either[String, GoalItem]]) extends Cmd
    /** Stores the given fields of a goal's progress; refused once the goal is passed, failed or cancelled. */
    final case class UpdateGoal(goalId: String, update: GoalUpdate, replyTo: ActorRef[Either[String, GoalItem]]) extends Cmd
    final case class ListTeams(projectId: Option[String], status: Option[String], replyTo: ActorRef[Either[String, Seq[TeamListItem]]]) extends Cmd
    final case class GetTeam(teamId: String, replyTo: ActorRef[Either[String, TeamItem]]) extends Cmd
    final case class CreateTeam(name: String, projectId: String, description: Option[String], workspaceId: Option[String], members: List[TeamMemberPlan], replyTo: ActorRef[Either[String, TeamItem]]) extends Cmd
    final case class UpdateTeam(teamId: String, name: Option[String], description: Option[String], members: Option[List[TeamMemberPlan]], replyTo: ActorRef[Either[String, TeamItem]]) extends Cmd
    /** Archives (`archived`) or unarchives (`active`) a team. */
    final case class SetTeamStatus(teamId: String, status: String, replyTo: ActorRef[Either[String, TeamItem]]) extends Cmd
    final case class DeleteTeam(teamId: String, replyTo: ActorRef[StatusResult]) extends Cmd
    /** Copies a team, with new member agents, as a new user team. */
    final case class SaveAsTeam(sourceTeamId: String, name: Option[String], replyTo: ActorRef[Either[String, TeamItem]]) extends Cmd
    /** Makes a goal's team a user team in place. */
    final case class PromoteTeam(teamId: String, name: Option[String], replyTo: ActorRef[Either[String, TeamItem]]) extends Cmd
    final case class ListAgents(teamId: Option[String], includeArchived: Boolean, replyTo: ActorRef[Either[String, Vector[AgentListItem]]]) extends Cmd
    final case class GetAgent(agentId: String, replyTo: ActorRef[Either[String, AgentListItem]]) extends Cmd
    final case class CreateAgent(name: String, projectId: String, model: Option[String], teamRole: Option[String], teamId: Option[String], taskBrief: Option[String], replyTo: ActorRef[Either[String, AgentListItem]]) extends Cmd
    final case class UpdateAgent(agentId: String, name: Option[String], model: Option[String], teamRole: Option[String], teamId: Option[String], taskBrief: Option[String], systemPrompt: Option[String], maxTurns: Option[Int], replyTo: ActorRef[Either[String, AgentListItem]]) extends Cmd
    /** Archives (`archived`) or unarchives (`active`) an agent. */
    final case class SetAgentStatus(agentId: String, status: String, replyTo: ActorRef[Either[String, AgentListItem]]) extends Cmd
    final case class DeleteAgent(agentId: String, replyTo: ActorRef[StatusResult]) extends Cmd
    final case class CloneAgent(sourceAgentId: String, teamId: String, name: Option[String], replyTo: ActorRef[Either[String, AgentListItem]]) extends Cmd
    final case class AgentRunForStop(agentId: String, replyTo: ActorRef[Either[String, AgentRunTarget]]) extends Cmd
    final case class GetScheduledJob(id: String, replyTo: ActorRef[Either[String, ScheduledJobItem]]) extends Cmd
    final case class ListScheduledJobs(kind: Option[String], sessionId: Option[String], projectId: Option[String], status: Option[String], replyTo: ActorRef[Either[String, Vector[ScheduledJobItem]]]) extends Cmd
    final case class CreateScheduledJob(spec: ScheduledJobSpec, replyTo: ActorRef[Either[String, ScheduledJobItem]]) extends Cmd
    /** Pauses (`paused`), resumes (`active`) or cancels (`cancelled`) a job. */
    final case class SetScheduledJobStatus(id: String, status: String, replyTo: ActorRef[Either[String, ScheduledJobItem]]) extends Cmd
    final case class UpdateScheduledJobCron(id: String, cronExpr: String, timezone: Option[String], replyTo: ActorRef[Either[String, ScheduledJobItem]]) extends Cmd
    final case class ListScheduledJobRuns(jobId: String, replyTo: ActorRef[Either[String, Vector[ScheduledJobRunItem]]]) extends Cmd
    /**
     * Fires an active job at `at`: counts the firing, moves its next firing on (or completes the job
     * when it does not recur or has fired `maxFires` times) and adds a `running` row to its runs.
     * With `due`, only a job whose next firing is at or before `at` fires (the scheduler's tick);
     * without, it fires now (FireNowScheduledJob, `fireImmediately`).
     */
    final case class FireScheduledJob(id: String, at: java.time.Instant, due: Boolean, replyTo: ActorRef[Either[String, ScheduledJobFire]]) extends Cmd
    /** Records what became of a firing: its session and run, its status, and when it ended its summary or error. */
    final case class UpdateScheduledJobRun(id: String, sessionId: Option[String], runId: Option[String], status: String,
        summary: Option[String], error: Option[String], finished: Boolean, replyTo: ActorRef[Either[String, ScheduledJobRunItem]]) extends Cmd
    /**
     * The provider and model that serve `model`: the enabled provider that lists it; with no model
     * named, the one that serves `default` (the global `models` setting's), else the first enabled
     * model of an enabled provider.
     */
    final case class ResolveModel(model: Option[String], default: Option[String], replyTo: ActorRef[Either[String, ProviderApi.Access]]) extends Cmd
    /** The outcome of a provider test, stored when the provider's API has answered. */
    private[meta] final case class ProviderTested(id: String, outcome: Try[String], replyTo: ActorRef[Either[String, ProviderItem]]) extends Cmd

  /** The outcome of a command that changes one row; `ownerAgentId` is the bound session's owner agent. */
  final case class StatusResult(ok: Boolean, detail: String, ownerAgentId: Option[String] = None)

  final case class RuleItem(id: String, scope: String, projectId: Option[String], text: String, enabled: Boolean, createdAt: Option[String])

  /** The projects of the tenant and app, and the sessions of each project, newest first. */
  final case class WorkspaceMeta(
    tenantId: String,
    appId: String,
    projects: Vector[ProjectSummary],
    sessionsByProjectId: Map[String, Vector[SessionSummary]]
  )

  final case class ProjectSummary(
    id: String,
    projectType: String,
    displayName: Option[String],
    status: String,
    isDefault: Boolean,
    settings: Json,
    workspace: Option[ProjectWorkspace]
  )

  /** The workspace folder of a project; its id is the folder's path hash. */
  final case class ProjectWorkspace(id: String, placement: String, label: String, rootPath: Option[String], pathHash: Option[String])

  final case class SessionSummary(
    id: String,
    title: Option[String],
    status: String,
    updatedAt: String,
    workspaceId: Option[String],
    startupMode: Option[String]
  )

  final case class CreateSessionResult(sessionId: String, projectId: String, workspaceId: Option[String], ownerAgentId: String)

  final case class CreateProjectResult(projectId: String, workspaceId: Option[String], pathHash: Option[String], reused: Boolean)

  final case class SettingItem(
    scope: String,
    scopeId: String,
    namespace: String,
    payloadJson: String,
    schemaVersion: Int,
    updatedAt: Option[String],
    source: Option[String]
  )

  final case class ProviderItem(
    id: String,
    kind: String,
    vendor: String,
    name: String,
    baseUrl: Option[String],
    status: Option[String],
    statusDetail: Option[String],
    last4: Option[String],
    modelCount: Int,
    enabledModelCount: Int,
    enabled: Boolean,
    metaJson: Option[String],
    modelsJson: Option[String],
    updatedAt: Option[String]
  )

  final case class SearchModelItem(modelId: String, displayName: String, contextLength: Option[Int], vendorHint: Option[String])

  /** A scheduled job to create, as the client gave it. */
  final case class ScheduledJobSpec(
    kind: String,
    cronExpr: String,
    timezone: String,
    recurring: Boolean,
    targetKind: String,
    targetRef: Option[String],
    promptText: Option[String],
    targetArgsJson: Option[String],
    maxFires: Option[Int],
    title: Option[String],
    sessionId: Option[String],
    projectId: Option[String]
  )

  /**
   * A goal as the `goal` tool plans it: `workflowJson` is its `goal.WorkflowSnapshot` text, `team`
   * names the team (by id or name) whose members run its steps.
   */
  final case class GoalPlan(name: String, statement: String, acceptance: Option[String], workflowJson: String, team: Option[String])

  /** The fields of a goal to store; `None` leaves a field as it is, an empty `reason` clears it. */
  final case class GoalUpdate(
    status: Option[String] = None,
    currentStepIds: Option[List[String]] = None,
    activeRunIds: Option[List[String]] = None,
    progressJson: Option[String] = None,
    resultSummary: Option[String] = None,
    escalateActions: Option[List[String]] = None,
    reason: Option[String] = None
  )

  /** A job that fired, as it is after the firing, and the id of the run row the firing added. */
  final case class ScheduledJobFire(job: ScheduledJobItem, runRowId: String)

  /** The path hash of a workspace root: the hash the Meta entity stores with the project's workspace. */
  def pathHash(root: Path): String = Projects.projectHash(root)

  /** The entity of `tenantId`/`appId`. */
  def apply(tenantId: String, appId: String): Behavior[Cmd] =
    Behaviors.setup { ctx =>
      val store = MetaStore(RuntimeStore(ctx.system), tenantId, appId)
      Behaviors.receiveMessage { cmd =>
        handle(ctx, store, cmd)
        Behaviors.same
      }
    }

  private def handle(ctx: ActorContext[Cmd], store: MetaStore, cmd: Cmd): Unit =
    import Cmd.*
    // Each answer is computed inside the `Try`, so a database failure becomes the error reply.
    def either[A](f: => Either[String, A]): Either[String, A] =
      Try(f) match
        case Success(v) => v
        case Failure(e) => Left(Option(e.getMessage).getOrElse(e.toString))
    def status(f: => Either[String, String]): StatusResult =
      either(f).fold(StatusResult(false, _), StatusResult(true, _))
    cmd match
      case AddRule(scope, projectId, text, r)       => r ! either(store.addRule(scope, projectId, text))
      case RemoveRule(id, r)                        => r ! status(store.removeRule(id))
      case SetRuleEnabled(id, enabled, r)           => r ! status(store.setRuleEnabled(id, enabled))
      case ListRules(scope, projectId, r)           => r ! either(Right(store.listRules(scope, projectId)))
      case GetWorkspaceMeta(r)                      => r ! either(Right(store.workspaceMeta()))
      case CreateProject(kind, root, name, r)       => r ! either(store.createProject(kind, root, name))
      case UpdateProjectStatus(id, st, r)           => r ! status(store.setProject(id, "status", st))
      case SetProjectDisplayName(id, name, r)       => r ! status(store.setProject(id, "display_name", name))
      case CreateSession(pid, title, mode, wid, r)  => r ! either(store.createSession(pid, title, mode, wid))
      case BindSessionWorkspace(sid, hash, r)       =>
        r ! either(store.bindSessionWorkspace(sid, hash)).fold(StatusResult(false, _), o => StatusResult(true, hash, o))
      case SetSessionTitle(sid, title, r)           => r ! status(store.setSession(sid, "title", title))
      case SetSessionSummary(sid, summary, r)       => r ! status(store.setSession(sid, "summary", summary))
      case UpdateSessionStatus(sid, st, r)          => r ! status(store.setSession(sid, "status", st))
      case GetSettings(scope, scopeId, r)           => r ! either(Right(store.settings(scope, scopeId)))
      case PatchSettings(scope, scopeId, ns, patch, version, r) =>
        r ! either(store.patchSettings(scope, scopeId, ns, patch, version))
      case ListProviders(r)                         => r ! either(Right(store.providers()))
      case UpsertProvider(id, preset, name, url, kind, meta, cred, seed, r) =>
        r ! either(store.upsertProvider(id, preset, name, url, kind, meta, cred, seed))
      case DeleteProvider(id, r)                    => r ! either(store.deleteProvider(id))
      case SetProviderEnabled(id, enabled, r)       => r ! either(store.setProviderEnabled(id, enabled))
      case PatchProviderModels(id, patch, r)        => r ! either(store.patchProviderModels(id, patch))
      case TestProvider(id, r) =>
        either(store.providerAccess(id)) match
          case Left(err) => r ! Left(err)
          case Right(access) =>
            ctx.pipeToSelf(ProviderApi.test(access)(using ctx.executionContext))(ProviderTested(id, _, r))
      case ProviderTested(id, outcome, r)           => r ! either(store.storeProviderTest(id, outcome))
      case ResolveModel(model, default, r)          => r ! either(store.resolveModel(model, default))
      case SearchProviderModels(id, query, r) =>
        either(store.providerAccess(id)) match
          case Left(err) => r ! Left(err)
          case Right(access) =>
            given scala.concurrent.ExecutionContext = ctx.executionContext
            ProviderApi.models(access).map(_.filter(m => m.modelId.toLowerCase.contains(query.trim.toLowerCase)))
              .onComplete(t => r ! t.toEither.left.map(e => s"search failed: ${e.getMessage}"))
      case ListGoals(projectId, st, r)              => r ! either(Right(store.goals(projectId, st, None)))
      case ListGoalsByOriginSession(sid, r)         => r ! either(Right(store.goals(None, None, Some(sid))))
      case CreateGoal(sid, plan, r)                 => r ! either(store.createGoal(sid, plan))
      case UpdateGoal(id, update, r)                => r ! either(store.updateGoal(id, update))
      case GoalStatus(id, r)                        => r ! either(store.goal(id))
      case ConfirmGoal(id, r, patch)                => r ! either(store.confirmGoal(id, patch))
      case PatchGoal(id, patch, r)                  => r ! either(store.patchGoal(id, patch))
      case DeleteGoal(id, r)                        => r ! either(store.deleteGoal(id))
      case EscalateResume(id, r)                    => r ! status(store.escalate(id, "running"))
      case EscalateFail(id, r)                      => r ! status(store.escalate(id, "failed"))
      case ListTeams(projectId, st, r)              => r ! either(Right(store.teams(projectId, st)))
      case GetTeam(id, r)                           => r ! either(store.team(id))
      case CreateTeam(name, pid, desc, wid, members, r) => r ! either(store.createTeam(name, pid, desc, wid, members))
      case UpdateTeam(id, name, desc, members, r)   => r ! either(store.updateTeam(id, name, desc, members))
      case SetTeamStatus(id, st, r)                 => r ! either(store.setTeamStatus(id, st))
      case DeleteTeam(id, r)                        => r ! status(store.deleteTeam(id))
      case SaveAsTeam(id, name, r)                  => r ! either(store.saveAsTeam(id, name))
      case PromoteTeam(id, name, r)                 => r ! either(store.promoteTeam(id, name))
      case ListAgents(teamId, archived, r)          => r ! either(Right(store.agents(teamId, archived)))
      case GetAgent(id, r)                          => r ! either(store.agent(id))
      case CreateAgent(name, pid, model, role, tid, brief, r) =>
        r ! either(store.createAgent(name, Some(pid), model, role, tid, brief, None))
      case UpdateAgent(id, name, model, role, tid, brief, prompt, turns, r) =>
        r ! either(store.updateAgent(id, name, model, role, tid, brief, prompt, turns))
      case SetAgentStatus(id, st, r)                => r ! either(store.setAgentStatus(id, st))
      case DeleteAgent(id, r)                       => r ! status(store.deleteAgent(id))
      case CloneAgent(id, teamId, name, r)          => r ! either(store.cloneAgent(id, teamId, name))
      case AgentRunForStop(id, r)                   => r ! either(store.agentRun(id))
      case GetScheduledJob(id, r)                   => r ! either(store.job(id))
      case ListScheduledJobs(kind, sid, pid, st, r) => r ! either(Right(store.jobs(kind, sid, pid, st)))
      case CreateScheduledJob(spec, r)              => r ! either(store.createJob(spec))
      case SetScheduledJobStatus(id, st, r)         => r ! either(store.setJobStatus(id, st))
      case UpdateScheduledJobCron(id, cron, tz, r)  => r ! either(store.updateJobCron(id, cron, tz))
      case ListScheduledJobRuns(id, r)              => r ! either(store.jobRuns(id))
      case FireScheduledJob(id, at, due, r)         => r ! either(store.fireJob(id, at, due))
      case UpdateScheduledJobRun(id, sid, runId, st, summary, error, finished, r) =>
        r ! either(store.updateJobRun(id, sid, runId, st, summary, error, finished))
