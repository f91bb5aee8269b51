package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.channel.AgentAttachProtocol
import io.circe.*
import io.circe.parser.parse

object StdioProtocol:

  private def decodeCommandAnonfun2Anonfun2Anonfun265Anonfun2(sessionId: String, itemId: String): AgentAttachProtocol.Command.FollowUpRemove =
    AgentAttachProtocol.Command.FollowUpRemove(sessionId, itemId)

  /**
   * Keeps only the failure message text and drops the cursor history, so errors carry no JSON
   * path.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun266(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun267(cursor: HCursor, sessionId: String): Either[String, AgentAttachProtocol.Command.FollowUpUpdate] =
    for
      // The for-comprehension stops at the first missing field. Only that field's message is
      // reported, even when text is also missing.
      itemId <- cursor.get[String]("itemId").left.map(_.message)
      text <- cursor.get[String]("text").left.map(_.message)
    yield followUpUpdate(sessionId, itemId, text)

  private def followUpUpdate(sessionId: String, itemId: String, text: String) =
    AgentAttachProtocol.Command.FollowUpUpdate(sessionId, itemId, text)

  private def decodeCommandAnonfun2Anonfun2Anonfun268(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun269(cursor: HCursor, sessionId: String): Either[String, AgentAttachProtocol.Command.FollowUpReorder] =
    for
      // Indices are taken as given, with no range or sign check. Both must be JSON integers that
      // fit in an Int.
      fromIndex <- cursor.get[Int]("fromIndex").left.map(_.message)
      toIndex <- cursor.get[Int]("toIndex").left.map(_.message)
    yield followUpReorder(sessionId, fromIndex, toIndex)

  private def followUpReorder(sessionId: String, fromIndex: Int, toIndex: Int) =
    AgentAttachProtocol.Command.FollowUpReorder(sessionId, fromIndex, toIndex)

  private def decodeCommandAnonfun2Anonfun2Anonfun270(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun271(cursor: HCursor, sessionId: String): Either[String, AgentAttachProtocol.Command.FollowUpPause] =
    // paused must be a JSON boolean; a string such as "true" is rejected.
    cursor.get[Boolean]("paused").left.map(_.message).map(paused => followUpPause(sessionId, paused))

  private def followUpPause(sessionId: String, paused: Boolean) =
    AgentAttachProtocol.Command.FollowUpPause(sessionId, paused)

  private def decodeCommandAnonfun2Anonfun2Anonfun272(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun273(cursor: HCursor, sessionId: String): Either[String, AgentAttachProtocol.Command.InterruptWithMessage] =
    for
      text <- cursor.get[String]("text").left.map(_.message)
      clientMessageId <- cursor.get[String]("clientMessageId").left.map(_.message)
    yield interruptWithMessage(sessionId, text, interruptOptions(cursor, clientMessageId))

  private def interruptOptions(cursor: HCursor, clientMessageId: String) =
    // A missing or non-integer hardTimeoutMs falls back to 10000 ms and never fails the command. A
    // negative or zero value passes through unchanged.
    val hardTimeoutMs = cursor.get[Long]("hardTimeoutMs").toOption.getOrElse(10000L)
    // An empty string is treated like an absent field, so callers can send "" to mean "not set".
    // The same applies to useModel and effort.
    val itemId = cursor.get[String]("itemId").toOption.filter(_.nonEmpty)
    val useModel = cursor.get[String]("useModel").toOption.filter(_.nonEmpty)
    val effort = cursor.get[String]("effort").toOption.filter(_.nonEmpty)
    // Unlike the string options, thinking has no emptiness rule. A value that is not a boolean
    // becomes None instead of an error.
    val thinking = cursor.get[Boolean]("thinking").toOption
    (clientMessageId, hardTimeoutMs, itemId, useModel, effort, thinking)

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

  private def decodeCommandAnonfun2Anonfun2Anonfun274(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun275(cursor: HCursor, sessionId: String): (String, String) =
    // Missing or non-string reason defaults to "user_stopped", so this decoder cannot fail on the
    // reason field.
    val reason = cursor.get[String]("reason").getOrElse("user_stopped")
    (sessionId, reason)

  private def decodeCommandAnonfun2Anonfun2Anonfun276(args: (String, String)): AgentAttachProtocol.Command.CancelAssociated =
    val (sessionId, reason) = args
    AgentAttachProtocol.Command.CancelAssociated(sessionId, reason)

  private def decodeCommandAnonfun2Anonfun2Anonfun277(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun278(cursor: HCursor, sessionId: String): Either[String, AgentAttachProtocol.Command.SteerMsg] =
    // text is required and may be empty. runId and agentId are optional, and an empty value is
    // dropped.
    cursor.get[String]("text").left.map(_.message).map { text =>
      AgentAttachProtocol.Command.SteerMsg(
        sessionId,
        text,
        cursor.get[String]("runId").toOption.filter(_.nonEmpty),
        cursor.get[String]("agentId").toOption.filter(_.nonEmpty)
      )
    }

  private def decodeCommandAnonfun2Anonfun2Anonfun279(failure: DecodingFailure): String = failure.message

  // Goal id plus the optional, non-empty tenant and app scope.
  private def goalScope(cursor: HCursor, goalId: String): (String, Option[String], Option[String]) =
    (goalId,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty))

  /**
   * Like the other goal commands below, this one only reads the optional scope. Nothing in the
   * scope can fail.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun280(cursor: HCursor, goalId: String): (String, Option[String], Option[String]) =
    goalScope(cursor, goalId)

  private def decodeCommandAnonfun2Anonfun2Anonfun281(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.GoalStatus =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.GoalStatus(id, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun282(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun283(cursor: HCursor, goalId: String): (String, Option[String], Option[String]) =
    goalScope(cursor, goalId)

  private def decodeCommandAnonfun2Anonfun2Anonfun284(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.EscalateResume =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.EscalateResume(id, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun285(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun286(cursor: HCursor, goalId: String): (String, Option[String], Option[String]) =
    goalScope(cursor, goalId)

  private def decodeCommandAnonfun2Anonfun2Anonfun287(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.EscalateFail =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.EscalateFail(id, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun288(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun289(cursor: HCursor, goalId: String): (String, Option[String], Option[String]) =
    goalScope(cursor, goalId)

  private def decodeCommandAnonfun2Anonfun2Anonfun290(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.PauseGoal =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.PauseGoal(id, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun291(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun292(cursor: HCursor, goalId: String): (String, Option[String], Option[String]) =
    goalScope(cursor, goalId)

  private def decodeCommandAnonfun2Anonfun2Anonfun293(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.ResumeGoal =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.ResumeGoal(id, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun294(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun295(cursor: HCursor, goalId: String): (String, Option[String], Option[String]) =
    goalScope(cursor, goalId)

  private def decodeCommandAnonfun2Anonfun2Anonfun296(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.CancelGoal =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.CancelGoal(id, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun297(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun298(cursor: HCursor, goalId: String): (String, Option[String], Option[String]) =
    goalScope(cursor, goalId)

  private def decodeCommandAnonfun2Anonfun2Anonfun299(scope: (String, Option[String], Option[String])): AgentAttachProtocol.Command.DeleteGoal =
    val (id, tenantId, appId) = scope
    AgentAttachProtocol.Command.DeleteGoal(id, tenantId, appId)

  /**
   * Predicate used to reject empty strings.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun300(s: String): Boolean = s.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun301(s: String): Boolean = s.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun302(s: String): Boolean = s.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun303(s: String): Boolean = s.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun304(failure: DecodingFailure): String = failure.message

  /**
   * The id is supplied by the caller. The three scope fields never cause a failure, and empty
   * values become None.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun305(cursor: HCursor, changeId: String): AgentAttachProtocol.Command.GetReviewChange =
    AgentAttachProtocol.Command.GetReviewChange(
      changeId,
      cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
      cursor.get[String]("sessionId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun306(s: String): Boolean = s.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun307(s: String): Boolean = s.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun308(s: String): Boolean = s.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun309(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun310(cursor: HCursor, path: String): AgentAttachProtocol.Command.GetFileReviewDiff =
    AgentAttachProtocol.Command.GetFileReviewDiff(
      path,
      cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
      cursor.get[String]("sessionId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun311(failure: DecodingFailure): String = failure.message

  /**
   * The change ids arrive already decoded.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun312(cursor: HCursor, changeIds: Vector[String]): Either[String, AgentAttachProtocol.Command.KeepChanges] =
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

  private def decodeCommandAnonfun2Anonfun2Anonfun313(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun314(cursor: HCursor, target: String): Either[String, AgentAttachProtocol.Command.PreviewRevert] =
    // A missing or non-numeric revision fails the command. A changeIds value that is absent, or
    // has a non-string element, becomes an empty vector.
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

  private def decodeCommandAnonfun2Anonfun2Anonfun315(failure: DecodingFailure): String = failure.message

  /**
   * force defaults to false when it is absent or not a boolean.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun316(cursor: HCursor, previewId: String): AgentAttachProtocol.Command.ApplyRevert =
    AgentAttachProtocol.Command.ApplyRevert(
      previewId,
      cursor.get[Boolean]("force").getOrElse(false),
      cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
      cursor.get[String]("sessionId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun317(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun318(cursor: HCursor, restoreId: String): AgentAttachProtocol.Command.RedoRevert =
    AgentAttachProtocol.Command.RedoRevert(
      restoreId,
      cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
      cursor.get[String]("sessionId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun319(failure: DecodingFailure): String = failure.message

  /**
   * With no path, or an empty one, the path is None.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun320(cursor: HCursor, requestId: String): AgentAttachProtocol.Command.ListHostDir =
    AgentAttachProtocol.Command.ListHostDir(
      requestId,
      cursor.get[String]("path").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun321(failure: DecodingFailure): String = failure.message

  /**
   * parent and name are required, but empty strings pass. Only presence and type are checked here.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun322(cursor: HCursor, requestId: String): Either[String, AgentAttachProtocol.Command.CreateHostDir] =
    for
      parent <- cursor.get[String]("parent").left.map(_.message)
      name <- cursor.get[String]("name").left.map(_.message)
    yield AgentAttachProtocol.Command.CreateHostDir(requestId, parent, name)

  private def decodeCommandAnonfun2Anonfun2Anonfun323(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun324(cursor: HCursor, requestId: String): Either[String, AgentAttachProtocol.Command.ListWorkspaceDir] =
    // workspaceId is required but may be empty, whereas the optional fields below drop empty
    // strings.
    cursor.get[String]("workspaceId").left.map(_.message).map { workspaceId =>
      AgentAttachProtocol.Command.ListWorkspaceDir(
        requestId,
        workspaceId,
        cursor.get[String]("relativePath").toOption.filter(_.nonEmpty),
        cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      )
    }

  private def decodeCommandAnonfun2Anonfun2Anonfun325(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun326(cursor: HCursor, requestId: String): Either[String, AgentAttachProtocol.Command.GetWorkspaceFile] =
    // workspaceId is checked before relativePath, so when both are missing the error names
    // workspaceId.
    for
      workspaceId <- cursor.get[String]("workspaceId").left.map(_.message)
      relativePath <- cursor.get[String]("relativePath").left.map(_.message)
    yield AgentAttachProtocol.Command.GetWorkspaceFile(
      requestId, workspaceId, relativePath, cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun327(failure: DecodingFailure): String = failure.message

  /**
   * mtime and bytes are optional. A non-numeric value is read as None rather than rejected.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun328(cursor: HCursor, requestId: String): Either[String, AgentAttachProtocol.Command.SaveWorkspaceFile] =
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

  private def decodeCommandAnonfun2Anonfun2Anonfun329(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun330(cursor: HCursor, requestId: String): Either[String, AgentAttachProtocol.Command.GitWorkspaceStatus] =
    cursor.get[String]("workspaceId").left.map(_.message).map { workspaceId =>
      AgentAttachProtocol.Command.GitWorkspaceStatus(
        requestId,
        workspaceId,
        cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      )
    }

  /**
   * The type key is prepended to the given fields, so it comes first in the resulting object.
   */
  def event(eventType: String, fields: (String, Json)*): Json =
    Json.fromJsonObject(JsonObject.fromIterable(("type" -> Json.fromString(eventType)) +: fields))

  /**
   * The field order follows the Map's iteration order, which is not insertion order once the map
   * has more than four entries.
   */
  def stringFields(fields: Map[String, String]): Json =
    Json.fromFields(fields.toVector.map { case (key, value) => key -> Json.fromString(value) })

  def bool(value: Boolean): Json = Json.fromBoolean(value)
  def str(value: String): Json = Json.fromString(value)
  def num(value: Long): Json = Json.fromLong(value)

  /**
   * A missing or non-array value yields Nil. An entry without a non-empty mediaType and data is
   * silently dropped instead of failing the whole command.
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
   * kind and locator are required, but empty strings are accepted. The three optional fields are
   * kept even when empty, unlike most optional strings in this file.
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
   * planId is trimmed before the emptiness check, so " p1 " becomes "p1" and "   " yields None for
   * the whole payload. A missing name becomes "".
   */
  private def decodePlanBuild(c: ACursor): Option[AgentAttachProtocol.PlanBuildPayload] =
    val planId = c.get[String]("planId").toOption.map(_.trim).filter(_.nonEmpty)
    planId.map(id =>
      AgentAttachProtocol.PlanBuildPayload(
        planId = id,
        name = c.get[String]("name").toOption.map(_.trim).getOrElse("")
      ))

  /**
   * This has the same shape as goalScope, except that a missing id turns into Left instead of
   * being supplied by the caller.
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
   * name and teamRole are trimmed and must be non-empty, or the member is dropped. taskBrief and
   * model are not trimmed, so a whitespace-only brief is kept.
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
