package ai.fenvatra.agent.runtime.engine

import ai.fenvatra.agent.channel.AgentAttachProtocol
import io.circe.Json

/**
 * The river payloads a run emits, as `bridge.SessionEventStream` decodes them: each is an object
 * with its `type` and the fields that type carries; those of a run name it in `runId`, the key the
 * stream tracks turns and child runs by. Absent values are JSON null.
 */
object RunEvents:
  /** The status of a tool that did its work; `SessionEventStream` counts only this one as a success. */
  val ToolOk: String = "success"
  /** The status of a tool that failed. */
  val ToolError: String = "error"
  /** The status of a tool the user or the mode refused. */
  val ToolDenied: String = "denied"

  private def payload(kind: String, fields: (String, Json)*): Json =
    Json.fromFields(("type" -> Json.fromString(kind)) +: fields)

  private def str(s: String): Json = Json.fromString(s)
  private def opt(s: Option[String]): Json = s.fold(Json.Null)(Json.fromString)

  def runCreated(runId: String, agentId: Option[String], parentRunId: Option[String], goalId: Option[String] = None,
                 stepId: Option[String] = None): Json =
    payload("RunCreated", "runId" -> str(runId), "agentId" -> opt(agentId), "parentRunId" -> opt(parentRunId),
      "goalId" -> opt(goalId), "stepId" -> opt(stepId))

  def turnStarted(runId: String, clientMessageId: Option[String]): Json =
    payload("TurnStarted", "runId" -> str(runId), "clientMessageId" -> opt(clientMessageId))

  def assistantDelta(runId: String, text: String, unitId: String): Json =
    payload("AssistantDelta", "runId" -> str(runId), "text" -> str(text), "unitId" -> str(unitId))

  def reasoningDelta(runId: String, text: String, unitId: String): Json =
    payload("ReasoningDelta", "runId" -> str(runId), "text" -> str(text), "unitId" -> str(unitId))

  def runStateChanged(runId: String, tokensUsed: Long, turn: Int): Json =
    payload("RunStateChanged", "runId" -> str(runId), "tokensUsed" -> Json.fromLong(tokensUsed), "turn" -> Json.fromInt(turn))

  def finalAnswer(runId: String, text: String): Json = payload("FinalAnswer", "runId" -> str(runId), "text" -> str(text))

  def toolStarted(runId: String, toolCallId: String, name: String, args: Map[String, String]): Json =
    payload("ToolStarted", "runId" -> str(runId), "toolCallId" -> str(toolCallId), "name" -> str(name),
      "args" -> Json.fromFields(args.toList.map((k, v) => k -> str(v))))

  def toolOutputDelta(runId: String, toolCallId: String, name: String, text: String): Json =
    payload("ToolOutputDelta", "runId" -> str(runId), "toolCallId" -> str(toolCallId), "name" -> str(name), "text" -> str(text))

  def toolFinished(runId: String, toolCallId: String, status: String, output: String): Json =
    payload("ToolFinished", "runId" -> str(runId), "toolCallId" -> str(toolCallId), "status" -> str(status), "output" -> str(output))

  def approvalRequested(runId: String, approvalId: String, tool: String, description: String, risk: String, context: String,
                        note: String): Json =
    payload("ApprovalRequested", "runId" -> str(runId), "approvalId" -> str(approvalId), "tool" -> str(tool),
      "description" -> str(description), "risk" -> str(risk), "context" -> str(context), "note" -> str(note))

  def approvalResolved(runId: String, approvalId: String, approved: Boolean): Json =
    payload("ApprovalResolved", "runId" -> str(runId), "approvalId" -> str(approvalId), "approved" -> Json.fromBoolean(approved))

  /** A question with its options as (id, label). */
  def questionRequested(runId: String, questionId: String, question: String, title: String, options: Vector[(String, String)]): Json =
    payload("QuestionRequested", "runId" -> str(runId), "questionId" -> str(questionId), "question" -> str(question), "title" -> str(title),
      "allowCustom" -> Json.True,
      "options" -> Json.fromValues(options.map((id, label) => Json.obj("id" -> str(id), "label" -> str(label),
        "description" -> str(""), "recommended" -> Json.False))))

  def questionResolved(runId: String, questionId: String, selectedOptionId: Option[String], customText: Option[String]): Json =
    payload("QuestionResolved", "runId" -> str(runId), "questionId" -> str(questionId), "selectedOptionId" -> opt(selectedOptionId),
      "customText" -> opt(customText))

  /** Run `runId` started a child run in session `childSessionId` for the subagent `label`. */
  def subagentStarted(runId: String, childSessionId: String, label: String): Json =
    payload("SubagentStarted", "runId" -> str(runId), "childSessionId" -> str(childSessionId), "mode" -> str("subagent"),
      "label" -> str(label))

  /** The end of a subagent's child run: `status` is `completed` or `failed`, `summary` its final text or the error. */
  def subagentFinished(childSessionId: String, status: String, summary: String): Json =
    payload("SubagentFinished", "childSessionId" -> str(childSessionId), "status" -> str(status), "summary" -> str(summary))

  def procUpdated(runId: String, procId: String, status: String, command: String, outFile: String, reason: Option[String]): Json =
    payload("ProcUpdated", "runId" -> str(runId), "procId" -> str(procId), "status" -> str(status), "command" -> str(command),
      "outFile" -> str(outFile), "reason" -> opt(reason))

  def backgroundTaskCompleted(runId: String, procId: String, exitCode: Option[Int], outputPreview: String, outFile: String,
                              command: String, reason: Option[String]): Json =
    payload("BackgroundTaskCompleted", "runId" -> str(runId), "procId" -> str(procId), "exitCode" -> exitCode.fold(Json.Null)(Json.fromInt),
      "shouldWake" -> Json.False, "outputPreview" -> str(outputPreview), "outFile" -> str(outFile),
      "command" -> str(command), "reason" -> opt(reason))

  /** A goal's snapshot after a change; the id lists are arrays, the JSON fields text. */
  def goalUpdated(ev: AgentAttachProtocol.Event.GoalUpdated): Json =
    payload("GoalUpdated", "goalId" -> str(ev.goalId), "phase" -> str(ev.phase), "status" -> str(ev.status),
      "name" -> str(ev.name), "statement" -> str(ev.statement), "acceptance" -> opt(ev.acceptance),
      "workflowJson" -> opt(ev.workflowJson), "membersJson" -> opt(ev.membersJson), "budgetJson" -> opt(ev.budgetJson),
      "loopAgentId" -> opt(ev.loopAgentId), "resultSummary" -> opt(ev.resultSummary),
      "escalateActions" -> Json.fromValues(ev.escalateActions.map(str)), "reason" -> opt(ev.reason),
      "currentStepIds" -> Json.fromValues(ev.currentStepIds.map(str)), "activeRunIds" -> Json.fromValues(ev.activeRunIds.map(str)),
      "progressJson" -> opt(ev.progressJson), "escalateKind" -> opt(ev.escalateKind))

  /** Run `runId` wrote plan `planId` (`action` `created` or `updated`); `payloadJson` holds its name, overview, body and todos. */
  def messagePatched(runId: String, planId: String, action: String, payloadJson: String, name: String, overview: String): Json =
    payload("MessagePatched", "runId" -> str(runId), "planId" -> str(planId), "action" -> str(action),
      "payloadJson" -> str(payloadJson), "name" -> str(name), "overview" -> str(overview))

  /** Run `runId` builds plan `planId`; its user message `messageId` reads `content`. */
  def planBuildSubmitted(runId: String, messageId: String, planId: String, content: String, name: String): Json =
    payload("PlanBuildSubmitted", "runId" -> str(runId), "messageId" -> str(messageId), "planId" -> str(planId),
      "content" -> str(content), "name" -> str(name))

  def runCompleted(runId: String): Json = payload("RunCompleted", "runId" -> str(runId))

  def runFailed(runId: String, error: String): Json = payload("RunFailed", "runId" -> str(runId), "error" -> str(error))

  def runCancelled(runId: String, reason: String): Json = payload("RunCancelled", "runId" -> str(runId), "reason" -> str(reason))

  def runExhausted(runId: String, reason: String): Json = payload("RunExhausted", "runId" -> str(runId), "reason" -> str(reason))
