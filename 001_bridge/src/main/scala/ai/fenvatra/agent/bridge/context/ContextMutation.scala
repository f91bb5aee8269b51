/*
 * Changes a processor proposes to context state: appending, replacing or abstracting nodes into a
 * summary, pinning a goal or constraint, updating the task, or storing a tool artifact.
 */
package ai.fenvatra.agent.bridge.context

enum ContextMutation:
  case AppendNode(node: ContextNode)
  case ReplaceNode(targetId: ContextNodeId, replacement: ContextNode)
  case AbstractNodes(sourceIds: List[ContextNodeId], summary: ContextNode)
  case PinGoal(goal: String, sourceId: ContextNodeId)
  case PinConstraint(constraint: PinnedConstraint)
  case UpdateTask(update: ActiveTaskUpdate)
  case StoreArtifact(artifact: ToolArtifact)
