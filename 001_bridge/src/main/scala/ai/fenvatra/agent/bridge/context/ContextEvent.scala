package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.*
import ai.fenvatra.agent.tool.*

/**
 * These are the inputs to ContextProcessor.process; most cases carry a turnId.
 */
enum ContextEvent:
  case UserMessageReceived(text: String, turnId: String)
  /**
   * One response may hold reasoning, an answer and several tool calls at once.
   */
  case AssistantResponded(reasoning: Option[String], answer: Option[String], toolCalls: List[ToolCall], turnId: String)
  case ToolCallIssued(callId: CallId, call: ToolCall, turnId: String, index: Int)
  case ToolExecuted(callId: CallId, call: ToolCall, observation: ToolObservation, turnId: String, index: Int)
  case NextActionDecided(decision: NextActionDecision, turnId: String)
  /**
   * atVersion has the same Long type as ContextState.version.
   */
  case SummaryReady(sourceIds: List[ContextNodeId], summary: String, atVersion: Long)
  case MemoryRetrieved(items: List[RetrievedMemory])
  case TurnCommitted(turnId: String)
