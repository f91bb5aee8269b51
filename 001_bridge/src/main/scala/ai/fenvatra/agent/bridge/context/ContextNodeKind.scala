/*
 * Enumerates thirteen context node kinds, each with a short tag string, and looks them up by case
 * name.
 */
package ai.fenvatra.agent.bridge.context

/**
 * The tag is a separate short label, so a kind's tag and its case name differ.
 */
enum ContextNodeKind(val tag: String):
  case SystemPrompt extends ContextNodeKind("sys")
  case ProjectMemory extends ContextNodeKind("proj")
  case SkillIndex extends ContextNodeKind("skill")
  case PinnedIntent extends ContextNodeKind("pin")
  case ActiveTask extends ContextNodeKind("task")
  case UserPrompt extends ContextNodeKind("user")
  case AssistantThought extends ContextNodeKind("think")
  case ToolCallNode extends ContextNodeKind("call")
  case ToolResultNode extends ContextNodeKind("result")
  case MaskedToolResult extends ContextNodeKind("masked")
  case RollingSummary extends ContextNodeKind("sum")
  case RetrievedMemory extends ContextNodeKind("mem")
  case BudgetHint extends ContextNodeKind("hint")

object ContextNodeKind:
  /**
   * Compares against the case name, so "ToolCallNode" yields Some(ToolCallNode), while its tag
   * "call" yields None.
   */
  def fromName(name: String): Option[ContextNodeKind] =
    values.find(_.toString == name)
