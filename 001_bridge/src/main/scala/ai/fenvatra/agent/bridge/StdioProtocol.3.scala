package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.channel.AgentAttachProtocol._

/**
 * Decoding of commands arriving over the stdio bridge.
 */
object StdioProtocol {

  // Steps of decodeCommand: failure messages, optional-field extraction and command construction.

  private def decodeCommandAnonfun2Anonfun2Anonfun167Anonfun3(
    scope: String,
    rule: (String, Option[String], Option[String], Option[String]),
  ): Command.AddRule = {
    // The tuple order is text, projectId, tenantId, appId, and AddRule takes them positionally
    // after scope.
    val (text, projectId, tenantId, appId) = rule
    Command.AddRule(scope, text, projectId, tenantId, appId)
  }

  /**
   * Only the failure's message is kept; the cursor history that says which field failed is not
   * passed on.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun168(failure: io.circe.DecodingFailure): String =
    failure.message

  /**
   * tenantId and appId are optional everywhere in this object. A missing, non-string or empty
   * value becomes None and never fails the command.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun169(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun170(rule: (String, Option[String], Option[String])): Command.RemoveRule = {
    val (id, tenantId, appId) = rule
    Command.RemoveRule(id, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun171(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun172(cursor: io.circe.HCursor, id: String): Either[String, Command.SetRuleEnabled] =
    for {
      // enabled is required and must be a JSON boolean. A missing or string-typed value fails the
      // whole command, while bad tenantId or appId values are only dropped.
      enabled  <- cursor.get[Boolean]("enabled").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId    = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.SetRuleEnabled(id, enabled, tenantId, appId)

  // Non-empty checks for optional string fields.
  private def decodeCommandAnonfun2Anonfun2Anonfun173(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun174(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun175(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun176(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun177(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun178(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun179(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun180(
    cursor: io.circe.HCursor,
    kind: String,
  ): Either[String, Command.CreateScheduledJob] =
    // The for short-circuits on the first Left, so when both cronExpr and targetKind are missing
    // only the cronExpr message is returned. Reordering these two lines changes which error the
    // caller sees.
    for {
      // Required fields are not passed through nonEmpty, so an empty cronExpr or targetKind
      // decodes as "" rather than failing. Only the optional fields turn "" into None.
      cronExpr   <- cursor.get[String]("cronExpr").left.map(_.message)
      targetKind <- cursor.get[String]("targetKind").left.map(_.message)
      // A missing, non-string or empty timezone all fall back to "UTC", so the job never carries
      // an empty zone. UpdateScheduledJobCron below has no such default and leaves timezone as
      // None.
      timezone      = cursor.get[String]("timezone").toOption.filter(_.nonEmpty).getOrElse("UTC")
      // A missing or non-boolean recurring counts as true, so a one-shot job must send recurring:
      // false explicitly.
      recurring     = cursor.get[Boolean]("recurring").getOrElse(true)
      targetRef     = cursor.get[String]("targetRef").toOption.filter(_.nonEmpty)
      promptText    = cursor.get[String]("promptText").toOption.filter(_.nonEmpty)
      // targetArgsJson must arrive as a JSON string holding the arguments. A JSON object in this
      // field fails the String decode and silently becomes None rather than an error.
      targetArgsJson = cursor.get[String]("targetArgsJson").toOption.filter(_.nonEmpty)
      // A maxFires that is absent or does not decode as Int becomes None without failing the
      // command.
      maxFires      = cursor.get[Int]("maxFires").toOption
      title         = cursor.get[String]("title").toOption.filter(_.nonEmpty)
      // A missing or non-boolean fireImmediately counts as false.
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

  // Non-empty checks for optional string fields.
  private def decodeCommandAnonfun2Anonfun2Anonfun181(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun182(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun183(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun184(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun185(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun186(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun187(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun188(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun189(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun190(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun191(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun192(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun193(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun195(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun196(
    cursor: io.circe.HCursor,
    name: String,
  ): Either[String, Command.CreateTeam] =
    for {
      // projectId is the only required field after name, and an empty string is accepted as is.
      projectId   <- cursor.get[String]("projectId").left.map(_.message)
      description = cursor.get[String]("description").toOption.filter(_.nonEmpty)
      workspaceId = cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty)
      // decodeTeamMembers gets the members cursor even when the key is absent, so CreateTeam
      // always carries a list. An absent key is not reported as an error here.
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

  private def decodeCommandAnonfun2Anonfun2Anonfun197(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun198(cursor: io.circe.HCursor, teamId: String): (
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

  private def decodeCommandAnonfun2Anonfun2Anonfun199(
    team: (
      String,
      Option[String],
      Option[String],
      Option[List[Command.TeamMemberInput]],
      Option[String],
      Option[String],
    ),
  ): Command.UpdateTeam = {
    // Positional as well: name and description are both Option[String], so a swap here would
    // compile and silently exchange them.
    val (teamId, name, description, members, tenantId, appId) = team
    Command.UpdateTeam(teamId, name, description, members, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun200(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun201(cursor: io.circe.HCursor, teamId: String): (String, Option[String], Option[String]) =
    (
      teamId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun202(team: (String, Option[String], Option[String])): Command.ArchiveTeam = {
    val (teamId, tenantId, appId) = team
    Command.ArchiveTeam(teamId, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun203(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun204(cursor: io.circe.HCursor, teamId: String): (String, Option[String], Option[String]) =
    (
      teamId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun205(team: (String, Option[String], Option[String])): Command.UnarchiveTeam = {
    val (teamId, tenantId, appId) = team
    Command.UnarchiveTeam(teamId, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun206(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun207(cursor: io.circe.HCursor, teamId: String): (String, Option[String], Option[String]) =
    (
      teamId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun208(team: (String, Option[String], Option[String])): Command.DeleteTeam = {
    val (teamId, tenantId, appId) = team
    Command.DeleteTeam(teamId, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun209(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun210(
    cursor: io.circe.HCursor,
    sourceTeamId: String,
  ): (String, Option[String], Option[String], Option[String]) =
    (
      sourceTeamId,
      cursor.get[String]("name").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun211(
    source: (String, Option[String], Option[String], Option[String]),
  ): Command.SaveAsTeam = {
    val (sourceTeamId, name, tenantId, appId) = source
    Command.SaveAsTeam(sourceTeamId, name, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun212(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun213(
    cursor: io.circe.HCursor,
    teamId: String,
  ): (String, Option[String], Option[String], Option[String]) =
    (
      teamId,
      cursor.get[String]("name").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun214(
    team: (String, Option[String], Option[String], Option[String]),
  ): Command.PromoteTeam = {
    val (teamId, name, tenantId, appId) = team
    Command.PromoteTeam(teamId, name, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun215(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun216(cursor: io.circe.HCursor, teamId: String): (String, Option[String], Option[String]) =
    (
      teamId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun217(team: (String, Option[String], Option[String])): Command.GetTeam = {
    val (teamId, tenantId, appId) = team
    Command.GetTeam(teamId, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun218(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun219(
    cursor: io.circe.HCursor,
    name: String,
  ): Either[String, Command.CreateAgent] =
    for {
      // projectId is required for CreateAgent. Every other field besides name is optional, and an
      // empty value is dropped to None.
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

  private def decodeCommandAnonfun2Anonfun2Anonfun220(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun221(cursor: io.circe.HCursor, agentId: String): (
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

  private def decodeCommandAnonfun2Anonfun2Anonfun222(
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
    // The tuple is passed to UpdateAgent by position, and most slots are Option[String]. Swapping
    // two of them still compiles, so this order must match both the tuple built above and
    // UpdateAgent's parameters.
    val (agentId, name, model, teamRole, teamId, taskBrief, systemPrompt, maxTurns, tenantId, appId) = agent
    Command.UpdateAgent(agentId, name, model, teamRole, teamId, taskBrief, systemPrompt, maxTurns, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun223(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun224(cursor: io.circe.HCursor, agentId: String): (String, Option[String], Option[String]) =
    (
      agentId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun225(agent: (String, Option[String], Option[String])): Command.ArchiveAgent = {
    val (agentId, tenantId, appId) = agent
    Command.ArchiveAgent(agentId, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun226(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun227(cursor: io.circe.HCursor, agentId: String): (String, Option[String], Option[String]) =
    (
      agentId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun228(agent: (String, Option[String], Option[String])): Command.UnarchiveAgent = {
    val (agentId, tenantId, appId) = agent
    Command.UnarchiveAgent(agentId, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun229(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun230(cursor: io.circe.HCursor, agentId: String): (String, Option[String], Option[String]) =
    (
      agentId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun231(agent: (String, Option[String], Option[String])): Command.DeleteAgent = {
    val (agentId, tenantId, appId) = agent
    Command.DeleteAgent(agentId, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun232(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun233(
    cursor: io.circe.HCursor,
    sourceAgentId: String,
  ): Either[String, Command.CloneAgent] =
    for {
      // CloneAgent requires a target teamId, while the clone's name is optional. An empty name
      // becomes None.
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

  private def decodeCommandAnonfun2Anonfun2Anonfun234(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun235(cursor: io.circe.HCursor, agentId: String): (String, Option[String], Option[String]) =
    (
      agentId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun236(agent: (String, Option[String], Option[String])): Command.GetAgent = {
    val (agentId, tenantId, appId) = agent
    Command.GetAgent(agentId, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun237(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun238(cursor: io.circe.HCursor, agentId: String): (String, Option[String], Option[String]) =
    (
      agentId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun239(agent: (String, Option[String], Option[String])): Command.StopAgentRun = {
    val (agentId, tenantId, appId) = agent
    Command.StopAgentRun(agentId, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun240(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun241(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun242(job: (String, Option[String], Option[String])): Command.PauseScheduledJob = {
    val (id, tenantId, appId) = job
    Command.PauseScheduledJob(id, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun243(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun244(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun245(job: (String, Option[String], Option[String])): Command.ResumeScheduledJob = {
    val (id, tenantId, appId) = job
    Command.ResumeScheduledJob(id, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun246(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun247(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun248(job: (String, Option[String], Option[String])): Command.CancelScheduledJob = {
    val (id, tenantId, appId) = job
    Command.CancelScheduledJob(id, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun249(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun250(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun251(job: (String, Option[String], Option[String])): Command.FireNowScheduledJob = {
    val (id, tenantId, appId) = job
    Command.FireNowScheduledJob(id, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun252(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun253(
    cursor: io.circe.HCursor,
    id: String,
  ): Either[String, Command.UpdateScheduledJobCron] =
    for {
      cronExpr <- cursor.get[String]("cronExpr").left.map(_.message)
      // No default timezone is applied on a cron update, so None is left for the command's
      // consumer to interpret.
      timezone = cursor.get[String]("timezone").toOption.filter(_.nonEmpty)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId    = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.UpdateScheduledJobCron(id, cronExpr, timezone, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun254(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun255(cursor: io.circe.HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun256(job: (String, Option[String], Option[String])): Command.ListScheduledJobRuns = {
    val (id, tenantId, appId) = job
    Command.ListScheduledJobRuns(id, tenantId, appId)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun257(failure: io.circe.DecodingFailure): String =
    failure.message

  /**
   * patchJson is optional on confirm, and an empty string is treated as absent.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun258(cursor: io.circe.HCursor, goalId: String): (String, Option[String], Option[String], Option[String]) =
    (
      goalId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
      cursor.get[String]("patchJson").toOption.filter(_.nonEmpty),
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun259(
    goal: (String, Option[String], Option[String], Option[String]),
  ): Command.ConfirmGoal = {
    val (goalId, tenantId, appId, patchJson) = goal
    Command.ConfirmGoal(goalId, tenantId, appId, patchJson)
  }

  private def decodeCommandAnonfun2Anonfun2Anonfun260(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun261(
    cursor: io.circe.HCursor,
    goalId: String,
  ): Either[String, Command.PatchGoal] =
    for {
      // patchJson is required here and must be a string, so {"patchJson": {...}} fails with the
      // decoder's message. In ConfirmGoal the same field is optional.
      patchJson <- cursor.get[String]("patchJson").left.map(_.message)
      tenantId  = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId     = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.PatchGoal(goalId, patchJson, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun262(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun263(
    cursor: io.circe.HCursor,
    goalId: String,
  ): Either[String, Command.SteerGoal] =
    for {
      // note is required. Unlike the optional fields, an empty note is kept as "".
      note     <- cursor.get[String]("note").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId    = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    } yield Command.SteerGoal(goalId, note, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun264(failure: io.circe.DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun265(
    cursor: io.circe.HCursor,
    sessionId: String,
  ): Either[String, Command.FollowUpRemove] =
    for {
      // itemId is the only field read for FollowUpRemove. No tenantId or appId is taken from the
      // cursor here.
      itemId <- cursor.get[String]("itemId").left.map(_.message)
    } yield decodeCommandAnonfun2Anonfun2Anonfun265Anonfun2(sessionId, itemId)

}
