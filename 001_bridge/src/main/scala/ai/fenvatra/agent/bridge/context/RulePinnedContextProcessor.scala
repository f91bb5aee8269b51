/*
 * Reads each user message and derives goal and constraint mutations from plain text rules and
 * "/pin" commands. The node id for a pin's source is rebuilt with the same arguments
 * ConversationNodeProcessor uses for the UserPrompt node, so pins point at that node. Events other
 * than UserMessageReceived yield an empty result.
 */
package ai.fenvatra.agent.bridge.context

/** Rule-based goal/constraint extraction. */
class RulePinnedContextProcessor extends ContextProcessor:
  override val name: String = "RulePinnedContextProcessor"

  override def process(state: ContextState, event: ContextEvent): ContextProcessorResult =
    event match
      case ContextEvent.UserMessageReceived(text, turnId) =>
        val nodeId = ContextNodeId.fromContent(ContextNodeKind.UserPrompt, text, turnId, 0)
        val pins = extractPins(text, nodeId)
        // "/pin goal X" pins X as the goal whatever the task status is; it is matched only after
        // trimming and is case-sensitive.
        val goal = if text.trim.startsWith("/pin goal ") then
          Some(ContextMutation.PinGoal(text.trim.stripPrefix("/pin goal ").trim, nodeId))
        else
          // A later user instruction, other than a pin, becomes the active goal when no task is in
          // progress.
          if state.activeTask.status != TaskStatus.InProgress && text.trim.nonEmpty &&
              !text.toLowerCase.startsWith("/pin ") then
            // A plain instruction replaces the goal only when the active task is not InProgress,
            // and it also sets the status to InProgress.
            Some(ContextMutation.UpdateTask(ActiveTaskUpdate(goal = Some(text.trim), status = Some(TaskStatus.InProgress))))
          else None
        // The goal mutation, if any, comes before the constraint pins.
        ContextProcessorResult(goal.toList ++ pins, Nil)
      case _ => ContextProcessorResult.empty

  private def extractPins(text: String, sourceId: ContextNodeId): List[ContextMutation] =
    val lower = text.toLowerCase
    val explicitPin =
      // "/pin X" (not "/pin goal") pins "X" as a Preference constraint.
      if lower.startsWith("/pin ") && !lower.startsWith("/pin goal ") then
        Some(ContextMutation.PinConstraint(PinnedConstraint(text.trim.stripPrefix("/pin").trim, sourceId, ConstraintKind.Preference)))
      else None
    val must =
      // These checks are independent substring matches, so "you must not, don't" yields both a
      // Must and an Avoid pin of the whole trimmed text.
      if lower.contains("must") || text.contains("必须") then
        Some(ContextMutation.PinConstraint(PinnedConstraint(text.trim, sourceId, ConstraintKind.Must)))
      else None
    val avoid =
      if lower.contains("don't") || lower.contains("do not") || text.contains("不要") || text.contains("不能") then
        Some(ContextMutation.PinConstraint(PinnedConstraint(text.trim, sourceId, ConstraintKind.Avoid)))
      else None
    List(explicitPin, must, avoid).flatten
