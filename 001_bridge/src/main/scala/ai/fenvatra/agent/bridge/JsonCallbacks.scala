/*
 * Adapts agent-loop callbacks into calls on a JsonEvents writer, one writer call per callback or
 * none. Most callbacks pass their arguments straight through. LLM request and response bodies are
 * written only when debugEnabled returns true at call time, and are length-capped first. Tool
 * start and end events use the id-carrying writer method whenever a tool call id is present.
 */
package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.observe.AgentEvents.*

class JsonCallbacks(
  writer: JsonEvents,
  debugEnabled: () => Boolean = () => false,
) extends CliCallbacks:

  override def onThinkingStart(turn: Int, maxTurns: Int): Unit =
    writer.thinkingStarted(turn, maxTurns)

  /**
   * Cap, in characters, for each debug-logged message, reasoning or response body.
   */
  private val MaxContentChars = 200_000

  override def onLlmRequest(turn: Int, messages: List[CliMessage]): Unit =
    // Checked on every call, so debug output can switch on or off during a run.
    if debugEnabled() then
      writer.llmRequest(turn, messages.map(m => m.role -> truncate(m.content)))

  override def onLlmResponse(turn: Int, reasoning: Option[String], content: String): Unit =
    if debugEnabled() then
      writer.llmResponse(turn, reasoning.map(truncate), truncate(content))

  private def truncate(content: String): String =
    // Example: a 200,005-char string keeps its first 200,000 chars and gains a suffix reading
    // "[truncated 5 chars]".
    if content.length <= MaxContentChars then content
    else content.take(MaxContentChars) + s"\n… [truncated ${content.length - MaxContentChars} chars]"

  override def onStreamDelta(token: String): Unit =
    writer.assistantDelta(token)

  override def onReasoningDelta(token: String): Unit =
    writer.reasoningDelta(token)

  override def onToolStart(
    toolName: String,
    args: Map[String, String],
    toolCallId: Option[String] = None,
  ): Unit =
    // "shell" and "ask_human" tools get no generic tool events here.
    if toolName != "shell" && toolName != "ask_human" then
      toolCallId match
        case Some(id) => writer.toolStartedWithId(id, toolName, args)
        case None     => writer.toolStarted(toolName, args)

  override def onToolEnd(
    toolName: String,
    success: Boolean,
    summary: String,
    toolCallId: Option[String] = None,
  ): Unit =
    // Same filter as onToolStart, so each tool that gets a start event here also gets a finish
    // event.
    if toolName != "shell" && toolName != "ask_human" then
      toolCallId match
        case Some(id) => writer.toolFinishedWithId(id, toolName, success, Map("summary" -> summary))
        case None     => writer.toolFinished(toolName, success, Map("summary" -> summary))

  override def onTurnComplete(turn: Int, tokensUsed: Long): Unit =
    writer.turnUsage(turn, tokensUsed)

  override def onContextCompress(ratio: Double): Unit =
    writer.contextCompressed(ratio)

  // A clarification is reported as a question request with a single question.
  override def onClarify(question: String): Unit =
    // The run and turn ids are fixed strings, and the question id is "clarify_" plus the current
    // epoch milliseconds.
    writer.questionRequested(
      "run",
      "turn",
      "clarify_" + System.currentTimeMillis(),
      AskUserQuestionInput(None, question, Nil, true),
    )

  override def onBudgetExhausted(turns: Int, tokens: Long): Unit =
    writer.budgetExhausted(turns, tokens)

  override def onError(message: String): Unit =
    writer.error(message)
