package ai.fenvatra.agent.bridge

import scala.concurrent.Future

import ai.fenvatra.agent.channel.ClientCommand
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.bridge.ext.{cancelEngineInstallCmd, disableEngineCmd, enableEngineCmd, extensionStatusCmd, installEngineCmd, installExtensionCmd, listEnginesCmd, listExtensionsCmd, setDefaultEngineCmd, startEngineCmd, stopEngineCmd, uninstallEngineCmd, uninstallExtensionCmd}
import ai.fenvatra.agent.bridge.meta.{deleteProviderCmd, getSettingsCmd, listLivingTasksCmd, listProvidersCmd, mentionResolveCmd, mentionSuggestCmd, patchProviderModelsCmd, patchSettingsCmd, runMeta, searchProviderModelsCmd, setProviderEnabledCmd, stopAgentRunCmd, testProviderCmd, upsertProviderCmd}
import ai.fenvatra.agent.bridge.session.{createHostDir, listHostDir}
import ai.fenvatra.agent.bridge.skills.{createSkillCmd, deleteSkillCmd, installSkillFromMarketCmd, listSkillsCmd, searchSkillMarketCmd, setSkillEnabledCmd, uninstallSkillFromMarketCmd}
import ai.fenvatra.agent.engine.EngineIds
import ai.fenvatra.agent.shard.SlotRegistry
import ai.fenvatra.agent.shard.session.MessageExchangeWindows

final class CommandLoop:

  /** Routes one protocol command to its handler. */
  private def dispatchProtocol(command: ClientCommand): Future[Unit] =
    command match
      case Command.RegisterWorkspace(p) => workspaces.registerWorkspace(p)
      // Unregistering and stopping the watcher run together inside one onCommands block.
      case Command.UnregisterWorkspace(w) => onCommands {
        // The watcher is keyed by the bare hash, while unregisterWorkspace gets the full id. For
        // example, "workspace:abc" stops watch "abc". An id without the prefix is passed through
        // unchanged.
        val hash = w.stripPrefix("workspace:")
        workspaces.unregisterWorkspace(w)
        workspaceWatch.stop(hash)
      }
      case Command.BindSessionWorkspace(s, w) => workspaces.bindSessionWorkspaceAsync(s, w)
      case Command.NewSession(w, t, taskId) =>
        workspaces.newSessionAt(
          w.stripPrefix("workspace:"), t, "NewSession", taskId,
          EngineIds.newSession(None, engines.defaultId),
          (newId, stored) => pinKind(newId, stored),
          (newId, stored) => bindAfterKind(newId, stored))
      case Command.SetSessionTitle(s, t, tenantId, appId) =>
        workspaces.setSessionTitleAsync(s, t, tenantId, appId)
      case Command.SetSessionSummary(s, sum, tenantId, appId) =>
        workspaces.setSessionSummaryAsync(s, sum, tenantId, appId)
      case Command.UpdateSessionStatus(s, st, tenantId, appId) =>
        workspaces.updateSessionStatusAsync(s, st, tenantId, appId)
      case Command.GetOpenProjectSet(_) => onCommands {
        // Deprecated: answers with an error result pointing at GetWorkspaceMeta.
        writer.commandResult("GetOpenProjectSet", "deprecated: use GetWorkspaceMeta", "error")
      }
      case Command.SetOpenProjectSet(_, _, _) => onCommands {
        // Deprecated — Add/Close flow through CreateProject / UpdateProjectStatus.
        writer.commandResult("SetOpenProjectSet", "deprecated: use CreateProject / UpdateProjectStatus", "error")
      }
      case Command.GetWorkspaceMeta(tenantId, appId) => workspaces.getWorkspaceMeta(tenantId, appId)
      case Command.CreateProject(pt, rp, dn, tenantId, appId) =>
        workspaces.createProjectCmd(pt, rp, dn, tenantId, appId)
      case Command.EnsureProject(path, displayName, projectType, tenantId, appId) =>
        workspaces.ensureProjectCmd(path, displayName, projectType, tenantId, appId)
      case Command.GetDaemonStatus() => onCommands { emitDaemonStatus() }
      // Connection lifecycle commands finish at once with no reply from this method.
      case Command.Hello(_, _, _, _, _, _) => Future.unit
      case Command.Goodbye(_, _) => Future.unit
      case Command.ClientHeartbeat(_, _) => Future.unit
      case Command.Shutdown(_) => Future.unit
      case Command.CreateSession(pid, title, sm, wsArg, tid, aid, taskId, engineKind) =>
        // The raw workspace argument is split into the id stored in session metadata and the hash
        // to bind. bootHash and the slot-registry check are what decide that split.
        val (metaWsId, bindHash) = splitCreateWorkspace(wsArg, bootHash, hash => SlotRegistry.hostsWorkspace(system, hash))
        workspaces.createSessionCmd(pid, title, sm, metaWsId, tid, aid, "CreateSession", bindHash, taskId,
          EngineIds.newSession(engineKind, engines.defaultId),
          (newId, stored) => pinKind(newId, stored),
          (newId, stored) => dispatchProtocolAnonfun8(newId, stored))
      case Command.UpdateProjectStatus(pid, st, tenantId, appId) =>
        workspaces.updateProjectStatusCmd(pid, st, tenantId, appId)
      case Command.SetProjectDisplayName(pid, dn, tenantId, appId) =>
        workspaces.setProjectDisplayNameCmd(pid, dn, tenantId, appId)
      case c: Command.ListRules => runMeta(c)
      case Command.GetSettings(scope, scopeId, tenantId, appId) =>
        getSettingsCmd(scope, scopeId, tenantId, appId)(using system, writer, dispatchers)
      case Command.PatchSettings(scope, ns, patchJson, scopeId, schemaVersion, tenantId, appId) =>
        // The handler takes scopeId before ns, the reverse of the pattern's order. A swap here
        // would still compile.
        patchSettingsCmd(scope, scopeId, ns, patchJson, schemaVersion, tenantId, appId)(using system, writer, dispatchers)
      case Command.ListProviders(tenantId, appId) => listProvidersCmd(tenantId, appId)(using system, writer, dispatchers)
      case Command.UpsertProvider(name, id, presetKey, baseUrl, kind, metaJson, credential, seedModelsJson, tenantId, appId) =>
        // The pattern binds name first, but the handler takes id, presetKey and then name. Keep
        // this reordering in step with both signatures, because mixing up String arguments still
        // compiles.
        upsertProviderCmd(id, presetKey, name, baseUrl, kind, metaJson, credential, seedModelsJson, tenantId, appId)(using system, writer, dispatchers)
      case Command.DeleteProvider(id, tenantId, appId) => deleteProviderCmd(id, tenantId, appId)(using system, writer, dispatchers)
      case Command.SetProviderEnabled(id, enabled, tenantId, appId) => setProviderEnabledCmd(id, enabled, tenantId, appId)(using system, writer, dispatchers)
      case Command.TestProvider(id, tenantId, appId) => testProviderCmd(id, tenantId, appId)(using system, writer, dispatchers)
      case Command.PatchProviderModels(id, patchJson, tenantId, appId) => patchProviderModelsCmd(id, patchJson, tenantId, appId)(using system, writer, dispatchers)
      case Command.SearchProviderModels(id, query, tenantId, appId) => searchProviderModelsCmd(id, query, tenantId, appId)(using system, writer, dispatchers)
      case Command.ListSkills(tenantId, appId) => listSkillsCmd(workspaces.hostSessions.workspacePath, tenantId, appId)(using system, writer, dispatchers)
      case Command.CreateSkill(name, scope, template, tenantId, appId) => createSkillCmd(name, scope, template, workspaces.hostSessions.workspacePath, tenantId, appId)(using system, writer, dispatchers)
      // Tenant and app ids are ignored for skill deletion and for the market commands below. Only
      // the name or query, the scope and the host workspace path are passed on.
      case Command.DeleteSkill(name, scope, _, _) => deleteSkillCmd(name, scope, workspaces.hostSessions.workspacePath)(using system, writer, dispatchers)
      case Command.SetSkillEnabled(name, scope, enabled, tenantId, appId) => setSkillEnabledCmd(name, scope, enabled, workspaces.hostSessions.workspacePath, tenantId, appId)(using system, writer, dispatchers)
      case Command.SearchSkillMarket(query, _, _) => searchSkillMarketCmd(query, workspaces.hostSessions.workspacePath)(using system, writer, dispatchers)
      case Command.InstallSkillFromMarket(source, scope, _, _) => installSkillFromMarketCmd(source, scope, workspaces.hostSessions.workspacePath)(using system, writer, dispatchers)
      case Command.UninstallSkillFromMarket(name, scope, _, _) => uninstallSkillFromMarketCmd(name, scope, workspaces.hostSessions.workspacePath)(using system, writer, dispatchers)
      // Extension and engine commands ignore the tenant and app fields and take only writer and
      // dispatchers as context.
      case Command.ListExtensions(_, _) => listExtensionsCmd()(using writer, dispatchers)
      case Command.ExtensionStatus(id, _, _) => extensionStatusCmd(id)(using writer, dispatchers)
      case Command.InstallExtension(dir, _, _) => installExtensionCmd(dir)(using writer, dispatchers)
      case Command.UninstallExtension(id, _, _) => uninstallExtensionCmd(id)(using writer, dispatchers)
      case Command.ListEngines(_, _) => listEnginesCmd()(using writer, dispatchers)
      case Command.EnableEngine(id, _, _) => enableEngineCmd(id)(using writer, dispatchers)
      case Command.DisableEngine(id, _, _) => disableEngineCmd(id)(using writer, dispatchers)
      case Command.StartEngine(id, _, _) => startEngineCmd(id)(using writer, dispatchers)
      case Command.StopEngine(id, _, _) => stopEngineCmd(id)(using writer, dispatchers)
      case Command.SetDefaultEngine(id, _, _) => setDefaultEngineCmd(id)(using writer, dispatchers)
      case Command.InstallEngine(id, _, _) => installEngineCmd(id)(using writer, dispatchers)
      case Command.UninstallEngine(id, _, _) => uninstallEngineCmd(id)(using writer, dispatchers)
      case Command.CancelEngineInstall(id, _, _) => cancelEngineInstallCmd(id)(using writer, dispatchers)
      case Command.MentionSuggest(sid, prefix, rid, kinds, limit) =>
        mentionSuggestCmd(mentionScopeAsync(sid), sid, prefix, rid, kinds, limit)
      case Command.MentionResolve(sid, refs, rid) =>
        mentionResolveCmd(mentionScopeAsync(sid), sid, refs, rid)
      case c: Command.AddRule => runMeta(c)
      case c: Command.RemoveRule => runMeta(c)
      case c: Command.SetRuleEnabled => runMeta(c)
      case c: Command.ListScheduledJobs => runMeta(c)
      case c: Command.CreateScheduledJob => runMeta(c)
      case Command.ListLivingTasks(tenantId, appId) => listLivingTasksCmd(tenantId, appId)
      case c: Command.ListTeams => runMeta(c)
      case Command.ListGoals(pid, st, tenantId, appId) => listGoalsCmd(pid, st, tenantId, appId)
      case c: Command.ListAgents => runMeta(c)
      case c: Command.CreateTeam => runMeta(c)
      case c: Command.UpdateTeam => runMeta(c)
      case c: Command.ArchiveTeam => runMeta(c)
      case c: Command.UnarchiveTeam => runMeta(c)
      case c: Command.DeleteTeam => runMeta(c)
      case c: Command.SaveAsTeam => runMeta(c)
      case c: Command.PromoteTeam => runMeta(c)
      case c: Command.GetTeam => runMeta(c)
      case c: Command.CreateAgent => runMeta(c)
      case c: Command.UpdateAgent => runMeta(c)
      case c: Command.ArchiveAgent => runMeta(c)
      case c: Command.UnarchiveAgent => runMeta(c)
      case c: Command.DeleteAgent => runMeta(c)
      case c: Command.CloneAgent => runMeta(c)
      case c: Command.GetAgent => runMeta(c)
      case Command.StopAgentRun(aid, tenantId, appId) => stopAgentRunCmd(aid, tenantId, appId)
      case c: Command.PauseScheduledJob => runMeta(c)
      case c: Command.ResumeScheduledJob => runMeta(c)
      case c: Command.CancelScheduledJob => runMeta(c)
      case c: Command.FireNowScheduledJob => runMeta(c)
      case c: Command.UpdateScheduledJobCron => runMeta(c)
      case c: Command.ListScheduledJobRuns => runMeta(c)
      // patch is passed by name because it comes last in the pattern but is named patchJson in the
      // handler.
      case Command.ConfirmGoal(gid, tenantId, appId, patch) => confirmGoalCmd(gid, tenantId, appId, patchJson = patch)
      case Command.PatchGoal(gid, patch, tenantId, appId) => patchGoalCmd(gid, patch, tenantId, appId)
      case Command.SteerGoal(gid, note, tenantId, appId) => steerGoalCmd(gid, note, tenantId, appId)
      // Follow-up edits, interrupts and steering go straight onto onCommands without hydrating the
      // engine kind first.
      case cmd: Command.FollowUpRemove => onCommands { dispatchProtocolAnonfun9(cmd) }
      case cmd: Command.FollowUpUpdate => onCommands { dispatchProtocolAnonfun10(cmd) }
      case cmd: Command.FollowUpReorder => onCommands { dispatchProtocolAnonfun11(cmd) }
      case cmd: Command.FollowUpPause => onCommands { dispatchProtocolAnonfun12(cmd) }
      case cmd: Command.InterruptWithMessage => onCommands { dispatchProtocolAnonfun13(cmd) }
      case cmd: Command.CancelAssociated =>
        // These commands need the session's engine kind, so it is hydrated first. flatMap is used
        // because the continuation returns a Future, while the DshSteer-style cases below use map.
        hydrateKind(cmd.sessionId).flatMap(dispatchProtocolAnonfun14(cmd, _))
      case cmd: Command.SteerMsg => onCommands { dispatchProtocolAnonfun15(cmd) }
      case cmd: Command.ListReviewChanges => reviews.changes(cmd)
      case cmd: Command.GetReviewChange => reviews.change(cmd)
      case cmd: Command.ListReviewDiff => reviews.listDiff(cmd)
      case cmd: Command.GetFileReviewDiff => reviews.fileDiff(cmd)
      case cmd: Command.KeepChanges => reviews.keep(cmd)
      case cmd: Command.PreviewRevert => reviews.preview(cmd)
      case cmd: Command.ApplyRevert => reviews.applyRevert(cmd)
      case cmd: Command.RedoRevert => reviews.redo(cmd)
      // Host-directory listing and creation each run on their own given execution context rather
      // than the one used by onCommands.
      case cmd: Command.ListHostDir => listHostDir(writer, cmd)(using givenExecutionContext2)
      case cmd: Command.CreateHostDir => createHostDir(writer, cmd)(using givenExecutionContext3)
      case cmd: Command.ListWorkspaceDir => workspaceFiles.list(cmd)
      case cmd: Command.GetWorkspaceFile => workspaceFiles.get(cmd)
      case cmd: Command.SaveWorkspaceFile => workspaceFiles.save(cmd)
      case cmd: Command.GitWorkspaceStatus => workspaceGit.status(cmd)
      case Command.GoalStatus(gid, tenantId, appId) => goalStatusCmd(gid, tenantId, appId)
      case Command.EscalateResume(gid, tenantId, appId) => escalateResumeCmd(gid, tenantId, appId)
      case Command.EscalateFail(gid, tenantId, appId) => escalateFailCmd(gid, tenantId, appId)
      case Command.PauseGoal(gid, tenantId, appId) => pauseGoalCmd(gid, tenantId, appId)
      case Command.ResumeGoal(gid, tenantId, appId) => resumeGoalCmd(gid, tenantId, appId)
      case Command.CancelGoal(gid, tenantId, appId) => cancelGoalCmd(gid, tenantId, appId)
      case Command.DeleteGoal(gid, tenantId, appId) => deleteGoalCmd(gid, tenantId, appId)
      case Command.AttachSession(sid, last, clientId, limitOpt) =>
        // A missing, zero or negative limit falls back to MessageExchangeWindows.DefaultLimit. For
        // example, Some(0) or None gives the default, and Some(50) gives 50.
        val lim = limitOpt.filter(_ > 0).getOrElse(MessageExchangeWindows.DefaultLimit)
        val mgr = sessionsFor(sid)
        // Checked before adopting, so it tells whether this bridge already held the session.
        val alreadyBound = mgr.sessionId == sid
        mgr.adopt(sid)
        trackSession(sid, mgr.projectHashValue)
        // The manager is looked up again after trackSession, which may return a different one than
        // mgr, and that one adopts the session as well, so both end up bound to sid.
        val cur = sessionsFor(sid)
        cur.adopt(sid)
        // Ready events go out only without a router and only for a session not yet bound here.
        val emitReady = router.isEmpty && !alreadyBound
        // The reply connection is read here while dispatching and passed in explicitly, so the
        // deferred body does not depend on what BridgeReply.current returns when it runs.
        val replyConnId = BridgeReply.current
        BridgeReply.runConnectionLocal(
          dispatchProtocolAnonfun16(sid, lim, emitReady, replyConnId, clientId, last))(using bridgeCommands)
      case Command.FetchSessionHistory(sid, beforeTurnId, limitOpt) =>
        // Pull-based paging of older transcript pages.
        val lim = limitOpt.filter(_ > 0).getOrElse(MessageExchangeWindows.DefaultLimit)
        // This repeats the rebinding done for AttachSession, so paging works even when no attach
        // has happened on this bridge.
        val mgr = sessionsFor(sid)
        mgr.adopt(sid)
        trackSession(sid, mgr.projectHashValue)
        sessionsFor(sid).adopt(sid)
        // Failures from loading or mapping the page go through anon11 on bridgeCommands instead of
        // leaving the future failed for whatever cases it handles.
        hydrateKind(sid, true)
          .flatMap(dispatchProtocolAnonfun17(sid, beforeTurnId, lim, _))
          .map(dispatchProtocolAnonfun18(sid, beforeTurnId, _))
          .recover(anon11(sid, beforeTurnId))(using bridgeCommands)
      case Command.DetachSession(sid, _) =>
        // Stop any still-open sub-agent tail of this session before detaching.
        abortSubagentTail(sid)
        onCommands { dispatchProtocolAnonfun19(sid) }
      case Command.SubmitUserMessage(sid, clientMessageId, text, _, useModel, generateTitle, mode, _, _, effort, thinking, mentions, planBuild, images) =>
        // Rebind to the session named on this command before submitting.
        val mgr = sessionsFor(sid)
        mgr.adopt(sid)
        trackSession(sid, mgr.projectHashValue)
        sessionsFor(sid).adopt(sid)
        // The message is submitted only after the engine kind has hydrated. A failed hydration
        // fails the returned future, and nothing is submitted.
        hydrateKind(sid).map(dispatchProtocolAnonfun20(sid, text, clientMessageId, generateTitle, useModel, mode,
          effort, thinking, mentions, planBuild, images, _))
      case cmd: Command.DshSteer => hydrateKind(cmd.sessionId).map(dispatchProtocolAnonfun21(cmd, _))
      case cmd: Command.DshQueue => hydrateKind(cmd.sessionId).map(dispatchProtocolAnonfun22(cmd, _))
      case cmd: Command.DecideApproval => hydrateKind(cmd.sessionId).map(dispatchProtocolAnonfun23(cmd, _))
      case cmd: Command.AnswerQuestionBatch => hydrateKind(cmd.sessionId).map(dispatchProtocolAnonfun24(cmd, _))
      // flatMap is used because cancelling returns its own Future, which must finish before this
      // one completes.
      case cmd: Command.CancelRun => hydrateKind(cmd.sessionId).flatMap(dispatchProtocolAnonfun25(cmd, _))
      case cmd: Command.FailRun => onCommands { dispatchProtocolAnonfun26(cmd) }
      case cmd: Command.RerunRun => onCommands { dispatchProtocolAnonfun27(cmd) }
      case cmd: Command.CancelSession => hydrateKind(cmd.sessionId).flatMap(dispatchProtocolAnonfun28(cmd, _))
      case cmd: Command.KillProc => onCommands { dispatchProtocolAnonfun29(cmd) }
      // These five run and agent control commands share one handler, which receives the command
      // itself to tell them apart.
      case c @ (_: Command.PauseRun | _: Command.ResumeRun | _: Command.TriggerAgent | _: Command.PauseAgent | _: Command.ResumeAgent) =>
        onCommands { dispatchProtocolAnonfun30(c) }
      case cmd: Command.AnswerQuestion => hydrateKind(cmd.sessionId).map(dispatchProtocolAnonfun31(cmd, _))
      case Command.SetMode(sid, mode) => setMode(sid, mode, "SetMode")
      case Command.SetEngineKind(sid, kind) =>
        // The current kind is hydrated first so the change can be judged against it.
        hydrateKind(sid).flatMap(dispatchProtocolAnonfun32(sid, kind, _))
      case Command.DshCall(method, payload, sid, requestId) =>
        dshCallCmd(method, payload, sid, requestId)
      case cmd: Command.SetModelSettings => onCommands { dispatchProtocolAnonfun33(cmd) }
      case Command.Ack(sessionId, clientId, seq) => onCommands { dispatchProtocolAnonfun34(sessionId, clientId, seq) }
      case Command.Heartbeat(sessionId, clientId, atMillis) => onCommands { dispatchProtocolAnonfun35(sessionId, clientId, atMillis) }
      case cmd: Command.FetchAgentTimeline => onCommands { dispatchProtocolAnonfun36(cmd) }
