package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.admin.AdminSecurity
import ai.fenvatra.agent.channel.{AgentAttachProtocol, ClientCommand}
import io.circe.Json
import org.apache.pekko.actor.typed.Scheduler
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

/**
 * Dispatch loop for client commands received by the bridge.
 */
final class CommandLoop {

  /**
   * Route a command to the protocol "Session" it belongs to. Every Session-scoped
   * command carries a `sessionId`; host-level commands are rejected with an
   * IllegalArgumentException.
   */
  private def commandSessionId(command: ClientCommand): String = {
    import AgentAttachProtocol.Command._
    // Any command type not listed below falls through to a MatchError rather than an
    // IllegalArgumentException, so each new command type needs its own case here.
    command match {
      case AttachSession(sid, _, _, _) => sid
      case FetchSessionHistory(sid, _, _) => sid
      case DetachSession(sid, _) => sid
      case SubmitUserMessage(sid, _, _, _, _, _, _, _, _, _, _, _, _, _) => sid
      case DshSteer(sid, _, _)           => sid
      case DshQueue(sid, _, _, _)        => sid
      // Mention commands are listed among Session-scoped ones but have no session to route to.
      // They are rejected here like the other host-level commands.
      case _: MentionSuggest | _: MentionResolve =>
        throw new IllegalArgumentException("Mention commands are host-level and must not be Session-routed")
      case TriggerAgent(sid, _, _) => sid
      case CancelRun(sid, _, _) => sid
      case FailRun(sid, _, _) => sid
      case RerunRun(sid, _) => sid
      case CancelSession(sid, _) => sid
      case KillProc(sid, _, _) => sid
      case AnswerQuestion(sid, _, _, _, _) => sid
      case AnswerQuestionBatch(sid, _, _, _) => sid
      case DecideApproval(sid, _, _, _, _) => sid
      case PauseRun(sid, _) => sid
      case ResumeRun(sid, _) => sid
      case PauseAgent(sid, _) => sid
      case ResumeAgent(sid, _) => sid
      case SetMode(sid, _) => sid
      case SetEngineKind(sid, _) => sid
      // DshCall carries four fields like DshQueue, but none of them is taken as a session id. It
      // must be handled at host level.
      case DshCall(_, _, _, _)           =>
        throw new IllegalArgumentException("DshCall is host-level and must not be Session-routed")
      case SetModelSettings(sid, _, _, _, _) => sid
      case Ack(sid, _, _) => sid
      case Heartbeat(sid, _, _) => sid
      case FetchAgentTimeline(sid, _) => sid
      case BindSessionWorkspace(sid, _) => sid
      case RegisterWorkspace(_)          =>
        throw new IllegalArgumentException("RegisterWorkspace is host-level and must not be Session-routed")
      case UnregisterWorkspace(_)        =>
        throw new IllegalArgumentException("UnregisterWorkspace is host-level and must not be Session-routed")
      case NewSession(_, _, _) =>
        throw new IllegalArgumentException("NewSession is host-level and must not be Session-routed")
      case SetSessionTitle(_, _, _, _) =>
        throw new IllegalArgumentException("SetSessionTitle is host-level and must not be Session-routed")
      case SetSessionSummary(_, _, _, _) =>
        throw new IllegalArgumentException("SetSessionSummary is host-level and must not be Session-routed")
      case UpdateSessionStatus(_, _, _, _) =>
        throw new IllegalArgumentException("UpdateSessionStatus is host-level and must not be Session-routed")
      case GetOpenProjectSet(_) =>
        throw new IllegalArgumentException("GetOpenProjectSet is host-level and must not be Session-routed")
      case SetOpenProjectSet(_, _, _) =>
        throw new IllegalArgumentException("SetOpenProjectSet is host-level and must not be Session-routed")
      case GetWorkspaceMeta(_, _) =>
        throw new IllegalArgumentException("GetWorkspaceMeta is host-level and must not be Session-routed")
      case CreateProject(_, _, _, _, _) =>
        throw new IllegalArgumentException("CreateProject is host-level and must not be Session-routed")
      case EnsureProject(_, _, _, _, _) =>
        throw new IllegalArgumentException("EnsureProject is host-level and must not be Session-routed")
      case Hello(_, _, _, _, _, _) =>
        throw new IllegalArgumentException("Hello is host-level and must not be Session-routed")
      case Goodbye(_, _) =>
        throw new IllegalArgumentException("Goodbye is host-level and must not be Session-routed")
      case ClientHeartbeat(_, _) =>
        throw new IllegalArgumentException("ClientHeartbeat is host-level and must not be Session-routed")
      case GetDaemonStatus() =>
        throw new IllegalArgumentException("GetDaemonStatus is host-level and must not be Session-routed")
      case Shutdown(_) =>
        throw new IllegalArgumentException("Shutdown is host-level and must not be Session-routed")
      case CreateSession(_, _, _, _, _, _, _, _) =>
        throw new IllegalArgumentException("CreateSession is host-level and must not be Session-routed")
      case UpdateProjectStatus(_, _, _, _) =>
        throw new IllegalArgumentException("UpdateProjectStatus is host-level and must not be Session-routed")
      case SetProjectDisplayName(_, _, _, _) =>
        throw new IllegalArgumentException("SetProjectDisplayName is host-level and must not be Session-routed")
      case _: ListRules | _: AddRule | _: RemoveRule | _: SetRuleEnabled =>
        throw new IllegalArgumentException("Rule Meta commands are host-level and must not be Session-routed")
      case _: GetSettings | _: PatchSettings =>
        throw new IllegalArgumentException("Settings commands are host-level and must not be Session-routed")
      case _: ListProviders | _: UpsertProvider | _: DeleteProvider | _: SetProviderEnabled | _: TestProvider | _: PatchProviderModels | _: SearchProviderModels
        =>
        throw new IllegalArgumentException("Provider commands are host-level and must not be Session-routed")
      case _: ListSkills | _: CreateSkill | _: DeleteSkill | _: SetSkillEnabled | _: SearchSkillMarket | _: InstallSkillFromMarket | _: UninstallSkillFromMarket
        =>
        throw new IllegalArgumentException("Skill commands are host-level and must not be Session-routed")
      case _: ListExtensions | _: ExtensionStatus | _: InstallExtension | _: UninstallExtension =>
        throw new IllegalArgumentException("Extension commands are host-level and must not be Session-routed")
      case _: ListEngines | _: EnableEngine | _: DisableEngine | _: StartEngine
           | _: StopEngine | _: SetDefaultEngine | _: InstallEngine
           | _: UninstallEngine | _: CancelEngineInstall =>
        throw new IllegalArgumentException("Engine admin commands are host-level and must not be Session-routed")
      case _: ListScheduledJobs | _: CreateScheduledJob | _: ListLivingTasks | _: ListTeams | _: ListGoals | _: ListAgents | _: CreateTeam | _: UpdateTeam | _: ArchiveTeam | _: UnarchiveTeam | _: DeleteTeam | _: SaveAsTeam | _: PromoteTeam | _: GetTeam | _: CreateAgent | _: UpdateAgent | _: ArchiveAgent | _: UnarchiveAgent | _: DeleteAgent | _: CloneAgent | _: GetAgent | _: StopAgentRun | _: PauseScheduledJob | _: ResumeScheduledJob | _: CancelScheduledJob | _: FireNowScheduledJob | _: UpdateScheduledJobCron | _: ListScheduledJobRuns =>
        throw new IllegalArgumentException("ScheduledJob/LivingTask/Teams Meta commands are host-level and must not be Session-routed")
      // Follow-up, interrupt, cancel-associated and steer commands are Session-scoped. Their first
      // field is the session id.
      case FollowUpRemove(sid, _) => sid
      case FollowUpUpdate(sid, _, _) => sid
      case FollowUpReorder(sid, _, _) => sid
      case FollowUpPause(sid, _) => sid
      // This case reads the field directly instead of extracting it by position. It still returns
      // that command's sessionId like the other Session-scoped cases.
      case m: InterruptWithMessage => m.sessionId
      case CancelAssociated(sid, _) => sid
      case SteerMsg(sid, _, _, _) => sid
      case _: ConfirmGoal | _: PatchGoal | _: SteerGoal | _: GoalStatus | _: EscalateResume | _: EscalateFail | _: PauseGoal | _: ResumeGoal | _: CancelGoal | _: DeleteGoal =>
        throw new IllegalArgumentException("Goal Meta commands are host-level and must not be Session-routed")
      case _: ListReviewChanges | _: GetReviewChange | _: ListReviewDiff | _: GetFileReviewDiff | _: KeepChanges | _: PreviewRevert | _: ApplyRevert | _: RedoRevert =>
        throw new IllegalArgumentException("Review commands are host-level and must not be Session-routed")
      case _: ListWorkspaceDir | _: GetWorkspaceFile | _: SaveWorkspaceFile | _: GitWorkspaceStatus | _: ListHostDir | _: CreateHostDir =>
        // Unlike the other rejections, this message does not call these commands host-level. It
        // only states that they must not be Session-routed.
        throw new IllegalArgumentException("Workspace FS commands must not be Session-routed")
    }
  }

// Polls for the admin URL every 500 ms (at most 10 times) and reports it once it is known.
private def scheduleAdminUrlNotification(): Unit = {
  // If the URL is already known, this returns without scheduling or writing anything, so no
  // admin_ready event comes from this method.
  if (AdminSecurity.adminUrl.nonEmpty) {
    return
  }

  val maxAttempts = 10

  def attempt(n: Int): scala.concurrent.Future[Unit] = {
    // Once all 10 attempts find no URL, this completes with unit and writes nothing, so callers
    // get no signal that the URL never appeared.
    if (n >= maxAttempts) {
      scala.concurrent.Future.unit
    } else {
      // Each attempt waits before checking, so the first check runs 500 ms after the call and the
      // last about 5 s after it (10 × 500 ms).
      bridge.delayed(500.millis).flatMap { _ =>
        AdminSecurity.adminUrl match {
          case Some(url) =>
            // The event is written at most once. The Some branch ends the recursion, and the write
            // runs on bridgeCommands.
            scala.concurrent.Future {
              writer.write(
                StdioProtocol.event(
                  "engine_status",
                  "stage" -> Json.fromString("admin_ready"),
                  "message" -> Json.fromString(url)
                )
              )
            }(bridgeCommands)
          case None =>
            // The next attempt is chained through flatMap on the delayed Future, so waiting never
            // blocks a thread in bridgeCommands.
            attempt(n + 1)
        }
      }(bridgeCommands)
    }
  }

  // The returned Future is not awaited, so this method returns at once and the polling continues
  // in the background.
  attempt(0)
}

  private def anonfunApplyOrElse2(connectionId: String): Unit =
    BridgeReply.clear(connectionId)

  private def anonfunApplyOrElse3Anonfun1(id: String, sessionRouter: SessionRouter): Unit =
    sessionRouter.unpinReply(id)

  private def anonfunApplyOrElse4(connectionId: String): Unit =
    BridgeReply.clear(connectionId)

  private def anonfunApplyOrElse5(connectionId: String): Unit =
    BridgeReply.set(connectionId)

  private def scheduler1: Scheduler = system.scheduler

  private def scheduler2: Scheduler = system.scheduler

  private def scheduler3: Scheduler = system.scheduler

  private def scheduler4: Scheduler = system.scheduler

  private def scheduler5: Scheduler = system.scheduler

  private def givenExecutionContext23: ExecutionContext = bridgeCommands

}
