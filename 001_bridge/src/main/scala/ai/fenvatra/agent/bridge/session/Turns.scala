/*
 * Rebuilds displayable conversation turns from persisted session lines. Message rows with a
 * persistable role are kept, and turns marked as superseded are dropped. The rows are then
 * replayed in order against mutable per-turn state. User rows close the previous turn and open a
 * new one; assistant rows append steps (reasoning, tools, text, plans). Goal rows become
 * standalone turns, and tool rows merge their results into earlier tool calls by call id. The
 * windowing methods page over the finished list, newest first or before a given turn.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.prompt.EnvironmentBlocks
import io.circe.parser.parse

import scala.collection.mutable
import scala.util.matching.Regex

/**
 * Replay persisted session lines into [[RestoredTurn]]s.
 *
 * <p>Turn boundaries are user messages. Assistant reasoning is read from the
 * assistant row itself (<code>reasoning</code>, or the <code>thinking</code> field of its JSON content).
 */
object Turns:

  def restoredTurns(lines: List[SessionLine]): List[RestoredTurn] =
    // Superseded turns are pruned before replay, so a replaced exchange never reaches the state
    // machine below.
    val records = dropSupersededTurns(activeMessageRecords(lines))
    val turns   = mutable.ListBuffer.empty[RestoredTurn]

    // Per-turn state, filled by a user row, extended by assistant and tool rows, and reset by
    // flushTurn.
    var currentUser: Option[String]      = None
    var currentUserId: Option[String]    = None
    var currentUserOrigin: Option[String]    = None
    var currentUserMessageType: Option[String] = None
    var currentPlanId: Option[String]      = None
    var currentPlanName: Option[String]    = None
    var currentUserSupersedes: Option[String] = None
    var currentUserSupersedesFailed = false
    var currentFailed                    = false
    var steps                           = List.empty[RestoredStep]
    // turnIndex counts every emitted turn, goal turns included, and feeds fallback ids. toolIndex
    // restarts per turn; for example, the second generated tool id in the third turn is
    // restored_tool_2_2.
    var turnIndex                        = 0
    var toolIndex                        = 0
    var pendingReasoning: Option[String] = None

    // Returns any reasoning held from reasoning-only rows and clears it, so it is attached to
    // exactly one step.
    def takePendingReasoning(): Option[String] =
      val p = pendingReasoning
      pendingReasoning = None
      p

    def nextToolId(): String =
      toolIndex += 1
      s"restored_tool_${turnIndex}_$toolIndex"

    // Pending reasoning becomes a trailing step first. A turn is emitted only when a user row is
    // open; otherwise the collected steps are discarded by the reset below. Thinking and assistant
    // text join the trimmed, non-empty step values with newlines, and the tool list flattens all
    // steps.
    def flushTurn(): Unit =
      takePendingReasoning().foreach(r => steps = steps :+ RestoredStep(reasoning = Some(r)))
      currentUser.foreach: userText =>
        val flatTools = steps.flatMap(_.tools)
        val parts     = steps.flatMap(_.reasoning).map(_.trim).filter(_.nonEmpty)
        val thinking  = if parts.isEmpty then None else Some(parts.mkString("\n"))
        val texts     = steps.flatMap(_.text).map(_.trim).filter(_.nonEmpty)
        val assistantText = texts.mkString("\n")
        val turnId =
          // An empty or missing user row id falls back to restored_<turnIndex>.
          currentUserId.filter(_.nonEmpty).getOrElse(s"restored_$turnIndex")
        turns += RestoredTurn(
          turnId,
          userText,
          assistantText,
          thinking,
          flatTools,
          None,
          steps,
          currentUserOrigin,
          currentUserMessageType,
          currentPlanId,
          currentPlanName,
          currentUserSupersedes,
          currentUserSupersedesFailed,
          failed        = currentFailed,
        )
        turnIndex += 1
      currentUser = None
      currentUserId = None
      currentUserOrigin = None
      currentUserMessageType = None
      currentPlanId = None
      currentPlanName = None
      currentUserSupersedes = None
      currentUserSupersedesFailed = false
      currentFailed = false
      steps = Nil
      toolIndex = 0
      pendingReasoning = None

    // A tool result with no matching call is attached to the last step, or to a new step if the
    // turn has none yet.
    def appendOrphanTool(tool: RestoredTool): Unit =
      val clipped = tool.copy(summary = clipToolSummary(tool.tool, tool.summary))
      if steps.isEmpty then steps = List(RestoredStep(tools = List(clipped)))
      else
        val last = steps.last
        steps = steps.init :+ last.copy(tools = last.tools :+ clipped)

    // With a usable call id, the latest step holding that id is updated in place. The incoming
    // name wins unless it is empty or the placeholder "tool", and the incoming status wins when
    // non-empty. The clipped incoming summary replaces the old one only if present. An unmatched
    // id is appended as an orphan under the trimmed id.
    def mergeToolResult(callId: Option[String], tool: RestoredTool): Unit =
      callId.map(_.trim).filter(_.nonEmpty) match
        case Some(id) =>
          val stepIdx = steps.lastIndexWhere(_.tools.exists(_.id == id))
          if stepIdx < 0 then appendOrphanTool(tool.copy(id = id))
          else
            val step   = steps(stepIdx)
            val merged = step.tools.map:
              case t if t.id == id =>
                val name =
                  if tool.tool.nonEmpty && tool.tool != "tool" then tool.tool
                  else t.tool
                val status = Option(tool.status).filter(_.nonEmpty).getOrElse(t.status)
                val summary = clipToolSummary(name, tool.summary).orElse(t.summary)
                t.copy(tool = name, status = status, summary = summary)
              case t => t
            steps = steps.updated(stepIdx, step.copy(tools = merged))
        case None =>
          appendOrphanTool(tool)

    // Each row is destructured positionally; the third field is not used here.
    for MessageRecord(
          role,
          content,
          _,
          toolCalls,
          reasoning,
          toolCallId,
          toolStatus,
          id,
          origin,
          messageType,
          payloadJson,
          status,
        ) <- records
    do
      role match
        case "user" =>
          // A user row is a turn boundary, so the open turn is closed before the new one starts.
          flushTurn()
          currentUser = Some(EnvironmentBlocks.extractQuery(content))
          currentUserId = id
          currentUserOrigin = origin.map(_.trim).filter(_.nonEmpty)
          currentUserMessageType = messageType.map(_.trim).filter(_.nonEmpty)
          val payload =
            payloadJson.flatMap(p => parse(p).toOption)
          // The payload is parsed once; missing or invalid JSON leaves every payload-derived field
          // empty.
          currentPlanId =
            payload.flatMap(_.hcursor.get[String]("plan_id").toOption)
              .map(_.trim).filter(_.nonEmpty)
          // For plan_build rows without a payload name, the content minus its fixed leading prefix
          // is used as the plan name.
          currentPlanName =
            payload.flatMap(_.hcursor.get[String]("name").toOption)
              .map(_.trim).filter(_.nonEmpty)
              .orElse(
                if messageType.contains("plan_build") then
                  Some(content.stripPrefix("执行计划：").trim).filter(_.nonEmpty)
                else None
              )
          currentUserSupersedes =
            payload.flatMap(_.hcursor.get[String]("supersedes").toOption)
              .map(_.trim).filter(_.nonEmpty)
          // The failed flag counts only when a supersedes target is actually present.
          currentUserSupersedesFailed =
            currentUserSupersedes.isDefined &&
              payload
                .flatMap(_.hcursor.get[Boolean]("supersedesFailed").toOption)
                .getOrElse(false)

        case "assistant" if messageType.contains("plan") =>
          // Held reasoning is emitted before the plan step so that step order matches row order.
          takePendingReasoning().foreach(r =>
            steps = steps :+ RestoredStep(reasoning = Some(r))
          )
          val planId = id.filter(_.nonEmpty).getOrElse("")
          val payloadRaw = payloadJson.getOrElse("{}")
          val plan = parse(payloadRaw).toOption
            .map: j =>
              val c = j.hcursor
              RestoredPlan(
                planId = planId,
                name = c.get[String]("name").toOption.getOrElse(content),
                overview = c.get[String]("overview").toOption.getOrElse(""),
                todosJson =
                  c.downField("todos").focus.map(_.noSpaces).getOrElse("[]"),
                body = c.get[String]("body").toOption.getOrElse(""),
                payloadJson = payloadRaw,
              )
            .getOrElse(
              RestoredPlan(planId = planId, name = content, payloadJson = payloadRaw)
            )
          // A plan arriving with no open user turn opens one with empty user text, so flushTurn
          // still emits it under the plan row's id.
          if currentUser.isEmpty then
            currentUser = Some("")
            currentUserId = id
          steps = steps :+ RestoredStep(plan = Some(plan))

        case "assistant"
            if messageType.exists(t => t == "goal_outcome" || t == "goal_step_conclusion") =>
          // Goal rows close any open turn and form a standalone turn with empty user text. Their
          // goal fields are the trimmed, non-empty string fields of the payload.
          flushTurn()
          takePendingReasoning()
          val payload = payloadJson.flatMap(p => parse(p).toOption).map(_.hcursor)
          def field(k: String) =
            payload.flatMap(_.get[String](k).toOption).map(_.trim).filter(_.nonEmpty)
          val text = extractFinalAnswer(content).map(_.trim).filter(_.nonEmpty).getOrElse(content.trim)
          turns += RestoredTurn(
            id.filter(_.nonEmpty).getOrElse(s"restored_goal_$turnIndex"),
            "",
            text,
            None,
            Nil,
            None,
            if text.nonEmpty then List(RestoredStep(text = Some(text)))
            else Nil,
            assistantMessageType = messageType,
            goalId = field("goal_id"),
            goalStatus = field("goal_status"),
            goalStepId = field("step_id"),
            goalAgentName = field("agent_name"),
            goalVerdict = field("verdict"),
          )
          // Advancing the index keeps the next fallback id distinct from this one.
          turnIndex += 1

        case "assistant" =>
          val rowReasoning = reasoning.map(_.trim).filter(_.nonEmpty)
          // A single failed assistant row marks the whole turn as failed.
          if isFailed(status) then currentFailed = true
          // Tool calls without an id get a generated one, and those without a status default to
          // success.
          val stepTools = toolCalls.toList.flatten.map: tc =>
            RestoredTool(
              tc.id.map(_.trim).filter(_.nonEmpty).getOrElse(nextToolId()),
              tc.name,
              tc.arguments,
              tc.status.filter(_.nonEmpty).getOrElse("success"),
              tc.summary.filter(_.nonEmpty),
            )
          val answer = extractFinalAnswer(content).map(_.trim).filter(_.nonEmpty)
          // A row with reasoning only is held rather than stored. For example, rows with reasoning
          // a and then b leave a\nb pending for the next step.
          val reasoningOnly = answer.isEmpty && stepTools.isEmpty && rowReasoning.isDefined
          if reasoningOnly then
            pendingReasoning = Some((pendingReasoning.toList ++ rowReasoning.toList).mkString("\n")).filter(_.nonEmpty)
          else
            // Pending reasoning is consumed only when the row has none of its own. Otherwise it
            // stays pending for a later step or for the end of the turn.
            val stepReasoning =
              rowReasoning
                .orElse(takePendingReasoning())
                .orElse(reasoningFromAssistant(content))
            // This is true when a tool-calling row's answer came from plain text or a JSON content
            // field rather than a final_answer field.
            val textBeforeTools =
              stepTools.nonEmpty && answer.isDefined && !hasFinalAnswerField(content)
            steps = steps :+ RestoredStep(
              reasoning       = stepReasoning,
              tools           = stepTools,
              text            = answer,
              textBeforeTools = textBeforeTools,
            )

        case "tool" =>
          takePendingReasoning().foreach(r =>
            steps = steps :+ RestoredStep(reasoning = Some(r))
          )
          // The name comes from the first line starting with tool_name:, or else the placeholder
          // "tool", which mergeToolResult treats as unknown.
          val toolName = content.linesIterator
            .find(_.startsWith("tool_name:"))
            .map(_.stripPrefix("tool_name:").trim)
            .filter(_.nonEmpty)
            .getOrElse("tool")
          val status = toolStatus
            .map(_.trim)
            .filter(_.nonEmpty)
            .getOrElse {
              // Without an explicit status, a success="false" marker in the body means failed.
              if content.contains("success=\"false\"") then "failed"
              else "success"
            }
          val body =
            // The first line is dropped only when it is the tool_name line; the body is clipped
            // later, when merged or appended.
            if content.startsWith("tool_name:") then
              content.linesIterator.drop(1).mkString("\n").trim
            else content
          val tool = RestoredTool(
            id = toolCallId
              .map(_.trim)
              .filter(_.nonEmpty)
              .getOrElse(nextToolId()),
            tool = toolName,
            args = Map.empty,
            status = status,
            summary = Option(body).filter(_.nonEmpty),
          )
          // Matching uses the raw call id; the generated id above matters only when no call id
          // exists.
          mergeToolResult(toolCallId, tool)

        case _ => ()

    // Closes the last open turn, which has no following user row to trigger it.
    flushTurn()
    turns.toList

  /** Take the last `limit` turns. */
  def windowLatest(turns: List[RestoredTurn], limit: Int): (List[RestoredTurn], Boolean, Int) =
    // A non-positive limit means 20. The result is the window, whether older turns exist, and the
    // total; for example, 25 turns with limit 10 give the last 10, true, 25.
    val total = turns.size
    val lim   = if limit <= 0 then 20 else limit
    if total <= lim then (turns, false, total)
    else (turns.takeRight(lim), true, total)

  /** Take `limit` turns immediately before `beforeTurnId`. */
  def windowBefore(
      turns: List[RestoredTurn],
      beforeTurnId: String,
      limit: Int,
  ): (List[RestoredTurn], Boolean, Int) =
    val total = turns.size
    val lim   = if limit <= 0 then 20 else limit
    // An index of 0 or below covers both an unknown id and the first turn, and yields an empty
    // window. For example, an index of 30 with limit 10 yields turns 20 to 29 and true.
    val idx   = turns.indexWhere(_.turnId == beforeTurnId)
    if idx <= 0 then (Nil, false, total)
    else
      val earlier = turns.take(idx)
      if earlier.size <= lim then (earlier, false, total)
      else (earlier.takeRight(lim), true, total)

  /** Message rows with a persistable role only. */
  private[session] def activeMessageRecords(lines: List[SessionLine]): List[MessageRecord] =
    // Only MessageRecord rows whose role History.isPersistableRole accepts are kept; every other
    // line type is dropped.
    lines.collect:
      case m: MessageRecord if History.isPersistableRole(m.role) => m

  /**
   * Drop the previous turn whenever a user row carries a <code>supersedes</code> mark.
   */
  private[session] def dropSupersededTurns(records: List[MessageRecord]): List[MessageRecord] =
    // A mark removes everything from the last kept user row onwards, then is itself kept. For
    // example, u1 a1 u2 a2 u3(mark) becomes u1 a1 u3. Any string supersedes value counts here,
    // even an empty one.
    val out = mutable.ListBuffer.empty[MessageRecord]

    def isMark(r: MessageRecord): Boolean =
      r.role == "user" &&
        r.payloadJson.exists: pj =>
          parse(pj).toOption.flatMap(_.hcursor.get[String]("supersedes").toOption).isDefined

    records.foreach: r =>
      if isMark(r) then
        val lastUser = out.lastIndexWhere(_.role == "user")
        if lastUser >= 0 then out.remove(lastUser, out.length - lastUser)
      out += r

    out.toList

  // Write-type tools keep their full summary; others are clipped.
  private val WriteTool: Regex =
    "(?i)^(write|edit|create|apply_?patch|search_?replace|str_?replace|file_write|write_file|file_edit|edit_file)$".r

  /**
   * The name is trimmed and must match the pattern as a whole, case-insensitively.
   */
  private def isWriteTool(name: String): Boolean =
    WriteTool.matches(name.trim)

  /**
   * Empty summaries become None; summaries of non-write tools are cut to 120 characters.
   */
  private def clipToolSummary(name: String, summary: Option[String]): Option[String] =
    summary.map(_.trim).filter(_.nonEmpty).map { s =>
      if isWriteTool(name) then s
      else s.take(120)
    }

  /**
   * Matching is case-insensitive; a missing status is not a failure.
   */
  private def isFailed(status: Option[String]): Boolean =
    status.exists(_.equalsIgnoreCase("failed"))

  /** The <code>thinking</code> field of a JSON assistant row. */
  private[session] def reasoningFromAssistant(content: String): Option[String] =
    // Only content that starts with a brace after trimming is parsed; a missing, empty or
    // non-string thinking field gives None.
    val trimmed = content.trim
    if trimmed.startsWith("{") then
      parse(trimmed).toOption
        .flatMap(_.hcursor.get[String]("thinking").toOption.filter(_.nonEmpty))
    else None

  /**
   * This is true only for JSON content whose final_answer is non-empty after trimming.
   */
  private[session] def hasFinalAnswerField(content: String): Boolean =
    val trimmed = content.trim
    if !trimmed.startsWith("{") then false
    else
      parse(trimmed).toOption
        .flatMap(_.hcursor.get[String]("final_answer").toOption.map(_.trim).filter(_.nonEmpty))
        .isDefined

  /**
   * For JSON content, a non-empty final_answer wins over the content field. Brace-led text that
   * fails to parse gives None, while any other non-empty text is returned trimmed.
   */
  private[session] def extractFinalAnswer(content: String): Option[String] =
    val trimmed = content.trim
    if trimmed.startsWith("{") then
      parse(trimmed).toOption.flatMap: json =>
        val c = json.hcursor
        c.get[String]("final_answer")
          .toOption
          .filter(_.nonEmpty)
          .orElse(c.get[String]("content").toOption.filter(_.nonEmpty))
    else if trimmed.nonEmpty then Some(trimmed)
    else None
