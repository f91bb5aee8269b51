/*
 * Declares the callbacks through which an agent run reports thinking, streamed text and reasoning,
 * tool start and end, finished turns, context compression, clarifying questions, an exhausted
 * budget and errors. Implementers must define every callback except the two per-LLM-call hooks,
 * which do nothing by default.
 */
package ai.fenvatra.agent.bridge

// ── agent callbacks ─────────────────────────────────────────────────────

trait CliCallbacks:
  def onThinkingStart(turn: Int, budget: Int): Unit
  def onStreamDelta(text: String): Unit
  def onReasoningDelta(text: String): Unit
  def onToolStart(name: String, args: Map[String, String], callId: Option[String] = None): Unit
  def onToolEnd(name: String, ok: Boolean, result: String, callId: Option[String] = None): Unit
  def onTurnComplete(turn: Int, tokens: Long): Unit
  def onContextCompress(ratio: Double): Unit
  def onClarify(question: String): Unit
  def onBudgetExhausted(turn: Int, tokens: Long): Unit
  def onError(message: String): Unit
  // Per-LLM-call hooks; no-ops by default.
  def onLlmRequest(turn: Int, messages: List[CliMessage]): Unit = ()
  def onLlmResponse(turn: Int, reasoning: Option[String], content: String): Unit = ()
