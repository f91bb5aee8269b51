/*
 * Turns single JSON text lines into ClientCommand values and provides small builders for JSON
 * event objects. decodeCommand parses a line, reads its "type" string, reads the one field that
 * type treats as its key, and then hands the cursor and the key to a per-command helper. Commands
 * that cannot fail after the key are built by a pair of functions: a reader that collects the
 * optional fields into a tuple, and a constructor that takes that tuple apart. Commands with more
 * required fields use a single decode function that returns Either. Failures come back as Left
 * strings that carry the command type. Most optional strings treat absent, wrongly typed and empty
 * values alike as None. The only outside input read is the system clock, which supplies missing
 * heartbeat times.
 */
package ai.fenvatra.agent.bridge

import io.circe.{HCursor, Json}
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command as ServerCommand
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.AgentAttachProtocol._
import ai.fenvatra.agent.channel.AgentAttachProtocol
import ai.fenvatra.agent.channel.ClientCommand
import io.circe.*
import io.circe.parser.parse

/**
 * Holds no mutable state, so decodeCommand can be called from any thread and for any number of
 * lines. Through the imports, ServerCommand, Command and AgentAttachProtocol.Command all name the
 * same command type. That is why the helpers below mix the three spellings freely.
 */
object StdioProtocol:

  /**
   * Decodes one wire line: a JSON object whose `"type"` is the command's case name. The key field
   * each helper expects is required; an error names the command type, and the key field when that
   * is what is missing.
   */
  def decodeCommand(line: String): Either[String, ClientCommand] =
    // A line that is not valid JSON stops here with the parser's own message, before the type is
    // looked at. That error therefore gets no command-type prefix. Valid JSON that is not an
    // object, such as a bare number or an array, gets past parsing. It then fails at the type
    // lookup below as "missing command type".
    parse(line).left.map(_.message).flatMap { json =>
      val c = json.hcursor
      // Reads the field a branch treats as its key and prefixes any failure with the field name.
      // The helpers further down report their own failures with circe's message only. So
      // {"type":"CancelRun"} fails here as "sessionId: " plus the decoder message. A CancelRun
      // with a sessionId but no runId fails inside decodeCancelRun with no field name in front.
      def key[K: Decoder](name: String): Either[String, K] =
        c.get[K](name).left.map(f => s"$name: ${f.message}")
      // Optional-string reader for the branches that have no key field. Absent, non-string and
      // empty values all become None, so "tenantId":"" means the same as leaving tenantId out.
      def opt(name: String): Option[String] =
        c.get[String](name).toOption.filter(_.nonEmpty)
      // A missing or non-string type gives one fixed message and skips the prefixing at the end.
      // The match is exact and case-sensitive, so "cancelrun" falls through to the unknown-type
      // branch.
      c.get[String]("type").left.map(_ => "missing command type").flatMap { tpe =>
        // Branches ending in map build their command from the key plus optional fields and cannot
        // fail once the key is read. Branches ending in flatMap call a helper that still checks
        // required fields of its own.
        val decoded: Either[String, ClientCommand] = tpe match
          case "AttachSession" => key[String]("sessionId")
            .map(k => toAttachSession(attachSessionFields(c, k)))
          case "FetchSessionHistory" => key[String]("sessionId")
            .flatMap(decodeFetchSessionHistory(c, _))
          case "DetachSession" => key[String]("sessionId")
            .map(k => toDetachSession(detachSessionFields(c, k)))
          case "SubmitUserMessage" => key[String]("sessionId")
            .flatMap(decodeSubmitUserMessage(c, _))
          case "MentionSuggest" => key[String]("sessionId")
            .flatMap(decodeMentionSuggest(c, _))
          case "MentionResolve" => key[String]("sessionId")
            .flatMap(decodeMentionResolve(c, _))
          case "TriggerAgent" => key[String]("sessionId")
            .flatMap(decodeTriggerAgent(c, _))
          case "CancelRun" => key[String]("sessionId")
            .flatMap(decodeCancelRun(c, _))
          case "RerunRun" => key[String]("sessionId")
            .flatMap(decodeRerunRun(c, _))
          case "CancelSession" => key[String]("sessionId")
            .map(k => toCancelSession(cancelSessionFields(c, k)))
          case "KillProc" => key[String]("sessionId")
            .flatMap(decodeKillProc(c, _))
          case "AnswerQuestion" => key[String]("sessionId")
            .flatMap(decodeAnswerQuestion(c, _))
          case "AnswerQuestionBatch" => key[String]("sessionId")
            .flatMap(decodeAnswerQuestionBatch(c, _))
          case "DecideApproval" => key[String]("sessionId")
            .flatMap(decodeDecideApproval(c, _))
          case "PauseRun" => key[String]("sessionId")
            .flatMap(decodePauseRun(c, _))
          case "ResumeRun" => key[String]("sessionId")
            .flatMap(decodeResumeRun(c, _))
          case "PauseAgent" => key[String]("sessionId")
            .flatMap(decodePauseAgent(c, _))
          case "ResumeAgent" => key[String]("sessionId")
            .flatMap(decodeResumeAgent(c, _))
          case "SetMode" => key[String]("sessionId")
            .flatMap(decodeSetMode(c, _))
          case "SetEngineKind" => key[String]("sessionId")
            .flatMap(decodeSetEngineKind(c, _))
          // DshCall is keyed on method rather than sessionId, so a DshCall without a session is
          // accepted. Its sessionId, if sent, is read as an optional field in dshCallFields.
          case "DshCall" => key[String]("method")
            .map(k => toDshCall(dshCallFields(c, k)))
          case "DshSteer" => key[String]("sessionId")
            .flatMap(decodeDshSteer(c, _))
          case "DshQueue" => key[String]("sessionId")
            .flatMap(decodeDshQueue(c, _))
          case "SetModelSettings" => key[String]("sessionId")
            .flatMap(decodeSetModelSettings(c, _))
          // Ack runs both a field reader and a fallible step. ackFields fills in the clientId
          // default, then decodeAck still requires lastEventSeq.
          case "Ack" => key[String]("sessionId")
            .flatMap(k => decodeAck(c, ackFields(c, k)))
          case "Heartbeat" => key[String]("sessionId")
            .map(k => toHeartbeat(heartbeatFields(c, k)))
          case "FetchAgentTimeline" => key[String]("sessionId")
            .flatMap(decodeFetchAgentTimeline(c, _))
          // Builds the command directly from the key. No further fields are read for
          // RegisterWorkspace or UnregisterWorkspace.
          case "RegisterWorkspace" => key[String]("path")
            .map(ServerCommand.RegisterWorkspace(_))
          case "UnregisterWorkspace" => key[String]("workspaceId")
            .map(ServerCommand.UnregisterWorkspace(_))
          case "BindSessionWorkspace" => key[String]("sessionId")
            .flatMap(decodeBindSessionWorkspace(c, _))
          case "NewSession" => key[String]("workspaceId")
            .map(k => toNewSession(newSessionFields(c, k)))
          case "SetSessionTitle" => key[String]("sessionId")
            .flatMap(decodeSetSessionTitle(c, _))
          case "SetSessionSummary" => key[String]("sessionId")
            .flatMap(decodeSetSessionSummary(c, _))
          case "UpdateSessionStatus" => key[String]("sessionId")
            .flatMap(decodeUpdateSessionStatus(c, _))
          // The key here is a list: openPaths must be a JSON array of strings. A single string or
          // a mixed array fails with the "openPaths: " prefix. An empty array is accepted.
          case "SetOpenProjectSet" => key[List[String]]("openPaths")
            .map(k => toSetOpenProjectSet(setOpenProjectSetFields(c, k)))
          case "CreateProject" => key[String]("projectType")
            .map(k => toCreateProject(createProjectFields(c, k)))
          case "EnsureProject" => key[String]("path")
            .map(k => toEnsureProject(ensureProjectFields(c, k)))
          // protocolVersion is decoded as an Int and handed to decodeHello. No version is compared
          // or rejected anywhere in this file.
          case "Hello" => key[Int]("protocolVersion")
            .flatMap(decodeHello(c, _))
          case "Goodbye" => key[String]("clientId")
            .map(k => toGoodbye(goodbyeFields(c, k)))
          case "ClientHeartbeat" => key[String]("clientId")
            .map(k => toClientHeartbeat(clientHeartbeatFields(c, k)))
          case "CreateSession" => key[String]("projectId")
            .map(k => toCreateSession(createSessionFields(c, k)))
          case "UpdateProjectStatus" => key[String]("projectId")
            .flatMap(decodeUpdateProjectStatus(c, _))
          case "SetProjectDisplayName" => key[String]("projectId")
            .flatMap(decodeSetProjectDisplayName(c, _))
          case "GetSettings" => key[String]("scope")
            .map(k => toGetSettings(getSettingsFields(c, k)))
          case "PatchSettings" => key[String]("scope")
            .flatMap(decodePatchSettings(c, _))
          case "UpsertProvider" => key[String]("name")
            .map(k => toUpsertProvider(upsertProviderFields(c, k)))
          case "DeleteProvider" => key[String]("id")
            .map(k => toDeleteProvider(deleteProviderFields(c, k)))
          case "SetProviderEnabled" => key[String]("id")
            .flatMap(decodeSetProviderEnabled(c, _))
          case "TestProvider" => key[String]("id")
            .map(k => toTestProvider(testProviderFields(c, k)))
          case "PatchProviderModels" => key[String]("id")
            .flatMap(decodePatchProviderModels(c, _))
          case "SearchProviderModels" => key[String]("id")
            .flatMap(decodeSearchProviderModels(c, _))
          case "CreateSkill" => key[String]("name")
            .flatMap(decodeCreateSkill(c, _))
          case "DeleteSkill" => key[String]("name")
            .flatMap(decodeDeleteSkill(c, _))
          case "SetSkillEnabled" => key[String]("name")
            .flatMap(decodeSetSkillEnabled(c, _))
          case "SearchSkillMarket" => key[String]("query")
            .map(k => toSearchSkillMarket(searchSkillMarketFields(c, k)))
          case "InstallSkillFromMarket" => key[String]("source")
            .flatMap(decodeInstallSkillFromMarket(c, _))
          case "UninstallSkillFromMarket" => key[String]("name")
            .flatMap(decodeUninstallSkillFromMarket(c, _))
          case "ExtensionStatus" => key[String]("id")
            .map(k => toExtensionStatus(extensionStatusFields(c, k)))
          case "InstallExtension" => key[String]("dir")
            .map(k => toInstallExtension(installExtensionFields(c, k)))
          case "UninstallExtension" => key[String]("id")
            .map(k => toUninstallExtension(uninstallExtensionFields(c, k)))
          case "AddRule" => key[String]("scope")
            .flatMap(decodeAddRule(c, _))
          case "RemoveRule" => key[String]("id")
            .map(k => toRemoveRule(removeRuleFields(c, k)))
          case "SetRuleEnabled" => key[String]("id")
            .flatMap(decodeSetRuleEnabled(c, _))
          case "CreateScheduledJob" => key[String]("kind")
            .flatMap(decodeCreateScheduledJob(c, _))
          case "CreateTeam" => key[String]("name")
            .flatMap(decodeCreateTeam(c, _))
          case "UpdateTeam" => key[String]("teamId")
            .map(k => toUpdateTeam(updateTeamFields(c, k)))
          case "ArchiveTeam" => key[String]("teamId")
            .map(k => toArchiveTeam(archiveTeamFields(c, k)))
          case "UnarchiveTeam" => key[String]("teamId")
            .map(k => toUnarchiveTeam(unarchiveTeamFields(c, k)))
          case "DeleteTeam" => key[String]("teamId")
            .map(k => toDeleteTeam(deleteTeamFields(c, k)))
          case "SaveAsTeam" => key[String]("sourceTeamId")
            .map(k => toSaveAsTeam(saveAsTeamFields(c, k)))
          case "PromoteTeam" => key[String]("teamId")
            .map(k => toPromoteTeam(promoteTeamFields(c, k)))
          case "GetTeam" => key[String]("teamId")
            .map(k => toGetTeam(getTeamFields(c, k)))
          case "CreateAgent" => key[String]("name")
            .flatMap(decodeCreateAgent(c, _))
          case "UpdateAgent" => key[String]("agentId")
            .map(k => toUpdateAgent(updateAgentFields(c, k)))
          case "ArchiveAgent" => key[String]("agentId")
            .map(k => toArchiveAgent(archiveAgentFields(c, k)))
          case "UnarchiveAgent" => key[String]("agentId")
            .map(k => toUnarchiveAgent(unarchiveAgentFields(c, k)))
          case "DeleteAgent" => key[String]("agentId")
            .map(k => toDeleteAgent(deleteAgentFields(c, k)))
          case "CloneAgent" => key[String]("sourceAgentId")
            .flatMap(decodeCloneAgent(c, _))
          case "GetAgent" => key[String]("agentId")
            .map(k => toGetAgent(getAgentFields(c, k)))
          case "StopAgentRun" => key[String]("agentId")
            .map(k => toStopAgentRun(stopAgentRunFields(c, k)))
          case "PauseScheduledJob" => key[String]("id")
            .map(k => toPauseScheduledJob(pauseScheduledJobFields(c, k)))
          case "ResumeScheduledJob" => key[String]("id")
            .map(k => toResumeScheduledJob(resumeScheduledJobFields(c, k)))
          case "CancelScheduledJob" => key[String]("id")
            .map(k => toCancelScheduledJob(cancelScheduledJobFields(c, k)))
          case "FireNowScheduledJob" => key[String]("id")
            .map(k => toFireNowScheduledJob(fireNowScheduledJobFields(c, k)))
          case "UpdateScheduledJobCron" => key[String]("id")
            .flatMap(decodeUpdateScheduledJobCron(c, _))
          case "ListScheduledJobRuns" => key[String]("id")
            .map(k => toListScheduledJobRuns(listScheduledJobRunsFields(c, k)))
          case "ConfirmGoal" => key[String]("goalId")
            .map(k => toConfirmGoal(confirmGoalFields(c, k)))
          case "PatchGoal" => key[String]("goalId")
            .flatMap(decodePatchGoal(c, _))
          case "SteerGoal" => key[String]("goalId")
            .flatMap(decodeSteerGoal(c, _))
          case "FollowUpRemove" => key[String]("sessionId")
            .flatMap(decodeFollowUpRemove(c, _))
          case "FollowUpUpdate" => key[String]("sessionId")
            .flatMap(decodeFollowUpUpdate(c, _))
          case "FollowUpReorder" => key[String]("sessionId")
            .flatMap(decodeFollowUpReorder(c, _))
          case "FollowUpPause" => key[String]("sessionId")
            .flatMap(decodeFollowUpPause(c, _))
          case "InterruptWithMessage" => key[String]("sessionId")
            .flatMap(decodeInterruptWithMessage(c, _))
          case "CancelAssociated" => key[String]("sessionId")
            .map(k => toCancelAssociated(cancelAssociatedFields(c, k)))
          case "SteerMsg" => key[String]("sessionId")
            .flatMap(decodeSteerMsg(c, _))
          // The seven goal commands from here to DeleteGoal read exactly the same fields through
          // goalScope. They differ only in the constructor applied to the resulting tuple.
          case "GoalStatus" => key[String]("goalId")
            .map(k => toGoalStatus(goalScope(c, k)))
          case "EscalateResume" => key[String]("goalId")
            .map(k => toEscalateResume(goalScope(c, k)))
          case "EscalateFail" => key[String]("goalId")
            .map(k => toEscalateFail(goalScope(c, k)))
          case "PauseGoal" => key[String]("goalId")
            .map(k => toPauseGoal(goalScope(c, k)))
          case "ResumeGoal" => key[String]("goalId")
            .map(k => toResumeGoal(goalScope(c, k)))
          case "CancelGoal" => key[String]("goalId")
            .map(k => toCancelGoal(goalScope(c, k)))
          case "DeleteGoal" => key[String]("goalId")
            .map(k => toDeleteGoal(goalScope(c, k)))
          case "GetReviewChange" => key[String]("changeId")
            .map(decodeGetReviewChange(c, _))
          case "GetFileReviewDiff" => key[String]("path")
            .map(decodeGetFileReviewDiff(c, _))
          // The key is a Vector, so changeIds must be an array of strings. An empty array passes
          // and reaches decodeKeepChanges, which still requires a revision.
          case "KeepChanges" => key[Vector[String]]("changeIds")
            .flatMap(decodeKeepChanges(c, _))
          case "PreviewRevert" => key[String]("target")
            .flatMap(decodePreviewRevert(c, _))
          case "ApplyRevert" => key[String]("previewId")
            .map(decodeApplyRevert(c, _))
          case "RedoRevert" => key[String]("restoreId")
            .map(decodeRedoRevert(c, _))
          case "ListHostDir" => key[String]("requestId")
            .map(decodeListHostDir(c, _))
          case "CreateHostDir" => key[String]("requestId")
            .flatMap(decodeCreateHostDir(c, _))
          case "ListWorkspaceDir" => key[String]("requestId")
            .flatMap(decodeListWorkspaceDir(c, _))
          case "GetWorkspaceFile" => key[String]("requestId")
            .flatMap(decodeGetWorkspaceFile(c, _))
          case "SaveWorkspaceFile" => key[String]("requestId")
            .flatMap(decodeSaveWorkspaceFile(c, _))
          case "GitWorkspaceStatus" => key[String]("requestId")
            .flatMap(decodeGitWorkspaceStatus(c, _))
          // The branches from here to ListReviewDiff have no key and no required field, so each
          // one returns Right for any object with a matching type. Every filter is an optional,
          // non-empty string read by opt.
          case "GetOpenProjectSet" =>
            Right(ServerCommand.GetOpenProjectSet(
              opt("tenantId")
            ))
          case "GetWorkspaceMeta" =>
            Right(ServerCommand.GetWorkspaceMeta(
              opt("tenantId"),
              opt("appId")
            ))
          // Takes no fields at all. Any extra fields in the line are ignored.
          case "GetDaemonStatus" => Right(ServerCommand.GetDaemonStatus())
          // force falls back to false when it is absent or not a boolean. A malformed value
          // therefore means a normal shutdown rather than an error.
          case "Shutdown" =>
            Right(ServerCommand.Shutdown(
              c.get[Boolean]("force").getOrElse(false)
            ))
          case "ListRules" =>
            Right(ServerCommand.ListRules(
              opt("scope"),
              opt("projectId"),
              opt("tenantId"),
              opt("appId")
            ))
          case "ListProviders" =>
            Right(ServerCommand.ListProviders(
              opt("tenantId"),
              opt("appId")
            ))
          case "ListSkills" =>
            Right(ServerCommand.ListSkills(
              opt("tenantId"),
              opt("appId")
            ))
          case "ListExtensions" =>
            Right(ServerCommand.ListExtensions(
              opt("tenantId"),
              opt("appId")
            ))
          case "ListEngines" =>
            Right(ServerCommand.ListEngines(
              opt("tenantId"),
              opt("appId")
            ))
          // Engine command constructors taking the already decoded id and scope fields. Each
          // takes the same three fields and differs only in the case class it builds, so picking
          // the wrong one yields a different command with no type error.
          case "EnableEngine" => engineCmd(c, Command.EnableEngine(_, _, _))
          case "DisableEngine" => engineCmd(c, Command.DisableEngine(_, _, _))
          case "StartEngine" => engineCmd(c, Command.StartEngine(_, _, _))
          case "StopEngine" => engineCmd(c, Command.StopEngine(_, _, _))
          case "SetDefaultEngine" => engineCmd(c, Command.SetDefaultEngine(_, _, _))
          case "InstallEngine" => engineCmd(c, Command.InstallEngine(_, _, _))
          case "UninstallEngine" => engineCmd(c, Command.UninstallEngine(_, _, _))
          case "CancelEngineInstall" => engineCmd(c, Command.CancelEngineInstall(_, _, _))
          // All six filters are optional. A bare {"type":"ListScheduledJobs"} decodes to a command
          // with every filter set to None.
          case "ListScheduledJobs" =>
            Right(ServerCommand.ListScheduledJobs(
              opt("kind"),
              opt("sessionId"),
              opt("projectId"),
              opt("status"),
              opt("tenantId"),
              opt("appId")
            ))
          case "ListLivingTasks" =>
            Right(ServerCommand.ListLivingTasks(
              opt("tenantId"),
              opt("appId")
            ))
          case "ListGoals" =>
            Right(ServerCommand.ListGoals(
              opt("projectId"),
              opt("status"),
              opt("tenantId"),
              opt("appId")
            ))
          case "ListTeams" =>
            Right(ServerCommand.ListTeams(
              opt("projectId"),
              opt("status"),
              opt("tenantId"),
              opt("appId")
            ))
          // includeArchived defaults to false, so archived agents are requested only when the line
          // sends true.
          case "ListAgents" =>
            Right(ServerCommand.ListAgents(
              opt("teamId"),
              opt("tenantId"),
              opt("appId"),
              c.get[Boolean]("includeArchived").getOrElse(false)
            ))
          case "ListReviewChanges" =>
            Right(ServerCommand.ListReviewChanges(
              opt("workspaceId"),
              opt("sessionId"),
              opt("tenantId"),
              opt("checkpointId")
            ))
          case "ListReviewDiff" =>
            Right(ServerCommand.ListReviewDiff(
              opt("workspaceId"),
              opt("sessionId"),
              opt("tenantId")
            ))
          // Keeps the original type text in the message, so the caller sees exactly what was sent.
          case other => Left(s"unknown command type: $other")
        // Prefixes every other failure with the command type. This gives "CancelRun: sessionId:
        // ..." for a missing key and "CancelRun: ..." for a missing helper field. The unknown-type
        // message already names the type, so it is passed through unchanged.
        decoded.left.map(err => if err.startsWith("unknown command type") then err else s"$tpe: $err")
      }
    }

  /**
   * Fills the AttachSession defaults. lastEventSeq falls back to 0 when it is absent or does not
   * decode as a Long, and clientId falls back to "cli". Unlike most optional strings here, an
   * empty clientId is kept as "". limit keeps only positive values, so "limit":0 or -5 becomes
   * None.
   */
  private def attachSessionFields(cursor: HCursor, sessionId: String): (String, Long, String, Option[Int]) =
    val lastEventSeq = cursor.get[Long]("lastEventSeq").getOrElse(0L)
    val clientId = cursor.get[String]("clientId").getOrElse("cli")
    val limit = cursor.get[Int]("limit").toOption.filter(_ > 0)
    (sessionId, lastEventSeq, clientId, limit)

  /**
   * Takes the tuple apart by position, so its order must match attachSessionFields. A swap between
   * the Long and the Option[Int] would not compile, but the two String slots could be exchanged
   * without any error.
   */
  private def toAttachSession(x: (String, Long, String, Option[Int])): ServerCommand.AttachSession =
    x match
      case (sessionId, lastEventSeq, clientId, limit) =>
        ServerCommand.AttachSession(
          sessionId = sessionId,
          lastEventSeq = lastEventSeq,
          clientId = clientId,
          limit = limit
        )

  /**
   * beforeTurnId has no default, and an empty string passes as a valid value. limit follows the
   * same positive-only rule as AttachSession.
   */
  private def decodeFetchSessionHistory(cursor: HCursor, sessionId: String): Either[String, ServerCommand.FetchSessionHistory] =
    for
      beforeTurnId <- cursor.get[String]("beforeTurnId").left.map(_.message)
      limit = cursor.get[Int]("limit").toOption.filter(_ > 0)
    yield ServerCommand.FetchSessionHistory(
      sessionId = sessionId,
      beforeTurnId = beforeTurnId,
      limit = limit
    )

  /**
   * Uses the same "cli" fallback as attach, so a client that omits clientId on both calls detaches
   * the same id it attached with.
   */
  private def detachSessionFields(cursor: HCursor, sessionId: String): (String, String) =
    val clientId = cursor.get[String]("clientId").getOrElse("cli")
    (sessionId, clientId)

  private def toDetachSession(x: (String, String)): ServerCommand.DetachSession =
    x match
      case (sessionId, clientId) => ServerCommand.DetachSession(sessionId, clientId)

  /**
   * clientMessageId is checked before text, so a line missing both reports only the
   * clientMessageId failure. agentId and useModel keep an empty string as Some(""), whereas mode
   * and effort drop it. thinking stays None unless a boolean is sent.
   */
  private def decodeSubmitUserMessage(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SubmitUserMessage] =
    for
      clientMessageId <- cursor.get[String]("clientMessageId").left.map(_.message)
      text <- cursor.get[String]("text").left.map(_.message)
      agentId = cursor.get[String]("agentId").toOption
      useModel = cursor.get[String]("useModel").toOption
      generateTitle = cursor.get[Boolean]("generateTitle").getOrElse(false)
      mode = cursor.get[String]("mode").toOption.filter(_.nonEmpty)
      effort = cursor.get[String]("effort").toOption.filter(_.nonEmpty)
      thinking = cursor.get[Boolean]("thinking").toOption
      // mentions, planBuild and images never fail the command. Missing or malformed parts decode
      // to an empty list or to None, so a bad image entry is dropped rather than rejected.
      mentions = decodeMentionChips(cursor.downField("mentions"))
      planBuild = decodePlanBuild(cursor.downField("planBuild"))
      images = decodeImages(cursor.downField("images"))
    yield ServerCommand.SubmitUserMessage(
      sessionId = sessionId,
      clientMessageId = clientMessageId,
      text = text,
      agentId = agentId,
      useModel = useModel,
      generateTitle = generateTitle,
      mode = mode,
      effort = effort,
      thinking = thinking,
      mentions = mentions,
      planBuild = planBuild,
      images = images
    )

  /**
   * prefix is read before requestId, and prefix may be an empty string. A kinds value that is not
   * an array of strings becomes None rather than an error. limit keeps only positive values.
   */
  private def decodeMentionSuggest(cursor: HCursor, sessionId: String): Either[String, ServerCommand.MentionSuggest] =
    for
      prefix <- cursor.get[String]("prefix").left.map(_.message)
      requestId <- cursor.get[String]("requestId").left.map(_.message)
      kinds = cursor.get[List[String]]("kinds").toOption
      limit = cursor.get[Int]("limit").toOption.filter(_ > 0)
    yield ServerCommand.MentionSuggest(
      sessionId = sessionId,
      prefix = prefix,
      requestId = requestId,
      kinds = kinds,
      limit = limit
    )

  /**
   * refs must be an array of strings, and an empty array is accepted. requestId is checked only
   * after refs has decoded.
   */
  private def decodeMentionResolve(cursor: HCursor, sessionId: String): Either[String, ServerCommand.MentionResolve] =
    for
      refs <- cursor.get[List[String]]("refs").left.map(_.message)
      requestId <- cursor.get[String]("requestId").left.map(_.message)
    yield ServerCommand.MentionResolve(sessionId, refs, requestId)

  /**
   * agentId is checked before triggerKey. Both must be strings, and either may be empty.
   */
  private def decodeTriggerAgent(cursor: HCursor, sessionId: String): Either[String, ServerCommand.TriggerAgent] =
    for
      agentId <- cursor.get[String]("agentId").left.map(_.message)
      triggerKey <- cursor.get[String]("triggerKey").left.map(_.message)
    yield ServerCommand.TriggerAgent(sessionId, agentId, triggerKey)

  /**
   * reason falls back to "cancelled by client" only when it is absent or not a string. An explicit
   * empty reason stays "".
   */
  private def decodeCancelRun(cursor: HCursor, sessionId: String): Either[String, ServerCommand.CancelRun] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
      reason = cursor.get[String]("reason").getOrElse("cancelled by client")
    yield ServerCommand.CancelRun(
      sessionId = sessionId,
      runId = runId,
      reason = reason
    )

  private def decodeRerunRun(cursor: HCursor, sessionId: String): Either[String, ServerCommand.RerunRun] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
    yield ServerCommand.RerunRun(sessionId, runId)

  /**
   * Uses the same fallback text as CancelRun. As there, an explicit empty reason is kept.
   */
  private def cancelSessionFields(cursor: HCursor, sessionId: String): (String, String) =
    val reason = cursor.get[String]("reason").getOrElse("cancelled by client")
    (sessionId, reason)

  private def toCancelSession(x: (String, String)): ServerCommand.CancelSession =
    x match
      case (sessionId, reason) =>
        ServerCommand.CancelSession(
          sessionId = sessionId,
          reason = reason
        )

  /**
   * A missing reason becomes "user_stopped", a different default from the two cancel commands
   * above.
   */
  private def decodeKillProc(cursor: HCursor, sessionId: String): Either[String, ServerCommand.KillProc] =
    for
      procId <- cursor.get[String]("procId").left.map(_.message)
      reason = cursor.get[String]("reason").getOrElse("user_stopped")
    yield ServerCommand.KillProc(
      sessionId = sessionId,
      procId = procId,
      reason = reason
    )

  /**
   * runId and questionId are the only fields that can fail the command. The answer itself is
   * optional and may end up with both parts None, which yields an answer carrying no selection and
   * no text.
   */
  private def decodeAnswerQuestion(cursor: HCursor, sessionId: String): Either[String, ServerCommand.AnswerQuestion] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
      questionId <- cursor.get[String]("questionId").left.map(_.message)
    yield
      // All three answer fields are trimmed, and blank ones are dropped. So "selectedOptionId":"
      // " counts as not sent and can let the legacy answer field take over.
      val selected = cursor.get[String]("selectedOptionId").toOption.map(_.trim).filter(_.nonEmpty)
      val custom = cursor.get[String]("customText").toOption.map(_.trim).filter(_.nonEmpty)
      val legacy = cursor.get[String]("answer").toOption.map(_.trim).filter(_.nonEmpty)
      // Without the new fields, fall back to the legacy `answer`, where a "custom:" prefix marks free text.
      val (selectedOptionId, customText) =
        // If either new field survives trimming, both are passed on as read, even when both are
        // set. The legacy answer is then ignored entirely.
        if selected.isDefined || custom.isDefined then (selected, custom)
        else legacy match
          // The prefix is removed after trimming, not before. So "custom: yes" gives customText "
          // yes" with its leading space kept, and "custom:" alone gives customText Some("").
          case Some(a) if a.startsWith("custom:") => (None, Some(a.stripPrefix("custom:")))
          // Any other legacy text is taken as an option id. For example, "answer":"opt-2" gives
          // selectedOptionId Some("opt-2") and no custom text.
          case Some(a) => (Some(a), None)
          case None => (None, None)
      ServerCommand.AnswerQuestion(
        sessionId = sessionId,
        runId = runId,
        questionId = questionId,
        selectedOptionId = selectedOptionId,
        customText = customText
      )

  /**
   * rpcId is the only required field. The cancel flag and every answer entry fall back or drop out
   * instead of failing the whole batch.
   */
  private def decodeAnswerQuestionBatch(cursor: HCursor, sessionId: String): Either[String, ServerCommand.AnswerQuestionBatch] =
    for
      rpcId <- cursor.get[String]("rpcId").left.map(_.message)
    yield
      val cancelled = cursor.get[Boolean]("cancelled").toOption.getOrElse(false)
      val answers =
        // A missing or non-array answers field yields an empty list. Each entry needs an id that
        // is non-blank after trimming, and entries without one are dropped silently. For example,
        // [{"id":" q1 "},{"selected":["a"]}] yields one answer for "q1" with no selections.
        cursor.downField("answers").as[List[Json]].toOption.getOrElse(Nil).flatMap: j =>
          j.hcursor.get[String]("id").toOption.map(_.trim).filter(_.nonEmpty).map: qid =>
            // The selected strings are passed as sent, untrimmed. A non-array selected value
            // becomes Nil, and custom is trimmed and dropped when blank.
            ServerCommand.QuestionBatchAnswer(
              qid,
              j.hcursor.downField("selected").as[List[String]].toOption.getOrElse(Nil),
              j.hcursor.get[String]("custom").toOption.map(_.trim).filter(_.nonEmpty)
            )
      ServerCommand.AnswerQuestionBatch(
        sessionId = sessionId,
        rpcId = rpcId,
        answers = answers,
        cancelled = cancelled
      )

  /**
   * runId, approvalId and approved are checked in that order. approved has no default, so an
   * approval without it fails. reason keeps an empty string as Some("").
   */
  private def decodeDecideApproval(cursor: HCursor, sessionId: String): Either[String, ServerCommand.DecideApproval] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
      approvalId <- cursor.get[String]("approvalId").left.map(_.message)
      approved <- cursor.get[Boolean]("approved").left.map(_.message)
      reason = cursor.get[String]("reason").toOption
    yield ServerCommand.DecideApproval(
      sessionId = sessionId,
      runId = runId,
      approvalId = approvalId,
      approved = approved,
      reason = reason
    )

  /**
   * Both run-control helpers need only runId. PauseRun and ResumeRun read the same fields and
   * differ only in the case they build.
   */
  private def decodePauseRun(cursor: HCursor, sessionId: String): Either[String, ServerCommand.PauseRun] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
    yield ServerCommand.PauseRun(sessionId, runId)

  private def decodeResumeRun(cursor: HCursor, sessionId: String): Either[String, ServerCommand.ResumeRun] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
    yield ServerCommand.ResumeRun(sessionId, runId)

  /**
   * agentId is required and may be empty. PauseAgent and ResumeAgent read identical fields.
   */
  private def decodePauseAgent(cursor: HCursor, sessionId: String): Either[String, ServerCommand.PauseAgent] =
    for
      agentId <- cursor.get[String]("agentId").left.map(_.message)
    yield ServerCommand.PauseAgent(sessionId, agentId)

  private def decodeResumeAgent(cursor: HCursor, sessionId: String): Either[String, ServerCommand.ResumeAgent] =
    for
      agentId <- cursor.get[String]("agentId").left.map(_.message)
    yield ServerCommand.ResumeAgent(sessionId, agentId)

  /**
   * mode is passed on as any string, including an empty one. Whether the value is meaningful is
   * not checked here.
   */
  private def decodeSetMode(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SetMode] =
    for
      mode <- cursor.get[String]("mode").left.map(_.message)
    yield ServerCommand.SetMode(sessionId, mode)

  private def decodeSetEngineKind(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SetEngineKind] =
    for
      // kind is read first, and engineId only when kind is absent or not a string. When both fail,
      // the reported message is the engineId failure, because orElse returns the second result.
      kind <- cursor.get[String]("kind").orElse(cursor.get[String]("engineId")).left.map(_.message)
    yield ServerCommand.SetEngineKind(sessionId, kind)

  /**
   * payload is carried as compact JSON text of whatever value is there, whether object, array or
   * scalar. An absent payload becomes "{}", while an explicit null becomes "null" because the
   * field does exist.
   */
  private def dshCallFields(cursor: HCursor, method: String): (String, String, Option[String], Option[String]) =
    val payloadJson = cursor.downField("payload").focus.map(_.noSpaces).getOrElse("{}")
    val sessionId = cursor.get[String]("sessionId").toOption.filter(_.nonEmpty)
    val requestId = cursor.get[String]("requestId").toOption.filter(_.nonEmpty)
    (method, payloadJson, sessionId, requestId)

  private def toDshCall(x: (String, String, Option[String], Option[String])): ServerCommand.DshCall =
    x match
      case (method, payloadJson, sessionId, requestId) =>
        ServerCommand.DshCall(
          method = method,
          payloadJson = payloadJson,
          sessionId = sessionId,
          requestId = requestId
        )

  /**
   * text is required, and images go through decodeImages, so malformed image entries are dropped
   * rather than failing the steer.
   */
  private def decodeDshSteer(cursor: HCursor, sessionId: String): Either[String, ServerCommand.DshSteer] =
    for
      text <- cursor.get[String]("text").left.map(_.message)
    yield ServerCommand.DshSteer(
      sessionId = sessionId,
      text = text,
      images = decodeImages(cursor.downField("images"))
    )

  /**
   * itemId is checked before action. The action string is not checked against any set of values
   * here, and an empty text is dropped to None.
   */
  private def decodeDshQueue(cursor: HCursor, sessionId: String): Either[String, ServerCommand.DshQueue] =
    for
      itemId <- cursor.get[String]("itemId").left.map(_.message)
      action <- cursor.get[String]("action").left.map(_.message)
      text = cursor.get[String]("text").toOption.filter(_.nonEmpty)
    yield ServerCommand.DshQueue(
      sessionId = sessionId,
      itemId = itemId,
      action = action,
      text = text
    )

  /**
   * platform is checked before model, and either may be empty. effort drops empty strings, and
   * thinking stays None unless a boolean is sent.
   */
  private def decodeSetModelSettings(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SetModelSettings] =
    for
      platform <- cursor.get[String]("platform").left.map(_.message)
      model <- cursor.get[String]("model").left.map(_.message)
      effort = cursor.get[String]("effort").toOption.filter(_.nonEmpty)
      thinking = cursor.get[Boolean]("thinking").toOption
    yield ServerCommand.SetModelSettings(
      sessionId = sessionId,
      platform = platform,
      model = model,
      effort = effort,
      thinking = thinking
    )

  private def ackFields(cursor: HCursor, sessionId: String): (String, String) =
    val clientId = cursor.get[String]("clientId").getOrElse("cli")
    (sessionId, clientId)

  /**
   * lastEventSeq has no default here, unlike in AttachSession. An Ack without it fails as "Ack: "
   * plus the decoder message, after the clientId default has already been applied.
   */
  private def decodeAck(cursor: HCursor, x: (String, String)): Either[String, ServerCommand.Ack] =
    x match
      case (sessionId, clientId) =>
        for
          lastEventSeq <- cursor.get[Long]("lastEventSeq").left.map(_.message)
        yield ServerCommand.Ack(sessionId, clientId, lastEventSeq)

  /**
   * A missing or undecodable atMillis is replaced by the clock reading at decode time. Decoding
   * the same line twice can therefore give two different values. Zero and negative times are
   * passed through.
   */
  private def heartbeatFields(cursor: HCursor, sessionId: String): (String, String, Long) =
    val clientId = cursor.get[String]("clientId").getOrElse("cli")
    val atMillis = cursor.get[Long]("atMillis").getOrElse(System.currentTimeMillis())
    (sessionId, clientId, atMillis)

  private def toHeartbeat(x: (String, String, Long)): ServerCommand.Heartbeat =
    x match
      case (sessionId, clientId, atMillis) =>
        ServerCommand.Heartbeat(
          sessionId = sessionId,
          clientId = clientId,
          atMillis = atMillis
        )

  /**
   * agentId is required; the session id comes from the key.
   */
  private def decodeFetchAgentTimeline(cursor: HCursor, sessionId: String): Either[String, ServerCommand.FetchAgentTimeline] =
    for
      agentId <- cursor.get[String]("agentId").left.map(_.message)
    yield ServerCommand.FetchAgentTimeline(sessionId, agentId)

  private def decodeBindSessionWorkspace(cursor: HCursor, sessionId: String): Either[String, ServerCommand.BindSessionWorkspace] =
    for
      workspaceId <- cursor.get[String]("workspaceId").left.map(_.message)
    yield ServerCommand.BindSessionWorkspace(sessionId, workspaceId)

  /**
   * title and taskId both drop empty strings, so {"title":""} yields a session with no title.
   */
  private def newSessionFields(cursor: HCursor, workspaceId: String): (String, Option[String], Option[String]) =
    val title = cursor.get[String]("title").toOption.filter(_.nonEmpty)
    val taskId = cursor.get[String]("taskId").toOption.filter(_.nonEmpty)
    (workspaceId, title, taskId)

  private def toNewSession(x: (String, Option[String], Option[String])): ServerCommand.NewSession =
    x match
      case (workspaceId, title, taskId) => ServerCommand.NewSession(workspaceId, title, taskId)

  /**
   * title is required but may be the empty string. tenantId and appId follow the usual non-empty
   * optional rule.
   */
  private def decodeSetSessionTitle(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SetSessionTitle] =
    for
      title <- cursor.get[String]("title").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield ServerCommand.SetSessionTitle(
      sessionId = sessionId,
      title = title,
      tenantId = tenantId,
      appId = appId
    )

  /**
   * summary is required but may be the empty string. The scope fields follow the usual non-empty
   * optional rule.
   */
  private def decodeSetSessionSummary(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SetSessionSummary] =
    for
      summary <- cursor.get[String]("summary").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield ServerCommand.SetSessionSummary(
      sessionId = sessionId,
      summary = summary,
      tenantId = tenantId,
      appId = appId
    )

  /**
   * status is passed on as raw text. No check against a fixed set of statuses happens in this
   * file.
   */
  private def decodeUpdateSessionStatus(cursor: HCursor, sessionId: String): Either[String, ServerCommand.UpdateSessionStatus] =
    for
      statusRaw <- cursor.get[String]("status").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield ServerCommand.UpdateSessionStatus(
      sessionId = sessionId,
      status = statusRaw,
      tenantId = tenantId,
      appId = appId
    )

  /**
   * activePath and defaultPath are read independently of openPaths. Neither is checked to be one
   * of the open paths.
   */
  private def setOpenProjectSetFields(cursor: HCursor, openPaths: List[String]): (List[String], Option[String], Option[String]) =
    val activePath = cursor.get[String]("activePath").toOption.filter(_.nonEmpty)
    val defaultPath = cursor.get[String]("defaultPath").toOption.filter(_.nonEmpty)
    (openPaths, activePath, defaultPath)

  private def toSetOpenProjectSet(x: (List[String], Option[String], Option[String])): ServerCommand.SetOpenProjectSet =
    x match
      case (openPaths, activePath, defaultPath) =>
        ServerCommand.SetOpenProjectSet(
          openPaths = openPaths,
          activePath = activePath,
          defaultPath = defaultPath
        )

  // Optional CreateProject fields, read after the project type.
  private def createProjectFields(cursor: HCursor, projectType: String): (String, Option[String], Option[String], Option[String], Option[String]) =
    (
      projectType,
      cursor.get[String]("rootPath").toOption.filter(_.nonEmpty),
      cursor.get[String]("displayName").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  /**
   * The arguments are positional, and four of the slots are Option[String]. Reordering the tuple
   * or this call still compiles, but it silently moves a value such as tenantId into displayName.
   */
  private def toCreateProject(fields: (String, Option[String], Option[String], Option[String], Option[String])): Command.CreateProject =
    val (projectType, rootPath, displayName, tenantId, appId) = fields
    Command.CreateProject(projectType, rootPath, displayName, tenantId, appId)

  // Optional EnsureProject fields; the project type falls back to "coding".
  private def ensureProjectFields(cursor: HCursor, path: String): (String, Option[String], String, Option[String], Option[String]) =
    (
      path,
      cursor.get[String]("displayName").toOption.filter(_.nonEmpty),
      cursor.get[String]("projectType").toOption.filter(_.nonEmpty).getOrElse("coding"),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  /**
   * The tuple order differs from CreateProject's: path comes first and projectType third. The
   * fallback "coding" is already applied, so projectType is never empty here.
   */
  private def toEnsureProject(fields: (String, Option[String], String, Option[String], Option[String])): Command.EnsureProject =
    val (path, displayName, projectType, tenantId, appId) = fields
    Command.EnsureProject(path, displayName, projectType, tenantId, appId)

  // Hello for an already decoded protocol version.
  private def decodeHello(cursor: HCursor, protocolVersion: Int): Either[String, Command.Hello] =
    // protocolVersion is already decoded. clientId is checked before clientKind, and both are
    // required. clientVersion, cwd and authToken drop empty strings, so "authToken":"" is the same
    // as sending none.
    for
      clientId <- cursor.get[String]("clientId").left.map(_.message)
      clientKind <- cursor.get[String]("clientKind").left.map(_.message)
      clientVersion = cursor.get[String]("clientVersion").toOption.filter(_.nonEmpty)
      cwd = cursor.get[String]("cwd").toOption.filter(_.nonEmpty)
      authToken = cursor.get[String]("authToken").toOption.filter(_.nonEmpty)
    yield Command.Hello(
      protocolVersion = protocolVersion,
      clientId = clientId,
      clientKind = clientKind,
      clientVersion = clientVersion,
      cwd = cwd,
      authToken = authToken
    )

  // Optional Goodbye fields, read after the client id.
  private def goodbyeFields(cursor: HCursor, clientId: String): (String, Option[String]) =
    (
      clientId,
      cursor.get[String]("reason").toOption.filter(_.nonEmpty)
    )

  /**
   * Goodbye cannot fail once clientId is read. An empty reason becomes None.
   */
  private def toGoodbye(fields: (String, Option[String])): Command.Goodbye =
    val (clientId, reason) = fields
    Command.Goodbye(clientId = clientId, reason = reason)

  // Heartbeat time, defaulting to now when absent or invalid.
  private def clientHeartbeatFields(cursor: HCursor, clientId: String): (String, Long) =
    (
      clientId,
      cursor.get[Long]("atMillis").getOrElse(System.currentTimeMillis())
    )

  /**
   * atMillis has the same clock fallback as the session heartbeat, taken when
   * clientHeartbeatFields runs.
   */
  private def toClientHeartbeat(fields: (String, Long)): Command.ClientHeartbeat =
    val (clientId, atMillis) = fields
    Command.ClientHeartbeat(clientId = clientId, atMillis = atMillis)

  // Optional CreateSession fields, read after the project id.
  private def createSessionFields(
      cursor: HCursor,
      projectId: String
  ): (String, Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String]) =
    (
      projectId,
      cursor.get[String]("title").toOption.filter(_.nonEmpty),
      cursor.get[String]("startupMode").toOption.filter(_.nonEmpty),
      cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
      cursor.get[String]("taskId").toOption.filter(_.nonEmpty),
      cursor.get[String]("engineKind").toOption.filter(_.nonEmpty)
    )

  /**
   * Named arguments protect this call, but the destructuring above still relies on
   * createSessionFields producing its eight values in this exact order. Seven of them are
   * Option[String], so a swap there would compile.
   */
  private def toCreateSession(
      fields: (String, Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String])
  ): Command.CreateSession =
    val (projectId, title, startupMode, workspaceId, tenantId, appId, taskId, engineKind) = fields
    Command.CreateSession(
      projectId = projectId,
      title = title,
      startupMode = startupMode,
      workspaceId = workspaceId,
      tenantId = tenantId,
      appId = appId,
      taskId = taskId,
      engineKind = engineKind
    )

  /**
   * status is required and is passed as raw text.
   */
  private def decodeUpdateProjectStatus(cursor: HCursor, projectId: String): Either[String, Command.UpdateProjectStatus] =
    for
      status <- cursor.get[String]("status").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.UpdateProjectStatus(projectId, status, tenantId, appId)

  /**
   * displayName is required and may be empty. An explicit "" is passed through, unlike the
   * optional scope fields.
   */
  private def decodeSetProjectDisplayName(cursor: HCursor, projectId: String): Either[String, Command.SetProjectDisplayName] =
    for
      displayName <- cursor.get[String]("displayName").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.SetProjectDisplayName(projectId, displayName, tenantId, appId)

  // Optional GetSettings fields, read after the scope.
  private def getSettingsFields(cursor: HCursor, scope: String): (String, Option[String], Option[String], Option[String]) =
    (
      scope,
      cursor.get[String]("scopeId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def toGetSettings(fields: (String, Option[String], Option[String], Option[String])): Command.GetSettings =
    val (scope, scopeId, tenantId, appId) = fields
    Command.GetSettings(scope = scope, scopeId = scopeId, tenantId = tenantId, appId = appId)

  /**
   * patchJson must be a JSON string holding the patch text. A nested JSON object in that field
   * fails decoding. namespace is checked first. schemaVersion accepts any Int.
   */
  private def decodePatchSettings(cursor: HCursor, scope: String): Either[String, Command.PatchSettings] =
    for
      namespace <- cursor.get[String]("namespace").left.map(_.message)
      patchJson <- cursor.get[String]("patchJson").left.map(_.message)
      scopeId = cursor.get[String]("scopeId").toOption.filter(_.nonEmpty)
      schemaVersion = cursor.get[Int]("schemaVersion").toOption
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.PatchSettings(scope, namespace, patchJson, scopeId, schemaVersion, tenantId, appId)

  // Optional UpsertProvider fields, read after the provider name.
  private def upsertProviderFields(
      cursor: HCursor,
      name: String
  ): (String, Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String]) =
    (
      name,
      cursor.get[String]("id").toOption.filter(_.nonEmpty),
      cursor.get[String]("presetKey").toOption.filter(_.nonEmpty),
      cursor.get[String]("baseUrl").toOption.filter(_.nonEmpty),
      cursor.get[String]("kind").toOption.filter(_.nonEmpty),
      cursor.get[String]("metaJson").toOption.filter(_.nonEmpty),
      cursor.get[String]("credential").toOption.filter(_.nonEmpty),
      cursor.get[String]("seedModelsJson").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  /**
   * There are ten positional arguments, nine of them Option[String]. The destructuring order and
   * this call order must both match upsertProviderFields, because a swap between two
   * Option[String] slots compiles silently.
   */
  private def toUpsertProvider(
      fields: (String, Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String])
  ): Command.UpsertProvider =
    val (name, id, presetKey, baseUrl, kind, metaJson, credential, seedModelsJson, tenantId, appId) = fields
    Command.UpsertProvider(
      name,
      id,
      presetKey,
      baseUrl,
      kind,
      metaJson,
      credential,
      seedModelsJson,
      tenantId,
      appId
    )

  // Optional DeleteProvider fields, read after the provider id.
  private def deleteProviderFields(cursor: HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def toDeleteProvider(fields: (String, Option[String], Option[String])): Command.DeleteProvider =
    val (id, tenantId, appId) = fields
    Command.DeleteProvider(id = id, tenantId = tenantId, appId = appId)

  /**
   * enabled has no default, so a toggle without it fails.
   */
  private def decodeSetProviderEnabled(cursor: HCursor, id: String): Either[String, Command.SetProviderEnabled] =
    for
      enabled <- cursor.get[Boolean]("enabled").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.SetProviderEnabled(id, enabled, tenantId, appId)

  // Optional TestProvider fields, read after the provider id.
  private def testProviderFields(cursor: HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def toTestProvider(fields: (String, Option[String], Option[String])): Command.TestProvider =
    val (id, tenantId, appId) = fields
    Command.TestProvider(id = id, tenantId = tenantId, appId = appId)

  /**
   * patchJson must be a JSON string rather than an object, as with PatchSettings.
   */
  private def decodePatchProviderModels(cursor: HCursor, id: String): Either[String, Command.PatchProviderModels] =
    for
      patchJson <- cursor.get[String]("patchJson").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.PatchProviderModels(id, patchJson, tenantId, appId)

  /**
   * query is required and may be empty.
   */
  private def decodeSearchProviderModels(cursor: HCursor, id: String): Either[String, Command.SearchProviderModels] =
    for
      query <- cursor.get[String]("query").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.SearchProviderModels(id, query, tenantId, appId)

  /**
   * scope is required for every skill command. template is optional, and an empty template is
   * dropped.
   */
  private def decodeCreateSkill(cursor: HCursor, name: String): Either[String, Command.CreateSkill] =
    for
      scope <- cursor.get[String]("scope").left.map(_.message)
      template = cursor.get[String]("template").toOption.filter(_.nonEmpty)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.CreateSkill(name, scope, template, tenantId, appId)

  private def decodeDeleteSkill(cursor: HCursor, name: String): Either[String, Command.DeleteSkill] =
    for
      scope <- cursor.get[String]("scope").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.DeleteSkill(name, scope, tenantId, appId)

  /**
   * scope is checked before enabled, so a line missing both reports only the scope failure.
   */
  private def decodeSetSkillEnabled(cursor: HCursor, name: String): Either[String, Command.SetSkillEnabled] =
    for
      scope <- cursor.get[String]("scope").left.map(_.message)
      enabled <- cursor.get[Boolean]("enabled").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.SetSkillEnabled(name, scope, enabled, tenantId, appId)

  // Optional SearchSkillMarket fields, read after the query.
  private def searchSkillMarketFields(cursor: HCursor, query: String): (String, Option[String], Option[String]) =
    (
      query,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def toSearchSkillMarket(fields: (String, Option[String], Option[String])): Command.SearchSkillMarket =
    val (query, tenantId, appId) = fields
    Command.SearchSkillMarket(query = query, tenantId = tenantId, appId = appId)

  /**
   * The key is the source, not a name. scope is still required after it.
   */
  private def decodeInstallSkillFromMarket(cursor: HCursor, source: String): Either[String, Command.InstallSkillFromMarket] =
    for
      scope <- cursor.get[String]("scope").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.InstallSkillFromMarket(source, scope, tenantId, appId)

  private def decodeUninstallSkillFromMarket(cursor: HCursor, name: String): Either[String, Command.UninstallSkillFromMarket] =
    for
      scope <- cursor.get[String]("scope").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.UninstallSkillFromMarket(name, scope, tenantId, appId)

  // Optional ExtensionStatus fields, read after the extension id.
  private def extensionStatusFields(cursor: HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def toExtensionStatus(fields: (String, Option[String], Option[String])): Command.ExtensionStatus =
    val (id, tenantId, appId) = fields
    Command.ExtensionStatus(id = id, tenantId = tenantId, appId = appId)

  // Optional InstallExtension fields, read after the directory.
  private def installExtensionFields(cursor: HCursor, dir: String): (String, Option[String], Option[String]) =
    (
      dir,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def toInstallExtension(fields: (String, Option[String], Option[String])): Command.InstallExtension =
    val (dir, tenantId, appId) = fields
    Command.InstallExtension(dir = dir, tenantId = tenantId, appId = appId)

  // Optional UninstallExtension fields, read after the extension id.
  private def uninstallExtensionFields(cursor: HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def toUninstallExtension(fields: (String, Option[String], Option[String])): Command.UninstallExtension =
    val (id, tenantId, appId) = fields
    Command.UninstallExtension(id = id, tenantId = tenantId, appId = appId)

  // Decodes the rule text and its optional fields, then builds the AddRule for the scope.
  private def decodeAddRule(cursor: HCursor, scope: String): Either[String, Command.AddRule] =
    // text is required and may be empty. Once it decodes, nothing else can fail, so both following
    // steps are plain maps.
    cursor.get[String]("text").left.map(_.message)
      .map { text =>
        val projectId = cursor.get[String]("projectId").toOption.filter(_.nonEmpty)
        val tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
        val appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
        (text, projectId, tenantId, appId)
      }
      .map(fields => toAddRule(scope, fields))

/**
 * Decoding of commands arriving over the stdio bridge.
 */
  // Steps of decodeCommand: optional-field extraction and command construction.

  private def toAddRule(
    scope: String,
    rule: (String, Option[String], Option[String], Option[String]),
  ): Command.AddRule = {
    // The tuple order is text, projectId, tenantId, appId. It must match the tuple built in
    // decodeAddRule.
    val (text, projectId, tenantId, appId) = rule
    Command.AddRule(scope, text, projectId, tenantId, appId)
  }

  private def removeRuleFields(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toRemoveRule(rule: (String, Option[String], Option[String])): Command.RemoveRule = {
    val (id, tenantId, appId) = rule
    Command.RemoveRule(id, tenantId, appId)
  }

  /**
   * enabled is the only required field after the id.
   */
  private def decodeSetRuleEnabled(cursor: io.circe.HCursor, id: String): Either[String, Command.SetRuleEnabled] =
    for {
      enabled  <- cursor.get[Boolean]("enabled").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId    = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.SetRuleEnabled(id, enabled, tenantId, appId)

  /**
   * cronExpr is checked before targetKind. Neither is validated beyond being a string, so a
   * malformed cron expression passes decoding.
   */
  private def decodeCreateScheduledJob(
    cursor: io.circe.HCursor,
    kind: String,
  ): Either[String, Command.CreateScheduledJob] =
    for {
      cronExpr   <- cursor.get[String]("cronExpr").left.map(_.message)
      targetKind <- cursor.get[String]("targetKind").left.map(_.message)
      // Both an absent and an empty timezone become "UTC".
      timezone      = cursor.get[String]("timezone").toOption.filter(_.nonEmpty).getOrElse("UTC")
      // recurring defaults to true when absent or not a boolean. A one-shot job therefore has to
      // send false explicitly.
      recurring     = cursor.get[Boolean]("recurring").getOrElse(true)
      targetRef     = cursor.get[String]("targetRef").toOption.filter(_.nonEmpty)
      promptText    = cursor.get[String]("promptText").toOption.filter(_.nonEmpty)
      targetArgsJson = cursor.get[String]("targetArgsJson").toOption.filter(_.nonEmpty)
      // maxFires accepts any Int, including zero and negative values.
      maxFires      = cursor.get[Int]("maxFires").toOption
      title         = cursor.get[String]("title").toOption.filter(_.nonEmpty)
      // fireImmediately defaults to false.
      fireImmediately = cursor.get[Boolean]("fireImmediately").getOrElse(false)
      sessionId     = cursor.get[String]("sessionId").toOption.filter(_.nonEmpty)
      projectId     = cursor.get[String]("projectId").toOption.filter(_.nonEmpty)
      tenantId      = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId         = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.CreateScheduledJob(
      kind            = kind,
      cronExpr        = cronExpr,
      timezone        = timezone,
      recurring       = recurring,
      targetKind      = targetKind,
      targetRef       = targetRef,
      promptText      = promptText,
      targetArgsJson  = targetArgsJson,
      maxFires        = maxFires,
      title           = title,
      fireImmediately = fireImmediately,
      sessionId       = sessionId,
      projectId       = projectId,
      tenantId        = tenantId,
      appId           = appId,
    )

  /**
   * projectId is required. When members is absent or not an array, decodeTeamMembers returns Nil,
   * so the team is created with no members rather than failing.
   */
  private def decodeCreateTeam(
    cursor: io.circe.HCursor,
    name: String,
  ): Either[String, Command.CreateTeam] =
    for {
      projectId   <- cursor.get[String]("projectId").left.map(_.message)
      description = cursor.get[String]("description").toOption.filter(_.nonEmpty)
      workspaceId = cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty)
      members     = decodeTeamMembers(cursor.downField("members"))
      tenantId    = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId       = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.CreateTeam(
      name        = name,
      projectId   = projectId,
      description = description,
      workspaceId = workspaceId,
      members     = members,
      tenantId    = tenantId,
      appId       = appId,
    )

  /**
   * members has three outcomes. When the key is absent, the result is None. When the key is
   * present, the list is decoded, even if it is null or not an array, so {"members":null} gives
   * Some(Nil). Unlike name, description keeps an empty string as Some("").
   */
  private def updateTeamFields(cursor: io.circe.HCursor, teamId: String): (
    String,
    Option[String],
    Option[String],
    Option[List[Command.TeamMemberInput]],
    Option[String],
    Option[String],
  ) =
    (
      teamId,
      cursor.get[String]("name").toOption.filter(_.nonEmpty),
      cursor.get[String]("description").toOption,
      if (cursor.downField("members").succeeded) Some(decodeTeamMembers(cursor.downField("members"))) else None,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toUpdateTeam(
    team: (
      String,
      Option[String],
      Option[String],
      Option[List[Command.TeamMemberInput]],
      Option[String],
      Option[String],
    ),
  ): Command.UpdateTeam = {
    // There are six positional arguments. The order must match updateTeamFields.
    val (teamId, name, description, members, tenantId, appId) = team
    Command.UpdateTeam(teamId, name, description, members, tenantId, appId)
  }

  /**
   * Archive, unarchive and delete for teams all take an id plus optional tenantId and appId, with
   * empty strings dropped. None of them can fail once teamId is read.
   */
  private def archiveTeamFields(cursor: io.circe.HCursor, teamId: String): (String, Option[String], Option[String]) =
    (
      teamId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toArchiveTeam(team: (String, Option[String], Option[String])): Command.ArchiveTeam = {
    val (teamId, tenantId, appId) = team
    Command.ArchiveTeam(teamId, tenantId, appId)
  }

  private def unarchiveTeamFields(cursor: io.circe.HCursor, teamId: String): (String, Option[String], Option[String]) =
    (
      teamId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toUnarchiveTeam(team: (String, Option[String], Option[String])): Command.UnarchiveTeam = {
    val (teamId, tenantId, appId) = team
    Command.UnarchiveTeam(teamId, tenantId, appId)
  }

  private def deleteTeamFields(cursor: io.circe.HCursor, teamId: String): (String, Option[String], Option[String]) =
    (
      teamId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toDeleteTeam(team: (String, Option[String], Option[String])): Command.DeleteTeam = {
    val (teamId, tenantId, appId) = team
    Command.DeleteTeam(teamId, tenantId, appId)
  }

  /**
   * The source team id is the key. The new name is optional, and an empty name becomes None.
   */
  private def saveAsTeamFields(
    cursor: io.circe.HCursor,
    sourceTeamId: String,
  ): (String, Option[String], Option[String], Option[String]) =
    (
      sourceTeamId,
      cursor.get[String]("name").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toSaveAsTeam(
    source: (String, Option[String], Option[String], Option[String]),
  ): Command.SaveAsTeam = {
    val (sourceTeamId, name, tenantId, appId) = source
    Command.SaveAsTeam(sourceTeamId, name, tenantId, appId)
  }

  /**
   * Same shape as SaveAsTeam. Only the key's meaning and the built case differ.
   */
  private def promoteTeamFields(
    cursor: io.circe.HCursor,
    teamId: String,
  ): (String, Option[String], Option[String], Option[String]) =
    (
      teamId,
      cursor.get[String]("name").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toPromoteTeam(
    team: (String, Option[String], Option[String], Option[String]),
  ): Command.PromoteTeam = {
    val (teamId, name, tenantId, appId) = team
    Command.PromoteTeam(teamId, name, tenantId, appId)
  }

  private def getTeamFields(cursor: io.circe.HCursor, teamId: String): (String, Option[String], Option[String]) =
    (
      teamId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toGetTeam(team: (String, Option[String], Option[String])): Command.GetTeam = {
    val (teamId, tenantId, appId) = team
    Command.GetTeam(teamId, tenantId, appId)
  }

  /**
   * projectId is required. All other agent fields are optional and drop empty strings.
   */
  private def decodeCreateAgent(
    cursor: io.circe.HCursor,
    name: String,
  ): Either[String, Command.CreateAgent] =
    for {
      projectId <- cursor.get[String]("projectId").left.map(_.message)
      model     = cursor.get[String]("model").toOption.filter(_.nonEmpty)
      teamRole  = cursor.get[String]("teamRole").toOption.filter(_.nonEmpty)
      teamId    = cursor.get[String]("teamId").toOption.filter(_.nonEmpty)
      taskBrief = cursor.get[String]("taskBrief").toOption.filter(_.nonEmpty)
      tenantId  = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId     = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.CreateAgent(
      name      = name,
      projectId = projectId,
      model     = model,
      teamRole  = teamRole,
      teamId    = teamId,
      taskBrief = taskBrief,
      tenantId  = tenantId,
      appId     = appId,
    )

  /**
   * taskBrief and systemPrompt keep an empty string as Some(""). The other optional strings drop
   * empty values, so only these two can be set to "". maxTurns accepts any Int.
   */
  private def updateAgentFields(cursor: io.circe.HCursor, agentId: String): (
    String,
    Option[String],
    Option[String],
    Option[String],
    Option[String],
    Option[String],
    Option[String],
    Option[Int],
    Option[String],
    Option[String],
  ) =
    (
      agentId,
      cursor.get[String]("name").toOption.filter(_.nonEmpty),
      cursor.get[String]("model").toOption.filter(_.nonEmpty),
      cursor.get[String]("teamRole").toOption.filter(_.nonEmpty),
      cursor.get[String]("teamId").toOption.filter(_.nonEmpty),
      cursor.get[String]("taskBrief").toOption,
      cursor.get[String]("systemPrompt").toOption,
      cursor.get[Int]("maxTurns").toOption,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toUpdateAgent(
    agent: (
      String,
      Option[String],
      Option[String],
      Option[String],
      Option[String],
      Option[String],
      Option[String],
      Option[Int],
      Option[String],
      Option[String],
    ),
  ): Command.UpdateAgent = {
    // There are ten positional arguments, eight of them Option[String]. The destructuring must
    // stay in the order updateAgentFields builds.
    val (agentId, name, model, teamRole, teamId, taskBrief, systemPrompt, maxTurns, tenantId, appId) = agent
    Command.UpdateAgent(agentId, name, model, teamRole, teamId, taskBrief, systemPrompt, maxTurns, tenantId, appId)
  }

  /**
   * The agent lifecycle readers here and below all read the same three fields. Each one fixes a
   * different command case.
   */
  private def archiveAgentFields(cursor: io.circe.HCursor, agentId: String): (String, Option[String], Option[String]) =
    (
      agentId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toArchiveAgent(agent: (String, Option[String], Option[String])): Command.ArchiveAgent = {
    val (agentId, tenantId, appId) = agent
    Command.ArchiveAgent(agentId, tenantId, appId)
  }

  private def unarchiveAgentFields(cursor: io.circe.HCursor, agentId: String): (String, Option[String], Option[String]) =
    (
      agentId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toUnarchiveAgent(agent: (String, Option[String], Option[String])): Command.UnarchiveAgent = {
    val (agentId, tenantId, appId) = agent
    Command.UnarchiveAgent(agentId, tenantId, appId)
  }

  private def deleteAgentFields(cursor: io.circe.HCursor, agentId: String): (String, Option[String], Option[String]) =
    (
      agentId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toDeleteAgent(agent: (String, Option[String], Option[String])): Command.DeleteAgent = {
    val (agentId, tenantId, appId) = agent
    Command.DeleteAgent(agentId, tenantId, appId)
  }

  /**
   * teamId is required for a clone. The new name and the scope fields are optional.
   */
  private def decodeCloneAgent(
    cursor: io.circe.HCursor,
    sourceAgentId: String,
  ): Either[String, Command.CloneAgent] =
    for {
      teamId   <- cursor.get[String]("teamId").left.map(_.message)
      name     = cursor.get[String]("name").toOption.filter(_.nonEmpty)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId    = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.CloneAgent(
      sourceAgentId = sourceAgentId,
      teamId        = teamId,
      name          = name,
      tenantId      = tenantId,
      appId         = appId,
    )

  private def getAgentFields(cursor: io.circe.HCursor, agentId: String): (String, Option[String], Option[String]) =
    (
      agentId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toGetAgent(agent: (String, Option[String], Option[String])): Command.GetAgent = {
    val (agentId, tenantId, appId) = agent
    Command.GetAgent(agentId, tenantId, appId)
  }

  private def stopAgentRunFields(cursor: io.circe.HCursor, agentId: String): (String, Option[String], Option[String]) =
    (
      agentId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toStopAgentRun(agent: (String, Option[String], Option[String])): Command.StopAgentRun = {
    val (agentId, tenantId, appId) = agent
    Command.StopAgentRun(agentId, tenantId, appId)
  }

  /**
   * The four scheduled-job actions share this id-plus-scope shape. None of them can fail once id
   * is read.
   */
  private def pauseScheduledJobFields(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toPauseScheduledJob(job: (String, Option[String], Option[String])): Command.PauseScheduledJob = {
    val (id, tenantId, appId) = job
    Command.PauseScheduledJob(id, tenantId, appId)
  }

  private def resumeScheduledJobFields(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toResumeScheduledJob(job: (String, Option[String], Option[String])): Command.ResumeScheduledJob = {
    val (id, tenantId, appId) = job
    Command.ResumeScheduledJob(id, tenantId, appId)
  }

  private def cancelScheduledJobFields(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toCancelScheduledJob(job: (String, Option[String], Option[String])): Command.CancelScheduledJob = {
    val (id, tenantId, appId) = job
    Command.CancelScheduledJob(id, tenantId, appId)
  }

  private def fireNowScheduledJobFields(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toFireNowScheduledJob(job: (String, Option[String], Option[String])): Command.FireNowScheduledJob = {
    val (id, tenantId, appId) = job
    Command.FireNowScheduledJob(id, tenantId, appId)
  }

  /**
   * cronExpr is required. Unlike CreateScheduledJob, timezone has no "UTC" fallback here: a
   * missing or empty timezone stays None.
   */
  private def decodeUpdateScheduledJobCron(
    cursor: io.circe.HCursor,
    id: String,
  ): Either[String, Command.UpdateScheduledJobCron] =
    for {
      cronExpr <- cursor.get[String]("cronExpr").left.map(_.message)
      timezone = cursor.get[String]("timezone").toOption.filter(_.nonEmpty)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId    = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.UpdateScheduledJobCron(id, cronExpr, timezone, tenantId, appId)

  private def listScheduledJobRunsFields(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def toListScheduledJobRuns(job: (String, Option[String], Option[String])): Command.ListScheduledJobRuns = {
    val (id, tenantId, appId) = job
    Command.ListScheduledJobRuns(id, tenantId, appId)
  }

  /**
   * patchJson comes last in this tuple but second in PatchGoal. Here it is optional, and an empty
   * string is dropped.
   */
  private def confirmGoalFields(cursor: io.circe.HCursor, goalId: String): (String, Option[String], Option[String], Option[String]) =
    (
      goalId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
      cursor.get[String]("patchJson").toOption.filter(_.nonEmpty),
    )

  private def toConfirmGoal(
    goal: (String, Option[String], Option[String], Option[String]),
  ): Command.ConfirmGoal = {
    val (goalId, tenantId, appId, patchJson) = goal
    Command.ConfirmGoal(goalId, tenantId, appId, patchJson)
  }

  /**
   * patchJson is required here and must be a JSON string.
   */
  private def decodePatchGoal(
    cursor: io.circe.HCursor,
    goalId: String,
  ): Either[String, Command.PatchGoal] =
    for {
      patchJson <- cursor.get[String]("patchJson").left.map(_.message)
      tenantId  = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId     = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.PatchGoal(goalId, patchJson, tenantId, appId)

  /**
   * note is required and may be empty.
   */
  private def decodeSteerGoal(
    cursor: io.circe.HCursor,
    goalId: String,
  ): Either[String, Command.SteerGoal] =
    for {
      note     <- cursor.get[String]("note").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId    = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.SteerGoal(goalId, note, tenantId, appId)

  /**
   * itemId is the only field besides the session key.
   */
  private def decodeFollowUpRemove(
    cursor: io.circe.HCursor,
    sessionId: String,
  ): Either[String, Command.FollowUpRemove] =
    for {
      itemId <- cursor.get[String]("itemId").left.map(_.message)
    } yield AgentAttachProtocol.Command.FollowUpRemove(sessionId, itemId)

  private def decodeFollowUpUpdate(cursor: HCursor, sessionId: String): Either[String, AgentAttachProtocol.Command.FollowUpUpdate] =
    for
      itemId <- cursor.get[String]("itemId").left.map(_.message)
      text <- cursor.get[String]("text").left.map(_.message)
    yield AgentAttachProtocol.Command.FollowUpUpdate(sessionId, itemId, text)

  /**
   * fromIndex is checked before toIndex. Any Int is accepted, including negative values and values
   * beyond the queue length.
   */
  private def decodeFollowUpReorder(cursor: HCursor, sessionId: String): Either[String, AgentAttachProtocol.Command.FollowUpReorder] =
    for
      fromIndex <- cursor.get[Int]("fromIndex").left.map(_.message)
      toIndex <- cursor.get[Int]("toIndex").left.map(_.message)
    yield AgentAttachProtocol.Command.FollowUpReorder(sessionId, fromIndex, toIndex)

  /**
   * paused has no default, so the command fails without it.
   */
  private def decodeFollowUpPause(cursor: HCursor, sessionId: String): Either[String, AgentAttachProtocol.Command.FollowUpPause] =
    cursor.get[Boolean]("paused").left.map(_.message).map(paused => AgentAttachProtocol.Command.FollowUpPause(sessionId, paused))

  /**
   * text is checked before clientMessageId, and both are required. Everything else comes from
   * interruptOptions, which cannot fail.
   */
  private def decodeInterruptWithMessage(cursor: HCursor, sessionId: String): Either[String, AgentAttachProtocol.Command.InterruptWithMessage] =
    for
      text <- cursor.get[String]("text").left.map(_.message)
      clientMessageId <- cursor.get[String]("clientMessageId").left.map(_.message)
    yield interruptWithMessage(sessionId, text, interruptOptions(cursor, clientMessageId))

  private def interruptOptions(cursor: HCursor, clientMessageId: String) =
    // hardTimeoutMs becomes 10000 when it is absent or does not decode as a Long. Zero and
    // negative values are passed through.
    val hardTimeoutMs = cursor.get[Long]("hardTimeoutMs").toOption.getOrElse(10000L)
    val itemId = cursor.get[String]("itemId").toOption.filter(_.nonEmpty)
    val useModel = cursor.get[String]("useModel").toOption.filter(_.nonEmpty)
    val effort = cursor.get[String]("effort").toOption.filter(_.nonEmpty)
    val thinking = cursor.get[Boolean]("thinking").toOption
    (clientMessageId, hardTimeoutMs, itemId, useModel, effort, thinking)

  /**
   * Takes the options tuple apart in the order interruptOptions built it. Three of its slots are
   * Option[String] and can be swapped without a type error.
   */
  private def interruptWithMessage(
      sessionId: String,
      text: String,
      tuple: (String, Long, Option[String], Option[String], Option[String], Option[Boolean])
  ): AgentAttachProtocol.Command.InterruptWithMessage =
    val (clientMessageId, hardTimeoutMs, itemId, useModel, effort, thinking) = tuple
    AgentAttachProtocol.Command.InterruptWithMessage(
      sessionId,
      text,
      clientMessageId,
      hardTimeoutMs,
      itemId,
      useModel,
      effort,
      thinking
    )

  private def cancelAssociatedFields(cursor: HCursor, sessionId: String): (String, String) =
    // A missing reason becomes "user_stopped", the same text KillProc uses, while an explicit
    // empty reason stays "".
    val reason = cursor.get[String]("reason").getOrElse("user_stopped")
    (sessionId, reason)

  private def toCancelAssociated(args: (String, String)): AgentAttachProtocol.Command.CancelAssociated =
    val (sessionId, reason) = args
    AgentAttachProtocol.Command.CancelAssociated(sessionId, reason)

  /**
   * text is required. runId and agentId are optional and drop empty strings.
   */
  private def decodeSteerMsg(cursor: HCursor, sessionId: String): Either[String, AgentAttachProtocol.Command.SteerMsg] =
    cursor.get[String]("text").left.map(_.message).map { text =>
      AgentAttachProtocol.Command.SteerMsg(
        sessionId,
        text,
        cursor.get[String]("runId").toOption.filter(_.nonEmpty),
        cursor.get[String]("agentId").toOption.filter(_.nonEmpty)
      )
    }

  // Goal id plus the optional, non-empty tenant and app scope.
  private def goalScope(cursor: HCursor, goalId: String): (String, Option[String], Option[String]) =
    (goalId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty))

  /**
   * These seven constructors take apart the tuple from goalScope. Each builds the case its name
   * gives and nothing else.
   */
  private def toGoalStatus(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.GoalStatus =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.GoalStatus(id, tenantId, appId)

  private def toEscalateResume(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.EscalateResume =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.EscalateResume(id, tenantId, appId)

  private def toEscalateFail(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.EscalateFail =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.EscalateFail(id, tenantId, appId)

  private def toPauseGoal(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.PauseGoal =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.PauseGoal(id, tenantId, appId)

  private def toResumeGoal(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.ResumeGoal =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.ResumeGoal(id, tenantId, appId)

  private def toCancelGoal(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.CancelGoal =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.CancelGoal(id, tenantId, appId)

  private def toDeleteGoal(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.DeleteGoal =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.DeleteGoal(id, tenantId, appId)

  /**
   * Cannot fail once changeId is read. Each scope field drops empty strings, so the command may
   * carry no workspace, session or tenant at all.
   */
  private def decodeGetReviewChange(cursor: HCursor, changeId: String): AgentAttachProtocol.Command.GetReviewChange =
    AgentAttachProtocol.Command.GetReviewChange(
      changeId,
      cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
      cursor.get[String]("sessionId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  private def decodeGetFileReviewDiff(cursor: HCursor, path: String): AgentAttachProtocol.Command.GetFileReviewDiff =
    AgentAttachProtocol.Command.GetFileReviewDiff(
      path,
      cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
      cursor.get[String]("sessionId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  /**
   * changeIds was already decoded as the key, so here only revision can fail.
   */
  private def decodeKeepChanges(cursor: HCursor, changeIds: Vector[String]): Either[String, AgentAttachProtocol.Command.KeepChanges] =
    // The revision is required; the scope fields are optional.
    cursor.get[Long]("revision").left.map(_.message).map { revision =>
      AgentAttachProtocol.Command.KeepChanges(
        changeIds,
        revision,
        cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
        cursor.get[String]("sessionId").toOption.filter(_.nonEmpty),
        cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      )
    }

  /**
   * revision is required. changeIds falls back to an empty Vector when it is absent or not an
   * array, unlike KeepChanges, where it is the key.
   */
  private def decodePreviewRevert(cursor: HCursor, target: String): Either[String, AgentAttachProtocol.Command.PreviewRevert] =
    cursor.get[Long]("revision").left.map(_.message).map { revision =>
      AgentAttachProtocol.Command.PreviewRevert(
        target,
        revision,
        cursor.get[String]("checkpointId").toOption.filter(_.nonEmpty),
        cursor.get[Vector[String]]("changeIds").getOrElse(Vector.empty),
        cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
        cursor.get[String]("sessionId").toOption.filter(_.nonEmpty),
        cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      )
    }

  /**
   * force defaults to false, and nothing here can fail.
   */
  private def decodeApplyRevert(cursor: HCursor, previewId: String): AgentAttachProtocol.Command.ApplyRevert =
    AgentAttachProtocol.Command.ApplyRevert(
      previewId,
      cursor.get[Boolean]("force").getOrElse(false),
      cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
      cursor.get[String]("sessionId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  /**
   * Cannot fail once restoreId is read. The three scope fields are optional.
   */
  private def decodeRedoRevert(cursor: HCursor, restoreId: String): AgentAttachProtocol.Command.RedoRevert =
    AgentAttachProtocol.Command.RedoRevert(
      restoreId,
      cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
      cursor.get[String]("sessionId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  /**
   * path is optional, and an empty path becomes None.
   */
  private def decodeListHostDir(cursor: HCursor, requestId: String): AgentAttachProtocol.Command.ListHostDir =
    AgentAttachProtocol.Command.ListHostDir(
      requestId,
      cursor.get[String]("path").toOption.filter(_.nonEmpty)
    )

  /**
   * parent is checked before name. Both may be empty strings.
   */
  private def decodeCreateHostDir(cursor: HCursor, requestId: String): Either[String, AgentAttachProtocol.Command.CreateHostDir] =
    for
      parent <- cursor.get[String]("parent").left.map(_.message)
      name <- cursor.get[String]("name").left.map(_.message)
    yield AgentAttachProtocol.Command.CreateHostDir(requestId, parent, name)

  /**
   * workspaceId is required. relativePath and tenantId are optional and drop empty strings.
   */
  private def decodeListWorkspaceDir(cursor: HCursor, requestId: String): Either[String, AgentAttachProtocol.Command.ListWorkspaceDir] =
    cursor.get[String]("workspaceId").left.map(_.message).map { workspaceId =>
      AgentAttachProtocol.Command.ListWorkspaceDir(
        requestId,
        workspaceId,
        cursor.get[String]("relativePath").toOption.filter(_.nonEmpty),
        cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      )
    }

  /**
   * workspaceId and relativePath are both required and are checked in that order.
   */
  private def decodeGetWorkspaceFile(cursor: HCursor, requestId: String): Either[String, AgentAttachProtocol.Command.GetWorkspaceFile] =
    for
      workspaceId <- cursor.get[String]("workspaceId").left.map(_.message)
      relativePath <- cursor.get[String]("relativePath").left.map(_.message)
    yield AgentAttachProtocol.Command.GetWorkspaceFile(
      requestId, workspaceId, relativePath, cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  /**
   * content is required and may be empty. mtime and bytes are optional Longs passed as sent, with
   * no range or consistency check against content.
   */
  private def decodeSaveWorkspaceFile(cursor: HCursor, requestId: String): Either[String, AgentAttachProtocol.Command.SaveWorkspaceFile] =
    for
      workspaceId <- cursor.get[String]("workspaceId").left.map(_.message)
      relativePath <- cursor.get[String]("relativePath").left.map(_.message)
      content <- cursor.get[String]("content").left.map(_.message)
    yield AgentAttachProtocol.Command.SaveWorkspaceFile(
      requestId,
      workspaceId,
      relativePath,
      content,
      cursor.get[Long]("mtime").toOption,
      cursor.get[Long]("bytes").toOption,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  /**
   * workspaceId is required. tenantId is optional.
   */
  private def decodeGitWorkspaceStatus(cursor: HCursor, requestId: String): Either[String, AgentAttachProtocol.Command.GitWorkspaceStatus] =
    cursor.get[String]("workspaceId").left.map(_.message).map { workspaceId =>
      AgentAttachProtocol.Command.GitWorkspaceStatus(
        requestId,
        workspaceId,
        cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      )
    }

  /**
   * Puts "type" first, followed by the given fields in order. This is the same key that
   * decodeCommand dispatches on.
   */
  def event(eventType: String, fields: (String, Json)*): Json =
    Json.fromJsonObject(JsonObject.fromIterable(("type" -> Json.fromString(eventType)) +: fields))

  /**
   * Converts every value to a JSON string. Field order follows the Map's own iteration order, not
   * the caller's insertion order.
   */
  def stringFields(fields: Map[String, String]): Json =
    Json.fromFields(fields.toVector.map { case (key, value) => key -> Json.fromString(value) })

  /**
   * Thin wrappers so callers of event can build field values without importing circe's Json
   * directly.
   */
  def bool(value: Boolean): Json = Json.fromBoolean(value)
  def str(value: String): Json = Json.fromString(value)
  def num(value: Long): Json = Json.fromLong(value)

  /**
   * A missing or non-array value yields Nil. Each entry needs non-empty mediaType and data
   * strings, and entries lacking either are dropped. So [{"mediaType":"image/png"}] gives an empty
   * list.
   */
  private def decodeImages(c: ACursor): List[AgentAttachProtocol.SubmitImage] =
    c.as[List[Json]].toOption.getOrElse(Nil).flatMap { j =>
      val h = j.hcursor
      for
        mediaType <- h.get[String]("mediaType").toOption.filter(_.nonEmpty)
        data <- h.get[String]("data").toOption.filter(_.nonEmpty)
      yield AgentAttachProtocol.SubmitImage(mediaType, data)
    }

  /**
   * kind and locator must be present as strings, but either may be empty. displayName, ref and
   * entity are optional, and an empty string there is kept as Some("").
   */
  private def decodeMentionChips(c: ACursor): List[AgentAttachProtocol.MentionChip] =
    c.as[List[Json]].toOption.getOrElse(Nil).flatMap { j =>
      val h = j.hcursor
      for
        kind <- h.get[String]("kind").toOption
        locator <- h.get[String]("locator").toOption
      yield AgentAttachProtocol.MentionChip(
        kind = kind,
        locator = locator,
        displayName = h.get[String]("displayName").toOption,
        ref = h.get[String]("ref").toOption,
        entity = h.get[String]("entity").toOption
      )
    }

  /**
   * planId is trimmed and must be non-blank, otherwise the whole payload is None. For example
   * {"planId":" p1 "} gives planId "p1" with name "". An absent planBuild also gives None.
   */
  private def decodePlanBuild(c: ACursor): Option[AgentAttachProtocol.PlanBuildPayload] =
    val planId = c.get[String]("planId").toOption.map(_.trim).filter(_.nonEmpty)
    planId.map(id =>
      AgentAttachProtocol.PlanBuildPayload(
        planId = id,
        name = c.get[String]("name").toOption.map(_.trim).getOrElse("")
      ))

  /**
   * Shared by the eight engine commands. It requires id, which decodeCommand does not read first
   * for these types. The error therefore comes through without a field name, as "EnableEngine: "
   * plus the decoder message.
   */
  private def engineCmd[A](
    cursor: HCursor,
    make: (String, Option[String], Option[String]) => A
  ): Either[String, A] =
    for id <- cursor.get[String]("id").left.map(_.message)
    yield make(
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  /**
   * Each member needs a name and a teamRole that are non-blank after trimming. Entries missing
   * either are dropped. taskBrief and model are not trimmed, but empty values become None.
   */
  private def decodeTeamMembers(c: ACursor): List[AgentAttachProtocol.TeamMemberInput] =
    c.as[List[Json]].toOption.getOrElse(Nil).flatMap { j =>
      val h = j.hcursor
      for
        name <- h.get[String]("name").toOption.map(_.trim).filter(_.nonEmpty)
        teamRole <- h.get[String]("teamRole").toOption.map(_.trim).filter(_.nonEmpty)
      yield AgentAttachProtocol.TeamMemberInput(
        name = name,
        teamRole = teamRole,
        taskBrief = h.get[String]("taskBrief").toOption.filter(_.nonEmpty),
        model = h.get[String]("model").toOption.filter(_.nonEmpty)
      )
    }
end StdioProtocol
