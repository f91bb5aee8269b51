/*
 * Declares the messages that cross a session connection: the sealed `Command` family a client
 * sends (each case also a `ClientCommand`), the sealed `Event` family the host pushes back, and
 * the small value types that ride inside them, such as images, mention chips, plan-build and
 * skill-slash payloads, and team member inputs. Every case is an immutable case class with no
 * behavior of its own, so all meaning lies in the code that decodes and handles it. Because both
 * traits are sealed, a match over either is checked for exhaustiveness, so adding a case makes
 * every such match report the gap.
 */
package ai.fenvatra.agent.channel

/** The commands a client sends over stdio or an attach connection, and the values they carry.
  *
  * On the wire each command is one JSON object whose `"type"` is the case name; `tenantId` and `appId`
  * fields scope a command to a tenant and app (None means the defaults).
  */
object AgentAttachProtocol:

  /** An image attached to a message: its media type and base64 data. */
  case class SubmitImage(mediaType: String, data: String)

  /** A mention chip the client resolved in the composer. */
  case class MentionChip(
    kind: String,
    locator: String,
    displayName: Option[String] = None,
    ref: Option[String] = None,
    entity: Option[String] = None
  )

  /** Asks the run to build the plan `planId` (shown as `name`). */
  case class PlanBuildPayload(planId: String, name: String)

  /** One member of a team, as created or updated by the client. */
  case class TeamMemberInput(name: String, teamRole: String, taskBrief: Option[String], model: Option[String])

  /** A skill run by slash command: the skill's envelope travels beside the user's task text. */
  case class SkillSlashPayload(skillName: String, envelope: String, taskText: String, root: Option[String])

  /** Every command a client can send. */
  sealed trait Command extends ClientCommand

  /**
   * The divider comments only group cases for reading; every case extends `Command` directly, and
   * several nest the payload types declared above, so changing one of those types changes every
   * command that carries it.
   */
  object Command:
    // ── Session view ──────────────────────────────────────────────────────
    case class AttachSession(sessionId: String, lastEventSeq: Long, clientId: String, limit: Option[Int]) extends Command
    /**
     * Pages by a turn id, whereas AttachSession resumes from a numeric event sequence; the two
     * cursors are different kinds of value and cannot stand in for each other.
     */
    case class FetchSessionHistory(sessionId: String, beforeTurnId: String, limit: Option[Int]) extends Command
    /**
     * Carries the same session and client pair as AttachSession, so one client id can attach to
     * and detach from several sessions separately.
     */
    case class DetachSession(sessionId: String, clientId: String) extends Command
    /**
     * Holds the same three values as AttachSession but in the order session, client, sequence;
     * code that builds either by position must follow each declaration's own order.
     */
    case class Ack(sessionId: String, clientId: String, lastEventSeq: Long) extends Command
    /**
     * A session-scoped heartbeat; the connection-level one is ClientHeartbeat, which names only
     * the client and has no session id.
     */
    case class Heartbeat(sessionId: String, clientId: String, atMillis: Long) extends Command
    // ── Chat turn and run control ─────────────────────────────────────────
    case class SubmitUserMessage(
      sessionId: String,
      clientMessageId: String,
      text: String,
      agentId: Option[String] = None,
      useModel: Option[String] = None,
      generateTitle: Boolean = false,
      mode: Option[String] = None,
      instruction: Option[SkillSlashPayload] = None,
      origin: Option[String] = None,
      effort: Option[String] = None,
      thinking: Option[Boolean] = None,
      mentions: List[MentionChip] = Nil,
      planBuild: Option[PlanBuildPayload] = None,
      images: List[SubmitImage] = Nil
    ) extends Command
    /**
     * Like MentionResolve, carries a `requestId` chosen by the client beside the session; `kinds`
     * as None means no kind filter was sent, which is a different value from Some(Nil).
     */
    case class MentionSuggest(sessionId: String, prefix: String, requestId: String, kinds: Option[List[String]], limit: Option[Int]) extends Command
    /**
     * Resolves a batch of references at once; an empty `refs` list is a valid value of this type
     * and reaches the handler unchanged.
     */
    case class MentionResolve(sessionId: String, refs: List[String], requestId: String) extends Command
    /**
     * Names both the agent and a `triggerKey`, all required strings, so a trigger is always aimed
     * at one agent of one session.
     */
    case class TriggerAgent(sessionId: String, agentId: String, triggerKey: String) extends Command
    /**
     * Unlike FailRun below, the reason is a plain required string and this command is one a client
     * may send.
     */
    case class CancelRun(sessionId: String, runId: String, reason: String) extends Command
    /** Fails a run; built by the bridge itself, never decoded from the wire. */
    case class FailRun(sessionId: String, runId: String, error: String) extends Command
    /**
     * Takes only the session and the run to repeat, with no model or message overrides, unlike
     * SubmitUserMessage and InterruptWithMessage.
     */
    case class RerunRun(sessionId: String, runId: String) extends Command
    /**
     * Cancels at session level with a required reason; CancelRun narrows the same action to one
     * run id.
     */
    case class CancelSession(sessionId: String, reason: String) extends Command
    case class KillProc(sessionId: String, procId: String, reason: String) extends Command
    /**
     * Both answer fields are optional, so the type admits a chosen option, free text, both, or
     * neither; which combinations count as an answer is left to the handler.
     */
    case class AnswerQuestion(sessionId: String, runId: String, questionId: String, selectedOptionId: Option[String], customText: Option[String]) extends Command
    /**
     * Keyed by `rpcId` rather than a run id, and `cancelled` travels beside the answers, so a
     * cancelled batch can still carry a non-empty answer list.
     */
    case class AnswerQuestionBatch(sessionId: String, rpcId: String, answers: List[Command.QuestionBatchAnswer], cancelled: Boolean) extends Command
    /**
     * The optional reason goes with either outcome; nothing here ties it to a refusal.
     */
    case class DecideApproval(sessionId: String, runId: String, approvalId: String, approved: Boolean, reason: Option[String]) extends Command
    /**
     * PauseRun and ResumeRun act on one run, while PauseAgent and ResumeAgent below act on an
     * agent within the same session; each pair takes the same fields.
     */
    case class PauseRun(sessionId: String, runId: String) extends Command
    case class ResumeRun(sessionId: String, runId: String) extends Command
    case class PauseAgent(sessionId: String, agentId: String) extends Command
    case class ResumeAgent(sessionId: String, agentId: String) extends Command
    /**
     * The mode is a free string, the same kind of value as the per-message `mode` of
     * SubmitUserMessage; no set of allowed values is checked here.
     */
    case class SetMode(sessionId: String, mode: String) extends Command
    case class SetEngineKind(sessionId: String, kind: String) extends Command
    /**
     * The only command with an optional session id; its payload stays an unparsed JSON string, so
     * its shape depends on `method` rather than on this type.
     */
    case class DshCall(method: String, payloadJson: String, sessionId: Option[String], requestId: Option[String]) extends Command
    /**
     * Steering may carry images of the same SubmitImage type that SubmitUserMessage uses, but no
     * mentions or model overrides.
     */
    case class DshSteer(sessionId: String, text: String, images: List[SubmitImage]) extends Command
    /**
     * `action` is an unconstrained string, and `text` is optional because not every action on a
     * queued item needs new text.
     */
    case class DshQueue(sessionId: String, itemId: String, action: String, text: Option[String]) extends Command
    /**
     * `platform` and `model` are required while effort and thinking stay optional, matching the
     * types of SubmitUserMessage's per-message overrides.
     */
    case class SetModelSettings(sessionId: String, platform: String, model: String, effort: Option[String], thinking: Option[Boolean]) extends Command
    case class FetchAgentTimeline(sessionId: String, agentId: String) extends Command
    // ── Follow-ups and steering ───────────────────────────────────────────
    case class FollowUpRemove(sessionId: String, itemId: String) extends Command
    /**
     * Follow-ups are addressed by `itemId` for remove and update, but by position for reorder.
     */
    case class FollowUpUpdate(sessionId: String, itemId: String, text: String) extends Command
    /**
     * Plain Int positions; negative or out-of-range indexes are not rejected here and reach the
     * handler as sent.
     */
    case class FollowUpReorder(sessionId: String, fromIndex: Int, toIndex: Int) extends Command
    /**
     * One flag for the whole follow-up queue of the session; no item id is involved.
     */
    case class FollowUpPause(sessionId: String, paused: Boolean) extends Command
    /**
     * The hard-cancel timeout is a required Long with no default, so every sender must choose one;
     * zero or negative values are not checked here.
     */
    case class InterruptWithMessage(
      sessionId: String,
      text: String,
      clientMessageId: String,
      hardCancelTimeoutMs: Long,
      itemId: Option[String],
      useModel: Option[String],
      effort: Option[String],
      thinking: Option[Boolean]
    ) extends Command
    /**
     * Takes a session and reason only; which runs count as associated is decided by the handler,
     * not by this type.
     */
    case class CancelAssociated(sessionId: String, reason: String) extends Command
    /**
     * Both `runId` and `agentId` are optional, so a steer can name a run, an agent, both, or
     * neither.
     */
    case class SteerMsg(sessionId: String, text: String, runId: Option[String], agentId: Option[String]) extends Command
    // ── Workspaces, projects and sessions ─────────────────────────────────
    case class RegisterWorkspace(path: String) extends Command
    /**
     * Registration takes a path but removal takes the workspace id, so a client must keep the id
     * it is given for a path.
     */
    case class UnregisterWorkspace(workspaceId: String) extends Command
    case class BindSessionWorkspace(sessionId: String, workspaceId: String) extends Command
    /**
     * Needs a workspace id and carries no tenant or app; CreateSession below is the project-based
     * form with scoping fields.
     */
    case class NewSession(workspaceId: String, title: Option[String], taskId: Option[String]) extends Command
    /**
     * Title, summary and status updates share one shape: session id, one required string, then the
     * optional tenant and app.
     */
    case class SetSessionTitle(sessionId: String, title: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class SetSessionSummary(sessionId: String, summary: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class UpdateSessionStatus(sessionId: String, status: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * Reading the open project set is scoped by tenant only, and SetOpenProjectSet below takes no
     * scoping fields at all.
     */
    case class GetOpenProjectSet(tenantId: Option[String]) extends Command
    /**
     * `openPaths` is a list of paths, while the active and default paths are optional single
     * values.
     */
    case class SetOpenProjectSet(openPaths: List[String], activePath: Option[String], defaultPath: Option[String]) extends Command
    case class GetWorkspaceMeta(tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * CreateProject has an optional root path, whereas EnsureProject below requires a path;
     * `projectType` is the first field here and the third there.
     */
    case class CreateProject(projectType: String, rootPath: Option[String], displayName: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    case class EnsureProject(path: String, displayName: Option[String], projectType: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * Requires a project id, while workspace, startup mode, task and engine kind are all optional.
     */
    case class CreateSession(
      projectId: String,
      title: Option[String],
      startupMode: Option[String],
      workspaceId: Option[String],
      tenantId: Option[String],
      appId: Option[String],
      taskId: Option[String],
      engineKind: Option[String]
    ) extends Command
    /**
     * Project status and display name changes share the shape project id, one required string,
     * tenant, app.
     */
    case class UpdateProjectStatus(projectId: String, status: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class SetProjectDisplayName(projectId: String, displayName: String, tenantId: Option[String], appId: Option[String]) extends Command
    // ── Daemon connection ─────────────────────────────────────────────────
    case class GetDaemonStatus() extends Command
    /**
     * The connection handshake: `protocolVersion` is a required Int, and `authToken` and `cwd` are
     * optional.
     */
    case class Hello(protocolVersion: Int, clientId: String, clientKind: String, clientVersion: Option[String], cwd: Option[String], authToken: Option[String]) extends Command
    /**
     * Ends a client's connection by client id alone; DetachSession leaves one session but keeps
     * the connection.
     */
    case class Goodbye(clientId: String, reason: Option[String]) extends Command
    case class ClientHeartbeat(clientId: String, atMillis: Long) extends Command
    /**
     * `force` is the only field and has no default, so every shutdown request states it.
     */
    case class Shutdown(force: Boolean) extends Command
    // ── Rules, settings, providers ────────────────────────────────────────
    case class ListRules(scope: Option[String], projectId: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * AddRule needs a scope, while ListRules above treats the scope as an optional filter.
     */
    case class AddRule(scope: String, text: String, projectId: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    case class RemoveRule(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class SetRuleEnabled(id: String, enabled: Boolean, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * `scope` is required and `scopeId` optional, the same pair PatchSettings uses before its
     * namespace and patch.
     */
    case class GetSettings(scope: String, scopeId: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * The patch stays a raw JSON string keyed by `namespace`; `schemaVersion` is optional and not
     * compared here.
     */
    case class PatchSettings(
      scope: String,
      namespace: String,
      patchJson: String,
      scopeId: Option[String],
      schemaVersion: Option[Int],
      tenantId: Option[String],
      appId: Option[String]
    ) extends Command
    /**
     * Provider commands after this one address a provider by `id`; only UpsertProvider may omit
     * it.
     */
    case class ListProviders(tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * `name` is the only required field; an absent `id` and an absent credential are both
     * expressible, and model seeds travel as a raw JSON string.
     */
    case class UpsertProvider(
      name: String,
      id: Option[String],
      presetKey: Option[String],
      baseUrl: Option[String],
      kind: Option[String],
      metaJson: Option[String],
      credential: Option[String],
      seedModelsJson: Option[String],
      tenantId: Option[String],
      appId: Option[String]
    ) extends Command
    case class DeleteProvider(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class SetProviderEnabled(id: String, enabled: Boolean, tenantId: Option[String], appId: Option[String]) extends Command
    case class TestProvider(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * PatchProviderModels sends a raw JSON patch, while SearchProviderModels sends a plain query
     * string.
     */
    case class PatchProviderModels(id: String, patchJson: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class SearchProviderModels(id: String, query: String, tenantId: Option[String], appId: Option[String]) extends Command
    // ── Skills, extensions, engines ───────────────────────────────────────
    case class ListSkills(tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * Skill commands name a skill by scope and name together, since the catalog's index may hold
     * one name in more than one scope.
     */
    case class CreateSkill(name: String, scope: String, template: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    case class DeleteSkill(name: String, scope: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * Carries the same scope and name pair as CreateSkill and DeleteSkill, plus the flag.
     */
    case class SetSkillEnabled(name: String, scope: String, enabled: Boolean, tenantId: Option[String], appId: Option[String]) extends Command
    case class SearchSkillMarket(query: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * Installation starts from a `source`, but uninstalling takes a `name`, so the two are not
     * addressed by the same value.
     */
    case class InstallSkillFromMarket(source: String, scope: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class UninstallSkillFromMarket(name: String, scope: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class ListExtensions(tenantId: Option[String], appId: Option[String]) extends Command
    case class ExtensionStatus(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * InstallExtension takes a directory, while status and uninstall take an extension id.
     */
    case class InstallExtension(dir: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class UninstallExtension(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * All engine commands after ListEngines share the shape engine id, tenant, app, differing only
     * in the action their case names.
     */
    case class ListEngines(tenantId: Option[String], appId: Option[String]) extends Command
    case class EnableEngine(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class DisableEngine(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class StartEngine(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class StopEngine(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class SetDefaultEngine(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class InstallEngine(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class UninstallEngine(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class CancelEngineInstall(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    // ── Scheduled jobs, living tasks, teams, agents ───────────────────────
    case class ListScheduledJobs(
      kind: Option[String],
      sessionId: Option[String],
      projectId: Option[String],
      status: Option[String],
      tenantId: Option[String],
      appId: Option[String]
    ) extends Command
    /**
     * The largest command: `recurring` and `fireImmediately` are plain Booleans without defaults,
     * `maxFires` is optional, and `timezone` is required here but optional in
     * UpdateScheduledJobCron.
     */
    case class CreateScheduledJob(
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
      fireImmediately: Boolean,
      sessionId: Option[String],
      projectId: Option[String],
      tenantId: Option[String],
      appId: Option[String]
    ) extends Command
    /**
     * Pause, resume, cancel and fire-now share the shape job id, tenant, app.
     */
    case class PauseScheduledJob(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class ResumeScheduledJob(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class CancelScheduledJob(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class FireNowScheduledJob(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * Replaces the cron expression; a None timezone leaves the choice of zone to the handler.
     */
    case class UpdateScheduledJobCron(id: String, cronExpr: String, timezone: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    case class ListScheduledJobRuns(id: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class ListLivingTasks(tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * Teams are listed by optional project and status filters.
     */
    case class ListTeams(projectId: Option[String], status: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * `members` is a required list, so a new team states its members, which may be an empty list.
     */
    case class CreateTeam(
      name: String,
      projectId: String,
      description: Option[String],
      workspaceId: Option[String],
      members: List[TeamMemberInput],
      tenantId: Option[String],
      appId: Option[String]
    ) extends Command
    /**
     * Here `members` is Option[List]: None leaves members untouched in the type's terms, while
     * Some(Nil) is a distinct, explicit empty list.
     */
    case class UpdateTeam(
      teamId: String,
      name: Option[String],
      description: Option[String],
      members: Option[List[TeamMemberInput]],
      tenantId: Option[String],
      appId: Option[String]
    ) extends Command
    case class ArchiveTeam(teamId: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class UnarchiveTeam(teamId: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class DeleteTeam(teamId: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * SaveAsTeam starts from a source team id, while PromoteTeam acts on the team it names; both
     * accept an optional new name.
     */
    case class SaveAsTeam(sourceTeamId: String, name: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    case class PromoteTeam(teamId: String, name: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    case class GetTeam(teamId: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * `includeArchived` is a required Boolean with no default, unlike the optional filters beside
     * it.
     */
    case class ListAgents(teamId: Option[String], tenantId: Option[String], appId: Option[String], includeArchived: Boolean) extends Command
    case class CreateAgent(
      name: String,
      projectId: String,
      model: Option[String],
      teamRole: Option[String],
      teamId: Option[String],
      taskBrief: Option[String],
      tenantId: Option[String],
      appId: Option[String]
    ) extends Command
    /**
     * Every field but `agentId` and the scoping pair is optional, so one update may change any
     * subset of them.
     */
    case class UpdateAgent(
      agentId: String,
      name: Option[String],
      model: Option[String],
      teamRole: Option[String],
      teamId: Option[String],
      taskBrief: Option[String],
      systemPrompt: Option[String],
      maxTurns: Option[Int],
      tenantId: Option[String],
      appId: Option[String]
    ) extends Command
    case class ArchiveAgent(agentId: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class UnarchiveAgent(agentId: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class DeleteAgent(agentId: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * Cloning requires the target `teamId` and keeps the new name optional.
     */
    case class CloneAgent(sourceAgentId: String, teamId: String, name: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    case class GetAgent(agentId: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class StopAgentRun(agentId: String, tenantId: Option[String], appId: Option[String]) extends Command
    // ── Goals ─────────────────────────────────────────────────────────────
    case class ListGoals(projectId: Option[String], status: Option[String], tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * Confirmation may carry an optional JSON patch, while PatchGoal requires one.
     */
    case class ConfirmGoal(goalId: String, tenantId: Option[String], appId: Option[String], patchJson: Option[String]) extends Command
    case class PatchGoal(goalId: String, patchJson: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class SteerGoal(goalId: String, note: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class GoalStatus(goalId: String, tenantId: Option[String], appId: Option[String]) extends Command
    /**
     * EscalateResume and EscalateFail are the two answers to an escalated goal, each naming only
     * the goal.
     */
    case class EscalateResume(goalId: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class EscalateFail(goalId: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class PauseGoal(goalId: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class ResumeGoal(goalId: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class CancelGoal(goalId: String, tenantId: Option[String], appId: Option[String]) extends Command
    case class DeleteGoal(goalId: String, tenantId: Option[String], appId: Option[String]) extends Command
    // ── Reviews and revert ────────────────────────────────────────────────
    case class ListReviewChanges(workspaceId: Option[String], sessionId: Option[String], tenantId: Option[String], checkpointId: Option[String]) extends Command
    /**
     * Review commands scope by workspace, session and tenant but carry no app id, unlike most
     * commands above.
     */
    case class GetReviewChange(changeId: String, workspaceId: Option[String], sessionId: Option[String], tenantId: Option[String]) extends Command
    case class ListReviewDiff(workspaceId: Option[String], sessionId: Option[String], tenantId: Option[String]) extends Command
    case class GetFileReviewDiff(path: String, workspaceId: Option[String], sessionId: Option[String], tenantId: Option[String]) extends Command
    /**
     * `changeIds` is a Vector and `revision` a Long, the same pair PreviewRevert takes.
     */
    case class KeepChanges(changeIds: Vector[String], revision: Long, workspaceId: Option[String], sessionId: Option[String], tenantId: Option[String]) extends Command
    /**
     * `target` is a free string, and a checkpoint id and change ids may both be given; the type
     * does not make them exclusive.
     */
    case class PreviewRevert(
      target: String,
      revision: Long,
      checkpointId: Option[String],
      changeIds: Vector[String],
      workspaceId: Option[String],
      sessionId: Option[String],
      tenantId: Option[String]
    ) extends Command
    /**
     * Applies a preview by `previewId`; `force` is required and has no default.
     */
    case class ApplyRevert(previewId: String, force: Boolean, workspaceId: Option[String], sessionId: Option[String], tenantId: Option[String]) extends Command
    /**
     * Redo is addressed by a `restoreId`, a different id from the preview id that ApplyRevert
     * takes.
     */
    case class RedoRevert(restoreId: String, workspaceId: Option[String], sessionId: Option[String], tenantId: Option[String]) extends Command
    // ── Host and workspace files ──────────────────────────────────────────
    case class ListHostDir(requestId: String, path: Option[String]) extends Command
    /**
     * Takes a parent path and a new name as separate strings rather than one joined path.
     */
    case class CreateHostDir(requestId: String, parent: String, name: String) extends Command
    /**
     * Workspace file commands put a client `requestId` first and address files by workspace id
     * plus a relative path.
     */
    case class ListWorkspaceDir(requestId: String, workspaceId: String, relativePath: Option[String], tenantId: Option[String]) extends Command
    case class GetWorkspaceFile(requestId: String, workspaceId: String, relativePath: String, tenantId: Option[String]) extends Command
    /**
     * `mtime` and `bytes` are optional values beside the content; this type does not compare them
     * with anything.
     */
    case class SaveWorkspaceFile(
      requestId: String,
      workspaceId: String,
      relativePath: String,
      content: String,
      mtime: Option[Long],
      bytes: Option[Long],
      tenantId: Option[String]
    ) extends Command
    /**
     * Needs only the request and workspace ids, plus an optional tenant.
     */
    case class GitWorkspaceStatus(requestId: String, workspaceId: String, tenantId: Option[String]) extends Command

    /** One answer of a question batch: the question id, the options chosen and any free text. */
    case class QuestionBatchAnswer(id: String, selected: List[String], custom: Option[String])

    /**
     * An alias, not a new type: `Command.TeamMemberInput` and
     * `AgentAttachProtocol.TeamMemberInput` are the same class and interchange freely.
     */
    type TeamMemberInput = AgentAttachProtocol.TeamMemberInput

  /** Events the host pushes to the clients of a session. */
  sealed trait Event

  /**
   * Events are built by the host; GoalUpdated's defaults let a constructor leave out the result,
   * escalation, step, run and progress fields.
   */
  object Event:
    /**
     * A goal's snapshot after a change, for the clients of `sessionId` (the goal's origin session).
     * `phase` is the client's view of the status (`awaiting_confirm`, `started`, `paused`,
     * `escalated`, `finished`); the JSON fields are text, as `JsonEvents.goalUpdated` writes them.
     */
    final case class GoalUpdated(
      sessionId: String,
      goalId: String,
      phase: String,
      status: String,
      name: String,
      statement: String,
      acceptance: Option[String],
      workflowJson: Option[String],
      membersJson: Option[String],
      budgetJson: Option[String],
      loopAgentId: Option[String],
      resultSummary: Option[String] = None,
      escalateActions: List[String] = Nil,
      reason: Option[String] = None,
      currentStepIds: List[String] = Nil,
      activeRunIds: List[String] = Nil,
      progressJson: Option[String] = None,
      escalateKind: Option[String] = None
    ) extends Event
