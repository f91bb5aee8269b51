package ai.fenvatra.agent.channel

/** One stored message of a session (an `agent_message` row).
  *
  * @param id            the row id; may be null
  * @param createdAt     ISO instant the row was written, if known
  * @param messageOrigin where the message came from, if recorded
  * @param role          the [[MessageRole.text]] of its role
  * @param messageType   the [[MessageType.text]] of its type, or another type name
  * @param payloadJson   structured payload as raw JSON, if any
  */
case class ChannelMessage(
  id: String,
  createdAt: Option[String],
  messageOrigin: Option[String],
  role: String,
  messageType: String,
  content: Option[String],
  payloadJson: Option[String],
  toolName: Option[String],
  toolCallId: Option[String],
  status: Option[String]
)

/** A page of a session's stored messages.
  *
  * @param rows               the messages of the page, oldest first
  * @param hasMoreOlder       true when older messages exist before the page
  * @param totalExchangeCount the number of exchanges the session holds in all
  */
case class ChannelMessageWindow(rows: List[ChannelMessage], hasMoreOlder: Boolean, totalExchangeCount: Int)

/** The role of a stored message. */
enum MessageRole:
  case User, Assistant, Tool

object MessageRole:
  /** The stored name of `r`: `user`, `assistant` or `tool`. */
  def text(r: MessageRole): String = r match
    case User      => "user"
    case Assistant => "assistant"
    case Tool      => "tool"

/** The type of a stored message that needs more than its role. */
enum MessageType:
  case Reasoning, ToolResult, Plan, PlanBuild, GoalOutcome, GoalStepConclusion

object MessageType:
  /** The stored name of `t`, e.g. `plan_build` for [[PlanBuild]]. */
  def text(t: MessageType): String = t match
    case Reasoning          => "reasoning"
    case ToolResult         => "tool_result"
    case Plan               => "plan"
    case PlanBuild          => "plan_build"
    case GoalOutcome        => "goal_outcome"
    case GoalStepConclusion => "goal_step_conclusion"
