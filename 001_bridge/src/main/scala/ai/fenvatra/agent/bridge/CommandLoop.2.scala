package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.channel.ClientCommand
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command

/**
 * Map a decoded command to its lane. Specific commands are matched
 * directly; the rest of the host commands listed in [[isFormerHost]] go
 * to [[Lane.HostSerial]], and everything else to [[Lane.Session]].
 */
def lane(command: ClientCommand): Lane = command match
  // ---- host / workspace file IO ------------------------------------
  case _: Command.ListHostDir
     | _: Command.CreateHostDir      => Lane.ParallelIo
  // GitWorkspaceStatus is not in isFormerHost, so only this case keeps it off the Session lane.
  case _: Command.ListWorkspaceDir
     | _: Command.GetWorkspaceFile
     | _: Command.SaveWorkspaceFile
     | _: Command.GitWorkspaceStatus => Lane.ParallelIo

  // A DshCall whose optional fourth field is set runs on HostParallel.
  // Without it the call falls through to isFormerHost and so to
  // HostSerial.
  case Command.DshCall(_, _, _, Some(_)) => Lane.HostParallel

  // ---- mention and review reads ------------------------------------
  case _: Command.MentionSuggest
     | _: Command.MentionResolve
     | _: Command.ListReviewChanges
     | _: Command.GetReviewChange
     | _: Command.ListReviewDiff
     | _: Command.GetFileReviewDiff   => Lane.HostParallel

  // PreviewRevert is also in isFormerHost, so without this case it would still reach HostSerial
  // through the guard below.
  case _: Command.PreviewRevert => Lane.HostSerial

  // ---- remaining host-lane commands --------------------------------
  case c if isFormerHost(c) => Lane.HostSerial

  case _ =>
    // Everything else runs on the session lane.
    Lane.Session

/** Set of commands the host lane is responsible for. */
def isFormerHost(command: ClientCommand): Boolean = command match
  // The file IO, mention and review commands listed here are caught by earlier cases in lane, so
  // that function never reaches this check for them. Moving the isFormerHost guard above those
  // cases would send them all to HostSerial.
  case _: Command.ListHostDir
     | _: Command.CreateHostDir
     | _: Command.ListWorkspaceDir
     | _: Command.GetWorkspaceFile
     | _: Command.SaveWorkspaceFile
     | _: Command.MentionSuggest
     | _: Command.MentionResolve
     | _: Command.ListReviewChanges
     | _: Command.GetReviewChange
     | _: Command.ListReviewDiff
     | _: Command.GetFileReviewDiff
     | _: Command.RegisterWorkspace
     | _: Command.UnregisterWorkspace
     | _: Command.NewSession
     | _: Command.SetSessionTitle
     | _: Command.SetSessionSummary
     | _: Command.UpdateSessionStatus
     | _: Command.GetOpenProjectSet
     | _: Command.SetOpenProjectSet
     | _: Command.GetWorkspaceMeta
     | _: Command.CreateProject
     | _: Command.EnsureProject
     | _: Command.CreateSession
     | _: Command.UpdateProjectStatus
     | _: Command.SetProjectDisplayName
     | _: Command.ListRules
     | _: Command.GetSettings
     | _: Command.PatchSettings
     | _: Command.ListProviders
     | _: Command.UpsertProvider
     | _: Command.DeleteProvider
     | _: Command.SetProviderEnabled
     | _: Command.TestProvider
     | _: Command.PatchProviderModels
     | _: Command.SearchProviderModels
     | _: Command.ListSkills
     | _: Command.CreateSkill
     | _: Command.DeleteSkill
     | _: Command.SetSkillEnabled
     | _: Command.SearchSkillMarket
     | _: Command.InstallSkillFromMarket
     | _: Command.UninstallSkillFromMarket
     | _: Command.ListExtensions
     | _: Command.ExtensionStatus
     | _: Command.InstallExtension
     | _: Command.UninstallExtension
     | _: Command.ListEngines
     | _: Command.EnableEngine
     | _: Command.DisableEngine
     | _: Command.StartEngine
     | _: Command.StopEngine
     | _: Command.SetDefaultEngine
     | _: Command.InstallEngine
     | _: Command.UninstallEngine
     | _: Command.CancelEngineInstall
     | _: Command.ListScheduledJobs
     | _: Command.CreateScheduledJob
     | _: Command.ListLivingTasks
     | _: Command.ListTeams
     | _: Command.ListGoals
     | _: Command.ListAgents
     | _: Command.CreateTeam
     | _: Command.UpdateTeam
     | _: Command.ArchiveTeam
     | _: Command.UnarchiveTeam
     | _: Command.DeleteTeam
     | _: Command.SaveAsTeam
     | _: Command.PromoteTeam
     | _: Command.GetTeam
     | _: Command.CreateAgent
     | _: Command.UpdateAgent
     | _: Command.ArchiveAgent
     | _: Command.UnarchiveAgent
     | _: Command.DeleteAgent
     | _: Command.CloneAgent
     | _: Command.GetAgent
     | _: Command.StopAgentRun
     | _: Command.PauseScheduledJob
     | _: Command.ResumeScheduledJob
     | _: Command.CancelScheduledJob
     | _: Command.FireNowScheduledJob
     | _: Command.UpdateScheduledJobCron
     | _: Command.ListScheduledJobRuns
     | _: Command.ConfirmGoal
     | _: Command.PatchGoal
     | _: Command.SteerGoal
     | _: Command.FollowUpRemove
     | _: Command.FollowUpUpdate
     | _: Command.FollowUpReorder
     | _: Command.FollowUpPause
     | _: Command.InterruptWithMessage
     | _: Command.CancelAssociated
     | _: Command.SteerMsg
     | _: Command.GoalStatus
     | _: Command.EscalateResume
     | _: Command.EscalateFail
     | _: Command.PauseGoal
     | _: Command.ResumeGoal
     | _: Command.CancelGoal
     | _: Command.DeleteGoal
     | _: Command.AddRule
     | _: Command.RemoveRule
     | _: Command.SetRuleEnabled
     | _: Command.KeepChanges
     | _: Command.PreviewRevert
     | _: Command.ApplyRevert
     | _: Command.RedoRevert
     | _: Command.GetDaemonStatus
     | _: Command.Hello
     | _: Command.Goodbye
     | _: Command.ClientHeartbeat
     | _: Command.Shutdown
     | Command.DshCall(_, _, _, _) => true
  // Any command not listed, including GitWorkspaceStatus and DshCall with the fourth field set or
  // not, is decided by the other cases in lane.
  case _ => false

/** True iff the command is owned by the host lane. */
def isHostLane(command: ClientCommand): Boolean =
  // This goes by lane, not by isFormerHost, so ListHostDir is false here (its lane is ParallelIo)
  // although isFormerHost lists it.
  val current = lane(command)
  current == Lane.HostSerial || current == Lane.HostParallel
