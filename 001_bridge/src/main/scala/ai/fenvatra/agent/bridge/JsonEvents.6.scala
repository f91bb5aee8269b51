package ai.fenvatra.agent.bridge

import java.util.concurrent.ConcurrentLinkedQueue

import io.circe.Json
import io.circe.syntax.*

/**
 * Writes bridge events; tool calls started by name are tracked per tool in FIFO order, so output
 * and finish events by name attach to the oldest running call.
 */
final class JsonEvents:

  def childWorkChanged(
      kind: String,
      id: String,
      parentRef: Option[String],
      title: String,
      status: String,
      summary: Option[String],
      outputPreview: Option[String] = None,
      goalId: Option[String] = None,
      stepId: Option[String] = None
  ): Unit =
    val fields = List.newBuilder[(String, Json)]
    fields += "kind" -> kind.asJson
    fields += "id" -> id.asJson
    // Empty strings count as absent, so the optional fields are left out rather than sent as "".
    parentRef.filter(_.nonEmpty).foreach(parent => fields += "parentRef" -> parent.asJson)
    fields += "title" -> title.asJson
    fields += "status" -> status.asJson
    summary.filter(_.nonEmpty).foreach(value => fields += "summary" -> value.asJson)
    outputPreview.filter(_.nonEmpty).foreach(value => fields += "outputPreview" -> value.asJson)
    goalId.filter(_.nonEmpty).foreach(value => fields += "goalId" -> value.asJson)
    stepId.filter(_.nonEmpty).foreach(value => fields += "stepId" -> value.asJson)
    write(StdioProtocol.event("child_work_changed", stampedFields(fields.result())*))

  def taskUpdated(taskId: String, kind: String, status: String,
                   title: String = "", detail: Option[String] = None): Unit =
    // Title is always sent, even when empty; only detail is optional.
    write(event("task_updated",
      Vector("taskId" -> taskId.asJson, "kind" -> kind.asJson, "status" -> status.asJson,
        "title" -> title.asJson) ++
        detail.map(d => "detail" -> d.asJson)*))

  def backgroundTaskOutput(procId: String, text: String,
                            runId: Option[String] = None, outFile: Option[String] = None): Unit =
    write(event("background_task_output",
      Vector("procId" -> procId.asJson, "text" -> text.asJson) ++
        runId.map(r => "runId" -> r.asJson) ++
        outFile.map(file => "outFile" -> file.asJson)*))

  def willWake(procId: String, command: Option[String] = None,
               reason: Option[String] = None, shouldWake: Boolean = true): Unit =
    write(event("will_wake",
      Vector("procId" -> procId.asJson,
        "shouldWake" -> shouldWake.asJson) ++
        command.map(c => "command" -> c.asJson) ++
        reason.map(r => "reason" -> r.asJson)*))

  def runCancelled(runId: String, reason: String): Unit =
    write(event("run_cancelled", "runId" -> runId.asJson, "reason" -> reason.asJson))

  def runExhausted(runId: String, reason: String): Unit =
    write(event("run_exhausted", "runId" -> runId.asJson, "reason" -> reason.asJson))

  def agentTimeline(payload: Json): Unit =
    // The payload's fields win on a key clash, so a "type" in the payload replaces
    // "agent_timeline"; a non-object payload is written as is, with no type.
    write(Json.obj("type" -> "agent_timeline".asJson).deepMerge(payload))

  def commandsAvailable(commands: List[Map[String, Json]]): Unit =
    write(StdioProtocol.event("commands_available",
      "commands" -> commands.map(Json.fromFields(_)).asJson))

  def toolStarted(tool: String, args: Map[String, String]): Unit =
    // One counter serves every tool, so ids stay unique across tools, e.g. "bash_1" then "grep_2".
    val toolCallId = s"${tool}_${toolSequence.incrementAndGet()}"
    // computeIfAbsent creates the queue atomically, so concurrent first calls of one tool share a
    // single queue.
    val ids = activeTools.computeIfAbsent(tool, _ => ConcurrentLinkedQueue[String]())
    ids.add(toolCallId)
    write(event("tool_started",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "args" -> StdioProtocol.stringFields(args)))

  /**
   * Draws from the same counter as toolStarted but registers nothing, so calls given this id must
   * use the WithId variants; name-based output and finish events will not find it.
   */
  def nextToolCallId(tool: String): String =
    s"${tool}_${toolSequence.incrementAndGet()}"

  def toolStartedWithId(toolCallId: String, tool: String, args: Map[String, String]): Unit =
    write(event("tool_started",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "args" -> StdioProtocol.stringFields(args)))

  def toolOutputWithId(toolCallId: String, tool: String, stream: String, text: String): Unit =
    write(event("tool_output",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "stream" -> stream.asJson,
      "text" -> text.asJson))

  def toolFinishedWithId(toolCallId: String, tool: String, success: Boolean,
                         fields: Map[String, String]): Unit =
    write(event("tool_finished",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "success" -> success.asJson,
      "fields" -> StdioProtocol.stringFields(fields)))

  def toolOutput(tool: String, stream: String, text: String): Unit =
    val toolCallId = activeToolId(tool)
    write(event("tool_output",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "stream" -> stream.asJson,
      "text" -> text.asJson))

  def toolFinished(tool: String, success: Boolean, fields: Map[String, String]): Unit =
    val toolCallId = activeToolId(tool)
    write(event("tool_finished",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "success" -> success.asJson,
      "fields" -> StdioProtocol.stringFields(fields)))
    // Removal comes after the event is written, so the finish event carries the same id as the
    // start; polling first would report the next queued call's id.
    val ids = activeTools.get(tool)
    if ids != null then ids.poll()

  def toolEvent(event: ToolEvent): Unit =
    event match
      case ToolStarted(tool, _, fields) =>
        toolStarted(tool, fields)
      case ToolOutput(tool, line) =>
        // Only an exact "[stderr] " prefix routes to stderr, with the prefix stripped; every other
        // line goes to stdout.
        if line.startsWith("[stderr] ") then toolOutput(tool, "stderr", line.stripPrefix("[stderr] "))
        else toolOutput(tool, "stdout", line)
      case ToolFinished(tool, status, fields) =>
        // Only a label equal to "success", ignoring case, counts as success; any other status is
        // false.
        toolFinished(tool, status.label.equalsIgnoreCase("success"), fields)

  def toolEvent(toolCallId: String, event: ToolEvent): Unit =
    event match
      case ToolStarted(tool, _, fields) =>
        toolStartedWithId(toolCallId, tool, fields)
      case ToolOutput(tool, line) =>
        if line.startsWith("[stderr] ") then toolOutputWithId(toolCallId, tool, "stderr", line.stripPrefix("[stderr] "))
        else toolOutputWithId(toolCallId, tool, "stdout", line)
      case ToolFinished(tool, status, fields) =>
        toolFinishedWithId(toolCallId, tool, status.label.equalsIgnoreCase("success"), fields)

  def fileRead(path: String, language: String, content: String): Unit =
    write(event("file_read", "path" -> path.asJson, "language" -> language.asJson, "content" -> content.asJson))

  def approvalRequested(id: String, tool: String, description: String, context: String): Unit =
    // This form never sends a note.
    write(event("approval_requested", approvalFields(id, tool, description, context, note = "")*))

  def approvalRequested(runId: String, turnId: String, id: String, tool: String, description: String, risk: String, context: String = "", note: String = ""): Unit =
    write(eventWithTurn("approval_requested", turnId,
      List("runId" -> runId.asJson, "risk" -> risk.asJson) ++ approvalFields(id, tool, description, context, note)*))

  def approvalResolved(id: String, approved: Boolean): Unit =
    write(event("approval_resolved", "id" -> id.asJson, "approved" -> approved.asJson))

  def approvalResolved(runId: String, turnId: String, id: String, approved: Boolean): Unit =
    write(eventWithTurn("approval_resolved", turnId,
      "runId" -> runId.asJson, "id" -> id.asJson, "approved" -> approved.asJson))

  def approvalExpired(runId: String, turnId: String, id: String, reason: String): Unit =
    write(eventWithTurn("approval_expired", turnId,
      "runId" -> runId.asJson, "id" -> id.asJson, "reason" -> reason.asJson))

  private def approvalFields(id: String, tool: String, description: String, context: String, note: String): List[(String, Json)] =
    // A note of only whitespace is omitted.
    val n = note.trim
    List("id" -> id.asJson, "tool" -> tool.asJson, "description" -> description.asJson, "context" -> context.asJson) ++
      (if n.isEmpty then Nil else List("note" -> n.asJson))

  // Oldest running call of this tool, or the tool name itself when none is tracked
  private def activeToolId(tool: String): String =
    val ids = activeTools.get(tool)
    // The name stands in as the id when no call is tracked, so output still carries an id.
    if ids == null then tool
    else
      ids.peek match
        case null => tool
        case id => id
