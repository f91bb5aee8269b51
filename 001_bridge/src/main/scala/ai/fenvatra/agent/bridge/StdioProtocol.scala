package ai.fenvatra.agent.bridge

import io.circe.{DecodingFailure, HCursor, Json}
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command as ServerCommand

/**
 * Each helper receives a cursor on the command object plus an identifier the caller has already
 * extracted. Required fields go through `left.map(_.message)`, and the for-comprehension stops at
 * the first failure, so only that field's message is reported. Optional fields quietly fall back
 * when they are missing or have the wrong type.
 */
object StdioProtocol:

  /**
   * Only the failure message is kept. The cursor history of the DecodingFailure is not carried
   * into the String error.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun1(failure: DecodingFailure): String =
    failure.message

  /**
   * Only defaulted fields are read here, so this step cannot fail. The tuple is turned into the
   * command by the next helper.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun2(cursor: HCursor, sessionId: String): (String, Long, String, Option[Int]) =
    // Missing or mistyped optional fields never fail the attach. lastEventSeq falls back to 0 and
    // clientId to "cli". A limit of 0 or below becomes None, so both "limit":0 and "limit":-5 mean
    // no limit.
    val lastEventSeq = cursor.get[Long]("lastEventSeq").getOrElse(0L)
    val clientId = cursor.get[String]("clientId").getOrElse("cli")
    val limit = cursor.get[Int]("limit").toOption.filter(_ > 0)
    (sessionId, lastEventSeq, clientId, limit)

  private def decodeCommandAnonfun2Anonfun2Anonfun3(x: (String, Long, String, Option[Int])): ServerCommand.AttachSession =
    x match
      case (sessionId, lastEventSeq, clientId, limit) =>
        ServerCommand.AttachSession(
          sessionId = sessionId,
          lastEventSeq = lastEventSeq,
          clientId = clientId,
          limit = limit
        )

  private def decodeCommandAnonfun2Anonfun2Anonfun4(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun5(cursor: HCursor, sessionId: String): Either[String, ServerCommand.FetchSessionHistory] =
    for
      beforeTurnId <- cursor.get[String]("beforeTurnId").left.map(_.message)
      limit = cursor.get[Int]("limit").toOption.filter(_ > 0)
    yield ServerCommand.FetchSessionHistory(
      sessionId = sessionId,
      beforeTurnId = beforeTurnId,
      limit = limit
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun6(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun7(cursor: HCursor, sessionId: String): (String, String) =
    val clientId = cursor.get[String]("clientId").getOrElse("cli")
    (sessionId, clientId)

  private def decodeCommandAnonfun2Anonfun2Anonfun8(x: (String, String)): ServerCommand.DetachSession =
    x match
      case (sessionId, clientId) => ServerCommand.DetachSession(sessionId, clientId)

  private def decodeCommandAnonfun2Anonfun2Anonfun9(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun10(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SubmitUserMessage] =
    for
      // Required fields are checked in this order. When both clientMessageId and text are missing,
      // only the clientMessageId error is returned.
      clientMessageId <- cursor.get[String]("clientMessageId").left.map(_.message)
      text <- cursor.get[String]("text").left.map(_.message)
      agentId = cursor.get[String]("agentId").toOption
      useModel = cursor.get[String]("useModel").toOption
      // generateTitle defaults to false. thinking stays an Option, so an absent flag can be told
      // apart from an explicit false.
      generateTitle = cursor.get[Boolean]("generateTitle").getOrElse(false)
      // An empty mode or effort is treated as unset, the same as a missing field.
      mode = cursor.get[String]("mode").toOption.filter(_.nonEmpty)
      effort = cursor.get[String]("effort").toOption.filter(_.nonEmpty)
      thinking = cursor.get[Boolean]("thinking").toOption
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

  private def decodeCommandAnonfun2Anonfun2Anonfun11(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun12(cursor: HCursor, sessionId: String): Either[String, ServerCommand.MentionSuggest] =
    for
      prefix <- cursor.get[String]("prefix").left.map(_.message)
      requestId <- cursor.get[String]("requestId").left.map(_.message)
      // A missing or non-list `kinds` becomes None, while an empty array stays Some(Nil).
      kinds = cursor.get[List[String]]("kinds").toOption
      limit = cursor.get[Int]("limit").toOption.filter(_ > 0)
    yield ServerCommand.MentionSuggest(
      sessionId = sessionId,
      prefix = prefix,
      requestId = requestId,
      kinds = kinds,
      limit = limit
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun13(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun14(cursor: HCursor, sessionId: String): Either[String, ServerCommand.MentionResolve] =
    for
      // `refs` must be an array of strings. A single non-string element fails the whole command.
      refs <- cursor.get[List[String]]("refs").left.map(_.message)
      requestId <- cursor.get[String]("requestId").left.map(_.message)
    yield ServerCommand.MentionResolve(sessionId, refs, requestId)

  private def decodeCommandAnonfun2Anonfun2Anonfun15(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun16(cursor: HCursor, sessionId: String): Either[String, ServerCommand.TriggerAgent] =
    for
      agentId <- cursor.get[String]("agentId").left.map(_.message)
      triggerKey <- cursor.get[String]("triggerKey").left.map(_.message)
    yield ServerCommand.TriggerAgent(sessionId, agentId, triggerKey)

  private def decodeCommandAnonfun2Anonfun2Anonfun17(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun18(cursor: HCursor, sessionId: String): Either[String, ServerCommand.CancelRun] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
      // The default applies only when `reason` is missing or not a string. An empty string is
      // passed through unchanged.
      reason = cursor.get[String]("reason").getOrElse("cancelled by client")
    yield ServerCommand.CancelRun(
      sessionId = sessionId,
      runId = runId,
      reason = reason
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun19(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun20(cursor: HCursor, sessionId: String): Either[String, ServerCommand.RerunRun] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
    yield ServerCommand.RerunRun(sessionId, runId)

  private def decodeCommandAnonfun2Anonfun2Anonfun21(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun22(cursor: HCursor, sessionId: String): (String, String) =
    val reason = cursor.get[String]("reason").getOrElse("cancelled by client")
    (sessionId, reason)

  private def decodeCommandAnonfun2Anonfun2Anonfun23(x: (String, String)): ServerCommand.CancelSession =
    x match
      case (sessionId, reason) =>
        ServerCommand.CancelSession(
          sessionId = sessionId,
          reason = reason
        )

  private def decodeCommandAnonfun2Anonfun2Anonfun24(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun25(cursor: HCursor, sessionId: String): Either[String, ServerCommand.KillProc] =
    for
      procId <- cursor.get[String]("procId").left.map(_.message)
      // A missing reason defaults to "user_stopped", which differs from the cancel default.
      reason = cursor.get[String]("reason").getOrElse("user_stopped")
    yield ServerCommand.KillProc(
      sessionId = sessionId,
      procId = procId,
      reason = reason
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun26(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun27(cursor: HCursor, sessionId: String): Either[String, ServerCommand.AnswerQuestion] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
      questionId <- cursor.get[String]("questionId").left.map(_.message)
    yield
      // These reads run only after runId and questionId decode. A missing or non-string value is
      // treated like a blank one after trimming: both become None.
      val selected = cursor.get[String]("selectedOptionId").toOption.map(_.trim).filter(_.nonEmpty)
      val custom = cursor.get[String]("customText").toOption.map(_.trim).filter(_.nonEmpty)
      val legacy = cursor.get[String]("answer").toOption.map(_.trim).filter(_.nonEmpty)
      // Without the new fields, fall back to the legacy `answer`, where a "custom:" prefix marks free text.
      val (selectedOptionId, customText) =
        // The new fields win whenever either is present, and the legacy `answer` is then ignored.
        // Example: `answer` "custom:blue" with no new fields gives customText "blue". `answer`
        // "opt-2" gives selectedOptionId "opt-2". The prefix is stripped after trimming, so any
        // spaces that follow "custom:" stay in customText.
        if selected.isDefined || custom.isDefined then (selected, custom)
        else legacy match
          case Some(a) if a.startsWith("custom:") => (None, Some(a.stripPrefix("custom:")))
          case Some(a) => (Some(a), None)
          case None => (None, None)
      ServerCommand.AnswerQuestion(
        sessionId = sessionId,
        runId = runId,
        questionId = questionId,
        selectedOptionId = selectedOptionId,
        customText = customText
      )

  private def decodeCommandAnonfun2Anonfun2Anonfun28(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun29(cursor: HCursor, sessionId: String): Either[String, ServerCommand.AnswerQuestionBatch] =
    for
      rpcId <- cursor.get[String]("rpcId").left.map(_.message)
    yield
      // A missing or non-boolean `cancelled` counts as false, so a batch is cancelled only by an
      // explicit JSON true.
      val cancelled = cursor.get[Boolean]("cancelled").toOption.getOrElse(false)
      val answers =
        // A missing or non-array `answers` yields Nil. Entries without a non-blank string `id` are
        // dropped without error. A non-list `selected` becomes Nil, and a blank `custom` becomes
        // None. Example: [{"id":" q1 ","selected":["a"]},{"selected":["b"]}] yields one answer,
        // for "q1".
        cursor.downField("answers").as[List[Json]].toOption.getOrElse(Nil).flatMap: j =>
          j.hcursor.get[String]("id").toOption.map(_.trim).filter(_.nonEmpty).map: qid =>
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

  private def decodeCommandAnonfun2Anonfun2Anonfun30(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun31(cursor: HCursor, sessionId: String): Either[String, ServerCommand.DecideApproval] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
      approvalId <- cursor.get[String]("approvalId").left.map(_.message)
      // `approved` must be a JSON boolean, so the string "true" is rejected with a decoding error.
      approved <- cursor.get[Boolean]("approved").left.map(_.message)
      // Unlike other optional strings, an empty reason is kept as Some("").
      reason = cursor.get[String]("reason").toOption
    yield ServerCommand.DecideApproval(
      sessionId = sessionId,
      runId = runId,
      approvalId = approvalId,
      approved = approved,
      reason = reason
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun32(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun33(cursor: HCursor, sessionId: String): Either[String, ServerCommand.PauseRun] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
    yield ServerCommand.PauseRun(sessionId, runId)

  private def decodeCommandAnonfun2Anonfun2Anonfun34(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun35(cursor: HCursor, sessionId: String): Either[String, ServerCommand.ResumeRun] =
    for
      runId <- cursor.get[String]("runId").left.map(_.message)
    yield ServerCommand.ResumeRun(sessionId, runId)

  private def decodeCommandAnonfun2Anonfun2Anonfun36(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun37(cursor: HCursor, sessionId: String): Either[String, ServerCommand.PauseAgent] =
    for
      agentId <- cursor.get[String]("agentId").left.map(_.message)
    yield ServerCommand.PauseAgent(sessionId, agentId)

  private def decodeCommandAnonfun2Anonfun2Anonfun38(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun39(cursor: HCursor, sessionId: String): Either[String, ServerCommand.ResumeAgent] =
    for
      agentId <- cursor.get[String]("agentId").left.map(_.message)
    yield ServerCommand.ResumeAgent(sessionId, agentId)

  private def decodeCommandAnonfun2Anonfun2Anonfun40(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun41(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SetMode] =
    for
      mode <- cursor.get[String]("mode").left.map(_.message)
    yield ServerCommand.SetMode(sessionId, mode)

  private def decodeCommandAnonfun2Anonfun2Anonfun42(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun43(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SetEngineKind] =
    for
      // `engineId` is read only when `kind` is missing or not a string. When both fail, the
      // reported message is the one from `engineId`, because `orElse` keeps the second result.
      kind <- cursor.get[String]("kind").orElse(cursor.get[String]("engineId")).left.map(_.message)
    yield ServerCommand.SetEngineKind(sessionId, kind)

  private def decodeCommandAnonfun2Anonfun2Anonfun44(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun45(cursor: HCursor, method: String): (String, String, Option[String], Option[String]) =
    // The payload is re-serialized compactly instead of being decoded. A missing field becomes
    // "{}", while an explicit JSON null is present and becomes "null".
    val payloadJson = cursor.downField("payload").focus.map(_.noSpaces).getOrElse("{}")
    // Empty strings are treated the same as absent fields.
    val sessionId = cursor.get[String]("sessionId").toOption.filter(_.nonEmpty)
    val requestId = cursor.get[String]("requestId").toOption.filter(_.nonEmpty)
    (method, payloadJson, sessionId, requestId)

  private def decodeCommandAnonfun2Anonfun2Anonfun46(x: (String, String, Option[String], Option[String])): ServerCommand.DshCall =
    x match
      case (method, payloadJson, sessionId, requestId) =>
        ServerCommand.DshCall(
          method = method,
          payloadJson = payloadJson,
          sessionId = sessionId,
          requestId = requestId
        )

  private def decodeCommandAnonfun2Anonfun2Anonfun47(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun48(cursor: HCursor, sessionId: String): Either[String, ServerCommand.DshSteer] =
    for
      text <- cursor.get[String]("text").left.map(_.message)
    yield ServerCommand.DshSteer(
      sessionId = sessionId,
      text = text,
      images = decodeImages(cursor.downField("images"))
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun49(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun50(cursor: HCursor, sessionId: String): Either[String, ServerCommand.DshQueue] =
    for
      itemId <- cursor.get[String]("itemId").left.map(_.message)
      action <- cursor.get[String]("action").left.map(_.message)
      // An empty text becomes None, the same as a missing one.
      text = cursor.get[String]("text").toOption.filter(_.nonEmpty)
    yield ServerCommand.DshQueue(
      sessionId = sessionId,
      itemId = itemId,
      action = action,
      text = text
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun51(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun52(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SetModelSettings] =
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

  private def decodeCommandAnonfun2Anonfun2Anonfun53(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun54(cursor: HCursor, sessionId: String): (String, String) =
    val clientId = cursor.get[String]("clientId").getOrElse("cli")
    (sessionId, clientId)

  /**
   * The cursor is passed in again because the required field is decoded only after the defaulted
   * clientId.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun55(cursor: HCursor, x: (String, String)): Either[String, ServerCommand.Ack] =
    x match
      case (sessionId, clientId) =>
        for
          // Here `lastEventSeq` is required, unlike AttachSession where it defaults to 0. An Ack
          // without a sequence therefore fails instead of acknowledging from the start.
          lastEventSeq <- cursor.get[Long]("lastEventSeq").left.map(_.message)
        yield ServerCommand.Ack(sessionId, clientId, lastEventSeq)

  private def decodeCommandAnonfun2Anonfun2Anonfun56(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun57(cursor: HCursor, sessionId: String): (String, String, Long) =
    val clientId = cursor.get[String]("clientId").getOrElse("cli")
    // When `atMillis` is missing or not a Long, the decoder's own clock is used. The heartbeat
    // then records the time it was decoded, not the time it was sent.
    val atMillis = cursor.get[Long]("atMillis").getOrElse(System.currentTimeMillis())
    (sessionId, clientId, atMillis)

  private def decodeCommandAnonfun2Anonfun2Anonfun58(x: (String, String, Long)): ServerCommand.Heartbeat =
    x match
      case (sessionId, clientId, atMillis) =>
        ServerCommand.Heartbeat(
          sessionId = sessionId,
          clientId = clientId,
          atMillis = atMillis
        )

  private def decodeCommandAnonfun2Anonfun2Anonfun59(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun60(cursor: HCursor, sessionId: String): Either[String, ServerCommand.FetchAgentTimeline] =
    for
      agentId <- cursor.get[String]("agentId").left.map(_.message)
    yield ServerCommand.FetchAgentTimeline(sessionId, agentId)

  private def decodeCommandAnonfun2Anonfun2Anonfun61(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun62(path: String): ServerCommand.RegisterWorkspace =
    ServerCommand.RegisterWorkspace(path)

  private def decodeCommandAnonfun2Anonfun2Anonfun63(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun64(workspaceId: String): ServerCommand.UnregisterWorkspace =
    ServerCommand.UnregisterWorkspace(workspaceId)

  private def decodeCommandAnonfun2Anonfun2Anonfun65(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun66(cursor: HCursor, sessionId: String): Either[String, ServerCommand.BindSessionWorkspace] =
    for
      workspaceId <- cursor.get[String]("workspaceId").left.map(_.message)
    yield ServerCommand.BindSessionWorkspace(sessionId, workspaceId)

  private def decodeCommandAnonfun2Anonfun2Anonfun67(failure: DecodingFailure): String =
    failure.message

  /**
   * The string key here is a workspaceId, not a sessionId. An empty title or taskId becomes None.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun68(cursor: HCursor, workspaceId: String): (String, Option[String], Option[String]) =
    val title = cursor.get[String]("title").toOption.filter(_.nonEmpty)
    val taskId = cursor.get[String]("taskId").toOption.filter(_.nonEmpty)
    (workspaceId, title, taskId)

  private def decodeCommandAnonfun2Anonfun2Anonfun69(x: (String, Option[String], Option[String])): ServerCommand.NewSession =
    x match
      case (workspaceId, title, taskId) => ServerCommand.NewSession(workspaceId, title, taskId)

  private def decodeCommandAnonfun2Anonfun2Anonfun70(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun71(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SetSessionTitle] =
    for
      title <- cursor.get[String]("title").left.map(_.message)
      // An empty tenantId or appId is treated as absent.
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield ServerCommand.SetSessionTitle(
      sessionId = sessionId,
      title = title,
      tenantId = tenantId,
      appId = appId
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun72(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun73(cursor: HCursor, sessionId: String): Either[String, ServerCommand.SetSessionSummary] =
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

  private def decodeCommandAnonfun2Anonfun2Anonfun74(failure: DecodingFailure): String =
    failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun75(cursor: HCursor, sessionId: String): Either[String, ServerCommand.UpdateSessionStatus] =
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

  private def decodeCommandAnonfun2Anonfun2Anonfun76(value: String): Boolean =
    value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun77(failure: DecodingFailure): String =
    failure.message

  /**
   * activePath and defaultPath are not checked against openPaths. An empty string in either
   * becomes None.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun78(cursor: HCursor, openPaths: List[String]): (List[String], Option[String], Option[String]) =
    val activePath = cursor.get[String]("activePath").toOption.filter(_.nonEmpty)
    val defaultPath = cursor.get[String]("defaultPath").toOption.filter(_.nonEmpty)
    (openPaths, activePath, defaultPath)

  private def decodeCommandAnonfun2Anonfun2Anonfun79(x: (List[String], Option[String], Option[String])): ServerCommand.SetOpenProjectSet =
    x match
      case (openPaths, activePath, defaultPath) =>
        ServerCommand.SetOpenProjectSet(
          openPaths = openPaths,
          activePath = activePath,
          defaultPath = defaultPath
        )

end StdioProtocol
