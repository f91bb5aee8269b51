package ai.fenvatra.agent.runtime.engine

import ai.fenvatra.agent.channel.AgentAttachProtocol.PlanBuildPayload
import ai.fenvatra.agent.channel.RunMode
import ai.fenvatra.agent.runtime.db.Tenancy
import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem

import java.nio.file.Path
import scala.concurrent.Future

/**
 * One message of a conversation as the model sees it. `parts` are further content parts of a user
 * message after its text, in the chat-completions format: its images (`image_url` parts).
 */
final case class ChatMessage(role: String, content: String, toolCalls: Vector[ToolCall] = Vector.empty,
                             toolCallId: Option[String] = None, name: Option[String] = None, parts: Vector[Json] = Vector.empty)

/** A call of a tool that the model asked for; `arguments` is the JSON text the model wrote. */
final case class ToolCall(id: String, name: String, arguments: String)

/** The provider and model a run calls (OpenAI-compatible API base, e.g. http://127.0.0.1:1234/v1). */
final case class ModelRoute(baseUrl: String, credential: Option[String], model: String)

/**
 * What one run of the built-in engine needs: the session and run ids, the user's text with the
 * earlier conversation and the instructions, the mode, the model route, how many model calls it
 * may make, the workspace its tools work in, the approval rules (`allowed(tool, target)` is true
 * when a rule already allows the tool on that path or command), and the actor system and
 * workspace slot for background shells. A goal's step run names its goal and step; `tenantId` is
 * the tenant whose Meta entity records the goals the run plans. A plan build names the plan whose
 * body is `userText`. `userParts` are the user message's further content parts (see [[ChatMessage]]).
 */
final case class RunRequest(
  sessionId: String, runId: String, agentId: Option[String], parentRunId: Option[String], clientMessageId: Option[String],
  userText: String, history: Vector[ChatMessage], instructions: String, mode: RunMode,
  route: ModelRoute, maxTurns: Int, workspace: Path,
  allowed: (String, String) => Boolean,
  system: ActorSystem[?], slotId: String,
  goalId: Option[String] = None, stepId: Option[String] = None, tenantId: String = Tenancy.DefaultTenant,
  planBuild: Option[PlanBuildPayload] = None, userParts: Vector[Json] = Vector.empty)

/** Where a run writes what it does. */
trait RunSink:
  /** Appends one river payload `{"type":…}` to the session's log for this run, in call order. */
  def emit(payload: Json): Future[Unit]
  /** Stores a message of the run (the user message first, then assistant and tool messages) in the transcript. */
  def store(message: ChatMessage): Future[Unit]
  /** Runs a child agent as a subagent of this run (the sink emits SubagentStarted and SubagentFinished itself); its final text or the error. */
  def callAgent(name: String, task: String): Future[Either[String, String]]

/** How a run ended. */
enum RunOutcome:
  /** The model answered without calling a tool. */
  case Completed(finalText: String)
  /** The provider or the stream failed. */
  case Failed(error: String)
  /** The run was cancelled. */
  case Cancelled(reason: String)
  /** The run made its last allowed model call without reaching an answer. */
  case Exhausted(reason: String)
