package ai.fenvatra.agent.bridge
package session

import context.*

object Context:
  def restoreContextState(lines: List[SessionLine], messages: List[CliMessage]): ContextState =
    // Only replay context events that occurred after the last checkpoint.
    val lastCheckpointIdx = lines.lastIndexWhere(_.isInstanceOf[ContextCheckpointRecord])
    val hasContextRecords = lines.exists(_.isInstanceOf[ContextMutationRecord])

    // A checkpoint's state wins. If there are mutation records but no checkpoint, start empty
    // because the replay rebuilds the state. Only when there are no records at all is the state
    // derived from messages.
    val base =
      if lastCheckpointIdx >= 0 then
        lines(lastCheckpointIdx).asInstanceOf[ContextCheckpointRecord].state
      else if hasContextRecords then ContextState.empty
      else contextStateFromMessages(messages)

    val replay =
      // Without a checkpoint, every line is replayed from the start.
      if lastCheckpointIdx >= 0 then lines.drop(lastCheckpointIdx + 1)
      else lines

    val restored = replay
      .collect { case m: ContextMutationRecord => m.mutations }
      .foldLeft(base) { (state, mutations) => Reducer.applyBatch(state, mutations) }

    // If we have context records but no conversation nodes, put the non-tool
    // messages in front as context nodes so the conversation history is kept.
    if hasContextRecords && !hasConversationNodes(restored) then
      // Tool results are dropped here, and the legacy nodes go in front of the replayed ones.
      val legacy = contextStateFromMessages(messages.filterNot(_.role == "tool"))
      restored.copy(nodes = legacy.nodes ++ restored.nodes)
    else restored

  def contextStateFromMessages(messages: List[CliMessage]): ContextState =
    // The message's position sets its turn id: the third message becomes "restored_2". Roles other
    // than system, tool and assistant become user prompts.
    val mutations = messages.zipWithIndex.map:
      case (msg, idx) =>
        val kind = msg.role match
          case "system" => ContextNodeKind.SystemPrompt
          case "tool" => ContextNodeKind.ToolResultNode
          case "assistant" => ContextNodeKind.AssistantThought
          case _ => ContextNodeKind.UserPrompt
        ContextMutation.AppendNode(
          ContextNode(
            id = ContextNodeId.fromContent(kind, msg.content, s"restored_$idx", idx),
            kind = kind,
            role = ContextRole.fromMessageRole(msg.role),
            content = msg.content,
            turnId = s"restored_$idx",
            createdAt = java.time.Instant.now(),
          )
        )
    Reducer.applyBatch(ContextState.empty, mutations)

  /** Check if the state contains any conversation-bearing nodes (user prompts,
    * assistant thoughts, or system prompts).
    */
  def hasConversationNodes(state: ContextState): Boolean =
    state.nodes.exists(n => n.kind match
      case ContextNodeKind.UserPrompt | ContextNodeKind.AssistantThought | ContextNodeKind.SystemPrompt => true
      case _ => false
    )
