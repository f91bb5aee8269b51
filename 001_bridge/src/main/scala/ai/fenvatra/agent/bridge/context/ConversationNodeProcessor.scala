/*
 * Turns conversation events into context nodes that are appended to state: a user message becomes
 * a UserPrompt node, an assistant reply becomes an AssistantThought node, and each issued tool
 * call becomes a ToolCallNode. Each node id is built with ContextNodeId.fromContent from its kind,
 * content, turn id and an index. The current state is not read, and any other event yields an
 * empty result.
 */
package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.ToolCall
import io.circe.Json
import io.circe.syntax.*

import java.time.Instant

/** Appends user/assistant conversation nodes to context state. */
class ConversationNodeProcessor extends ContextProcessor:
  override val name: String = "ConversationNodeProcessor"

  override def process(
    state: ContextState,
    event: ContextEvent
  ): ContextProcessorResult =
    event match
      // The index is fixed at 0, so a turn gets one UserPrompt id per message text;
      // RulePinnedContextProcessor rebuilds this same id to point its pins at this node.
      case ContextEvent.UserMessageReceived(text, turnId) =>
        ContextProcessorResult(List(
          ContextMutation.AppendNode(
            ContextNode(
              id = ContextNodeId.fromContent(
                kind = ContextNodeKind.UserPrompt,
                content = text,
                turnId = turnId,
                idx = 0
              ),
              kind = ContextNodeKind.UserPrompt,
              role = ContextRole.User,
              content = text,
              turnId = turnId,
              createdAt = Instant.now()
            )
          )
        ))

      case ContextEvent.AssistantResponded(reasoning, answer, toolCalls, turnId) =>
        val content =
          // With tool calls present, the reply is stored as compact JSON so the calls stay
          // structured; for example, a blank reasoning, no answer and one call gives
          // {"tool_calls":[{"name":…,"arguments":…}]}.
          if toolCalls.nonEmpty then
            val fields = List(
              reasoning.filter(_.trim.nonEmpty).map(r => "thinking" -> r.asJson),
              answer.filter(_.trim.nonEmpty).map(a => "final_answer" -> a.asJson),
              Some("tool_calls" -> toolCalls.map(tc => Json.obj(
                "name" -> tc.name.asJson,
                "arguments" -> tc.arguments.asJson
              )).asJson)
            ).flatten
            // The tool_calls field is always present here; thinking and final_answer are dropped
            // when missing or blank.
            Json.obj(fields*).noSpaces
          else
            // Without tool calls, only non-blank reasoning and answer are kept, joined by a
            // newline, so reasoning "a" and answer "b" give "a\nb".
            val parts = List.newBuilder[String]
            reasoning.filter(_.trim.nonEmpty).foreach(parts += _)
            answer.filter(_.trim.nonEmpty).foreach(parts += _)
            parts.result().mkString("\n")
        // A reply whose reasoning and answer are both blank and that has no tool calls adds no
        // node.
        if content.trim.isEmpty then ContextProcessorResult.empty
        else
          ContextProcessorResult(List(
            ContextMutation.AppendNode(
              ContextNode(
                id = ContextNodeId.fromContent(
                  kind = ContextNodeKind.AssistantThought,
                  content = content,
                  turnId = turnId,
                  idx = 0
                ),
                kind = ContextNodeKind.AssistantThought,
                role = ContextRole.Assistant,
                content = content,
                turnId = turnId,
                createdAt = Instant.now()
              )
            )
          ))

      // The call id goes into the id input but not the stored content, so two identical calls in
      // one turn at the same index still get distinct ids.
      case ContextEvent.ToolCallIssued(callId, call, turnId, index) =>
        val content =
          s"""tool_call: ${call.name}
arguments: ${call.arguments}"""
        ContextProcessorResult(List(
          ContextMutation.AppendNode(
            ContextNode(
              id = ContextNodeId.fromContent(
                kind = ContextNodeKind.ToolCallNode,
                content = s"$callId:$content",
                turnId = turnId,
                idx = index
              ),
              kind = ContextNodeKind.ToolCallNode,
              role = ContextRole.Assistant,
              content = content,
              turnId = turnId,
              createdAt = Instant.now(),
              callId = Some(callId)
            )
          )
        ))

      case _ => ContextProcessorResult.empty
