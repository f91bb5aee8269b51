package ai.fenvatra.agent.bridge.context

import java.time.Instant

import ai.fenvatra.agent.bridge.ToolCall
import ai.fenvatra.agent.tool.{ObservationFormatter, ToolObservation}

/** Converts tool executions into prompt-visible nodes and artifacts. */
class ToolResultProcessor(
  maxInlineChars: Int = 4000,
  previewChars: Int = 1200
) extends ContextProcessor:
  override val name: String = "ToolResultProcessor"

  override def process(state: ContextState, event: ContextEvent): ContextProcessorResult =
    event match
      case ContextEvent.ToolExecuted(callId, call, observation, turnId, index) =>
        val content = formatToolMessage(call, observation)
        val nodeId = ContextNodeId.fromContent(
          kind = ContextNodeKind.ToolResultNode,
          content = s"$callId:$content",
          turnId = turnId,
          idx = index
        )
        val resultNode = ContextNode(
          id = nodeId,
          kind = ContextNodeKind.ToolResultNode,
          role = ContextRole.Tool,
          content = content,
          turnId = turnId,
          createdAt = Instant.now(),
          callId = Some(callId)
        )
        // Output of at most maxInlineChars characters is appended unchanged.
        if content.length <= maxInlineChars then
          ContextProcessorResult(List(ContextMutation.AppendNode(resultNode)))
        else
          // Example with defaults: a 10,000-char result keeps its first 1,200 chars plus this
          // note.
          val preview = content.take(previewChars) + "\n[... output stored as tool artifact; re-run/read source if full details are needed]"
          val artifact = ToolArtifact(
            id = callId,
            toolName = call.name,
            fullContent = content,
            preview = preview,
            storedAt = Instant.now()
          )
          // The masked id comes from the preview, so it differs from nodeId. replacesId keeps the
          // link to the full result and its artifact.
          val masked = resultNode.copy(
            id = ContextNodeId.fromContent(ContextNodeKind.MaskedToolResult, s"$callId:$preview", turnId, index),
            kind = ContextNodeKind.MaskedToolResult,
            content = preview,
            replacesId = Some(nodeId)
          )
          // The append must come before ReplaceNode, because ReplaceNode targets nodeId. The
          // artifact is keyed by the call id.
          ContextProcessorResult(List(
            ContextMutation.AppendNode(resultNode),
            ContextMutation.StoreArtifact(artifact),
            ContextMutation.ReplaceNode(nodeId, masked)
          ))

      case _ => ContextProcessorResult.empty

  private def formatToolMessage(call: ToolCall, observation: ToolObservation): String =
    ObservationFormatter.format(call.name, observation)
