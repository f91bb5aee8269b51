/*
 * Converts between the four context roles and lowercase message-role strings.
 */
package ai.fenvatra.agent.bridge.context

enum ContextRole:
  case System
  case User
  case Assistant
  case Tool

object ContextRole:
  /**
   * Any other string, including "System" in other casing, falls back to User rather than failing.
   */
  def fromMessageRole(role: String): ContextRole =
    role match
      case "system" => ContextRole.System
      case "assistant" => ContextRole.Assistant
      case "tool" => ContextRole.Tool
      case _ => ContextRole.User

  /**
   * The four strings it returns each map back to the same role through fromMessageRole.
   */
  def toMessageRole(role: ContextRole): String =
    role match
      case ContextRole.System => "system"
      case ContextRole.User => "user"
      case ContextRole.Assistant => "assistant"
      case ContextRole.Tool => "tool"
