package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.observe.AgentEvents
import io.circe._
import io.circe.syntax._

/**
 * JSON envelope serializers for the agent-event stream.
 */
final class JsonEvents {

  def planBuildSubmitted(messageId: String, planId: String, content: String, name: String = "", runId: Option[String] = None): Unit = {
    val b = List.newBuilder[(String, Json)]
    b += ("messageId" -> messageId.asJson)
    b += ("planId" -> planId.asJson)
    b += ("content" -> content.asJson)
    b += ("name" -> name.asJson)
    // The runId field is dropped both for None and for Some(""), so an empty id never reaches the
    // stream. The other events in this class keep an empty id as it is.
    runId.filter(_.nonEmpty).foreach(r => b += ("runId" -> r.asJson))
    // This is the only event in this class whose fields go through stampedFields before being
    // written.
    write(event("plan_build_submitted", stampedFields(b.result()): _*))
  }

  def thinkingStarted(turn: Int, maxTurns: Int): Unit =
    write(event("thinking_started", "turn" -> turn.asJson, "maxTurns" -> maxTurns.asJson))

  def turnUsage(turn: Int, tokensUsed: Long): Unit =
    write(event("turn_usage", "turn" -> turn.asJson, "tokensUsed" -> tokensUsed.asJson))

  def contextCompressed(ratio: Double): Unit =
    // fromDoubleOrNull turns a NaN or infinite ratio into JSON null, because JSON has no number
    // for those values. For example, 0.0/0.0 is written as "ratio": null.
    write(event("context_compressed", "ratio" -> Json.fromDoubleOrNull(ratio)))

  // Clarify without an id.
  def clarify(question: String): Unit =
    write(event("clarify", "question" -> question.asJson))

  // Clarify tagged with an id; [clarifyResolved] carries the same id back.
  def clarifyRequested(id: String, question: String): Unit =
    // This uses the same "clarify" type as clarify(question). A consumer can only tell the two
    // apart by whether the id field is present.
    write(event("clarify", "id" -> id.asJson, "question" -> question.asJson))
  def clarifyResolved(id: String): Unit =
    write(event("clarify_resolved", "id" -> id.asJson))

  def questionRequested(runId: String, turnId: String, questionId: String, input: AgentEvents.AskUserQuestionInput): Unit =
    // A missing title, and any missing option description, are written as "" rather than being
    // left out. The shape of the event stays fixed.
    write(eventWithTurn("question_requested", turnId,
      "runId" -> runId.asJson,
      "id" -> questionId.asJson,
      "title" -> input.title.getOrElse("").asJson,
      "question" -> input.question.asJson,
      "options" -> input.options.map { o =>
        Json.obj(
          "id" -> o.id.asJson,
          "label" -> o.label.asJson,
          "description" -> o.description.getOrElse("").asJson,
          "recommended" -> o.recommended.asJson
        )
      }.asJson,
      "allowCustom" -> input.allowCustom.asJson
    ))

  /** A batch of questions was requested. [questions] is passed through as-is. */
  def questionBatchRequested(runId: String, turnId: String, rpcId: String, questions: Json): Unit =
    write(eventWithTurn("question_batch_requested", turnId,
      "runId" -> runId.asJson,
      "rpcId" -> rpcId.asJson,
      "questions" -> questions
    ))

  def questionBatchResolved(runId: String, turnId: String, rpcId: String, outcome: String): Unit =
    write(eventWithTurn("question_batch_resolved", turnId,
      "runId" -> runId.asJson,
      "rpcId" -> rpcId.asJson,
      "outcome" -> outcome.asJson
    ))

  // Background subagent telemetry.

  def subagentStarted(runId: String, childSessionId: String, mode: String, label: String): Unit =
    write(event("subagent_started",
      "runId" -> runId.asJson, "childSessionId" -> childSessionId.asJson, "mode" -> mode.asJson, "label" -> label.asJson))

  /** [preview] is merged into the event only when present. */
  def subagentUpdated(childSessionId: String, activity: String, preview: Option[String] = None): Unit =
    // When preview is None, the event is merged with an empty object and stays unchanged. Some("")
    // still adds an empty preview field, unlike summary in subagentFinished.
    write(event("subagent_updated", "childSessionId" -> childSessionId.asJson, "activity" -> activity.asJson)
      .deepMerge(preview.fold(Json.obj())(p => Json.obj("preview" -> Json.fromString(p)))))

  /** [summary] is trimmed and included only when non-empty. */
  def subagentFinished(childSessionId: String, status: String, summary: Option[String] = None): Unit = {
    // The summary is trimmed before the emptiness check, so a summary of only whitespace is left
    // out.
    val fields = List(
      Some("childSessionId" -> childSessionId.asJson),
      Some("status" -> status.asJson),
      summary.map(_.trim).filter(_.nonEmpty).map(s => "summary" -> s.asJson)
    ).flatten
    write(event("subagent_finished", fields: _*))
  }

  def questionAnswered(runId: String, turnId: String, questionId: String, answer: AgentEvents.AskUserQuestionOutput): Unit =
    write(eventWithTurn("question_answered", turnId,
      "runId" -> runId.asJson,
      "id" -> questionId.asJson,
      "selectedOptionId" -> answer.selectedOptionId.getOrElse("").asJson,
      "customText" -> answer.customText.getOrElse("").asJson,
      "cancelled" -> answer.cancelled.asJson
    ))

  def budgetExhausted(turns: Int, tokens: Long): Unit =
    write(event("budget_exhausted", "turns" -> turns.asJson, "tokens" -> tokens.asJson))
  // The prompt messages of an LLM turn, as role/content pairs.
  def llmRequest(turn: Int, messages: List[(String, String)]): Unit =
    // The messages are written in the order they are given, one role/content object per pair.
    write(event("llm_request", "turn" -> turn.asJson, "messages" -> messages.map { case (r, c) => Json.obj("role" -> r.asJson, "content" -> c.asJson) }.asJson))

  /** The model reply for a turn. */
  def llmResponse(turn: Int, reasoning: Option[String], content: String): Unit =
    // A None reasoning is written as "", so a consumer sees no difference between an absent
    // reasoning and an empty one.
    write(event("llm_response", "turn" -> turn.asJson, "reasoning" -> reasoning.getOrElse("").asJson, "content" -> content.asJson))

  /** Reasoning text delta; [unitId] is included only when present. */
  def reasoningDelta(text: String, unitId: Option[String] = None): Unit =
    // Some("") still writes an empty unitId, because only None omits the field.
    write(event("reasoning_delta", List("text" -> text.asJson) ++ unitId.map("unitId" -> _.asJson): _*))

  /** Visible answer text delta; [unitId] is included only when present. */
  def assistantDelta(text: String, unitId: Option[String] = None): Unit =
    write(event("assistant_delta", List("text" -> text.asJson) ++ unitId.map("unitId" -> _.asJson): _*))

  /** Reply checkpoint for [unitId] with the accumulated [content]; [usage] is included only when present. */
  def checkpoint(unitId: String, content: String, usage: Option[Long] = None): Unit =
    write(event("checkpoint", List("unitId" -> unitId.asJson, "content" -> content.asJson) ++ usage.map("usage" -> _.asJson): _*))

  /** Session capabilities, written via [withoutEventSeq]. */
  def dshCaps(sessionId: String, queue: Boolean, goal: Boolean, budget: Boolean, question: Boolean, slash: Boolean): Unit =
    withoutEventSeq {
      write(event("dsh_caps",
        "sessionId" -> sessionId.asJson, "queue" -> queue.asJson, "goal" -> goal.asJson,
        "budget" -> budget.asJson, "question" -> question.asJson, "slash" -> slash.asJson))
    }

  /** The queue snapshot, written via [withoutEventSeq]; [items] is passed through as-is. */
  def dshQueue(sessionId: String, items: Json): Unit =
    withoutEventSeq {
      write(event("dsh_queue", "sessionId" -> sessionId.asJson, "items" -> items))
    }

  /** A tool call as one tool card; [result] is included only when present. */
  def dshToolCard(sessionId: String, runId: String, callId: String, name: String, title: String, args: Json, result: Option[String] = None): Unit =
    write(event("dsh_tool_card", List(
      "sessionId" -> sessionId.asJson, "runId" -> runId.asJson, "callId" -> callId.asJson,
      "name" -> name.asJson, "title" -> title.asJson, "args" -> args) ++ result.map("result" -> _.asJson): _*))

  /** A goal transition card; [title]/[text] are the rendered card strings. */
  def dshGoalChanged(sessionId: String, operation: String, phase: String, title: String, text: String): Unit =
    write(event("dsh_goal_changed",
      "sessionId" -> sessionId.asJson, "operation" -> operation.asJson, "phase" -> phase.asJson,
      "title" -> title.asJson, "text" -> text.asJson))

  /** Declares a gap starting at [floor], written via [withoutEventSeq]; [high] is included only when known. */
  def gap(floor: Long, high: Option[Long] = None): Unit =
    withoutEventSeq {
      val base = List("floor" -> floor.asJson)
      write(event("gap", base ++ high.map("high" -> _.asJson)*))
    }

  /**
   * This event has no fields beyond what event itself adds.
   */
  def seqSkip(): Unit = write(event("seq_skip"))
}
