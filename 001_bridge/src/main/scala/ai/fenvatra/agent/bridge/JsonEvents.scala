/*
 * Turns bridge and agent activity into JSON event objects and writes each one as a single line,
 * either through the optional session router or directly to the output stream under a lock. Four
 * per-thread stacks (session id, turn id, event sequence, agent context) are read when an event is
 * built through the private `event` helper, so callers push context before emitting and clear it
 * afterwards. Methods that call `StdioProtocol.event` directly carry only their own fields, or
 * only the ambient session id when they go through `stampedFields`. Two shared concurrent maps
 * track in-flight tool calls per tool name and running background processes per session; other
 * methods read these maps to pair name-only tool output with its start and to list live processes.
 */
package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.bridge.session.RestoredTurn
import ai.fenvatra.agent.bridge.session.LineCodec.given
import ai.fenvatra.agent.checkpoint.Backends
import ai.fenvatra.agent.runtime.db.StorageSwitches
import io.circe.Json
import io.circe.syntax.EncoderOps
import java.io.{OutputStream, PrintWriter}
import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}
import java.util.concurrent.atomic.AtomicLong
import ai.fenvatra.agent.observe.AgentEvents
import io.circe._
import io.circe.syntax._
import ai.fenvatra.agent.channel.AgentEvent
import ai.fenvatra.agent.checkpoint.{
  AdvanceCause,
  ReviewChanged,
  TreeAdvanced
}
import io.circe.parser._
import scala.jdk.CollectionConverters._

// Random id generated once when this process loads the value.
val engineEpoch: String = java.util.UUID.randomUUID().toString

/**
 * Builds and writes the bridge's JSON event lines.
 *
 * Events built through `event(...)` or `stampedFields(...)` carry the ambient
 * sessionId set by withSessionId(...).
 */
final class JsonEvents(output: OutputStream = System.out, router: Option[SessionRouter] = None) {
  /**
   * Auto-flushing writer used only when no router is configured; all writes to it happen inside
   * `synchronized` in `write`, so lines from different threads do not interleave.
   */
  private val writer = new PrintWriter(output, true)
  /**
   * One counter shared by `toolStarted` and `nextToolCallId` across all tool names, so generated
   * ids are unique per instance; the first id produced ends in `_1`.
   */
  private val toolSequence = new AtomicLong(0L)
  /**
   * Tool name to FIFO queue of open call ids created by `toolStarted`. The head of a queue is the
   * oldest unfinished call, which `toolOutput` and `toolFinished` use when they are given only a
   * tool name.
   */
  private val activeTools = new ConcurrentHashMap[String, ConcurrentLinkedQueue[String]]()
  /**
   * Session id to (procId to (command, status)), kept by `procUpdated` and read by `runningProcs`.
   * Only procs whose last reported status was "running" remain in the inner map.
   */
  private val liveProcs = new ConcurrentHashMap[String, ConcurrentHashMap[String, (String, String)]]()

  /** Ambient session id for the current thread. Set via [[withSessionId]] around
    * any block whose output should be attributed to a given session. Null = no ambient session. */
  private val threadSessionId = new ThreadLocal[String]()
  /** Per-thread stack of turn ids stamped on events. */
  private val threadTurnIds = new ThreadLocal[List[String]]()
  /** Per-thread stack of event sequences; each event emitted within the scope carries its seq. */
  private val threadEventSeqs = new ThreadLocal[List[Long]]()
  /** Per-thread stack of agent contexts stamped as agentId/depth/agentRunId. */
  private val threadAgents = new ThreadLocal[List[WriterAgent]]()

  /** Emit one JSON line via the session router, falling back to a direct write to the output. */
  def write(json: Json, replyTo: Option[String] = None): Unit =
    // With a router, the line and the optional `replyTo` are handed to `dispatch`. Without one,
    // `replyTo` is not used and the JSON is printed compactly on one line while holding this
    // instance's monitor.
    router match
      case Some(r) => r.dispatch(json, replyTo)
      case None    => synchronized { writer.println(json.noSpaces); writer.flush() }

  // ── Session context ───────────────────────────────────────────────────────

  /** Run [[body]] with [[sessionId]] as the ambient session on the current thread. */
  def withSessionId[T](sessionId: String)(body: => T): T =
    // The previous value is saved so nested scopes restore correctly: with an outer
    // `withSessionId("a")` and an inner `withSessionId("b")`, leaving the inner block sets the
    // thread back to "a".
    val prev = threadSessionId.get()
    threadSessionId.set(sessionId)
    try body
    finally
      // A null `prev` means there was no outer scope, so the slot is cleared rather than set to
      // null. The restore runs in `finally`, so it also happens when `body` throws.
      if (prev == null) threadSessionId.remove()
      else threadSessionId.set(prev)

  /** Push the turn id stamped on every `event(...)` call on this thread until the
    * matching [[clearTurnId]]. */
  def withTurnId(turnId: String): Unit =
    // Pushes rather than replaces, so a nested turn shadows the outer one until it is cleared;
    // `turnFields` reads only the top.
    pushLocal(threadTurnIds, turnId)

  def clearTurnId(turnId: String): Unit =
    // The pop happens only when the top of the stack equals `turnId`, with a null-safe comparison.
    // With the stack [t2, t1], `clearTurnId("t1")` changes nothing, so clears must come in the
    // reverse order of the pushes.
    popLocal(threadTurnIds, cur => if (cur == null) turnId == null else cur == turnId)

  /**
   * Top of this thread's turn stack, or None when nothing has been pushed or every entry has been
   * cleared.
   */
  def activeTurnId: Option[String] = peekLocal(threadTurnIds)

  /** Attribute everything this thread emits (until [[clearAgentContext]]) to a subagent run. */
  def withAgentContext(agentId: String, depth: Int, runId: Option[String] = None): Unit =
    // Each push shadows the previous agent context; `agentFields` stamps only the innermost one,
    // so a nested subagent's events carry its own id and depth.
    pushLocal(threadAgents, WriterAgent(agentId, depth, runId))

  /**
   * Unlike the turn and sequence clears, this pops whatever context is on top without comparing.
   * On an empty stack it does nothing.
   */
  def clearAgentContext(): Unit = popLocal(threadAgents, _ => true)

  /** Push an event sequence, so every event this thread emits within the
    * scope carries `eventSeq`. */
  def withEventSeq(seq: Long): Unit =
    // The innermost sequence wins: after `withEventSeq(5)` and then `withEventSeq(6)`, events
    // carry 6 until `clearEventSeq(6)` runs, and 5 after that.
    pushLocal(threadEventSeqs, seq)

  def clearEventSeq(seq: Long): Unit =
    // The pop happens only when the top equals `seq`; a clear for any other value leaves the stack
    // untouched.
    popLocal(threadEventSeqs, cur => cur == seq)

  private def pushLocal[A](slot: ThreadLocal[List[A]], value: A): Unit =
    // An unset slot (null) is treated as an empty stack, so the first push creates a one-element
    // list.
    val prev = Option(slot.get()).getOrElse(Nil)
    slot.set(value :: prev)

  private def popLocal[A](slot: ThreadLocal[List[A]], matches: A => Boolean): Unit =
    Option(slot.get()) match
      // When the last entry is popped, the slot is removed instead of holding Nil, which keeps the
      // unset state equal to "empty". A null slot, an empty list, or a top that fails `matches`
      // all fall through to the no-op case.
      case Some(cur :: rest) if matches(cur) => if (rest.isEmpty) slot.remove() else slot.set(rest)
      case _ => ()

  private def peekLocal[A](slot: ThreadLocal[List[A]]): Option[A] =
    // Null-safe read of the top of the stack; both an unset slot and an empty list give None.
    Option(slot.get()).flatMap(_.headOption)

  /** Suppress the `eventSeq` stamp for the duration of [[body]], restoring the stack afterwards. */
  private def withoutEventSeq(body: => Unit): Unit =
    // The whole stack is captured, not just its top, so every nested sequence comes back after
    // `body` finishes.
    val prev = Option(threadEventSeqs.get())
    // The stack is removed before `body` runs so that `eventSeqFields` sees None and events
    // written inside carry no `eventSeq`.
    threadEventSeqs.remove()
    try body
    finally
      // An absent or empty saved stack leaves the slot unset; this runs in `finally`, so the stack
      // is restored even when `body` throws.
      prev.filter(_.nonEmpty) match
        case Some(stack) => threadEventSeqs.set(stack)
        case None => threadEventSeqs.remove()

  private def sessionFields: Vector[(String, Json)] =
    // An empty-string session id counts as no session, so no `sessionId` key is produced.
    Option(threadSessionId.get()).filter(_.nonEmpty)
      .map(id => Vector("sessionId" -> id.asJson))
      .getOrElse(Vector.empty)

  private def stampedFields(fields: Seq[(String, Json)]): Vector[(String, Json)] =
    // Adds only the ambient session id in front of the caller's fields, with no turn, sequence or
    // agent stamps.
    sessionFields ++ fields.toVector

  private def turnFields: Vector[(String, Json)] =
    // Reads only the innermost turn id pushed by `withTurnId`.
    peekLocal(threadTurnIds)
      .map(id => Vector("turnId" -> id.asJson))
      .getOrElse(Vector.empty)

  private def eventSeqFields: Vector[(String, Json)] =
    // Reads only the innermost sequence; inside `withoutEventSeq` this is None.
    peekLocal(threadEventSeqs)
      .map(seq => Vector("eventSeq" -> seq.asJson))
      .getOrElse(Vector.empty)

  private def agentFields: Vector[(String, Json)] =
    peekLocal(threadAgents)
      .map { ctx =>
        // `agentId` and `depth` are always present once a context exists; `agentRunId` is added
        // only when the context has a run id.
        Vector(
          "agentId" -> ctx.id.asJson,
          "depth" -> ctx.depth.asJson
        ) ++ ctx.runId.map(rid => "agentRunId" -> rid.asJson)
      }
      .getOrElse(Vector.empty)

  private def event(eventType: String, fields: (String, Json)*): Json =
    // Field order is session, turn, event sequence, agent, then the caller's fields. Any of the
    // ambient groups is empty when its thread-local is unset.
    StdioProtocol.event(eventType,
      sessionFields ++ turnFields ++ eventSeqFields ++ agentFields ++ fields.toVector: _*
    )

  /** Build an event stamped with an explicit [[turnId]] instead of the ambient [[withTurnId]]
    * one, and without agent fields. */
  private def eventWithTurn(eventType: String, turnId: String, fields: (String, Json)*): Json =
    // Uses the given `turnId` instead of the ambient turn stack and leaves out agent fields.
    // Session and event-sequence stamps still apply.
    StdioProtocol.event(eventType,
      sessionFields ++ eventSeqFields ++ Vector("turnId" -> turnId.asJson) ++ fields.toVector: _*
    )

  // ── Session bootstrap ─────────────────────────────────────────────────────

  /** Emits the "ready" line. sessionId, sessionTitle, restoredMessageCount and adminUrl
    * are included only when given. */
  def ready(
      model: String,
      modelDisplay: String,
      maxTurns: Int,
      standalone: Boolean,
      cwd: String,
      sessionId: Option[String] = None,
      sessionTitle: Option[String] = None,
      restoredMessageCount: Option[Int] = None,
      adminUrl: Option[String] = None
  ): Unit =
    // The builder keeps insertion order, so the fixed fields come first and the optional ones
    // follow in parameter order.
    val fields = List.newBuilder[(String, Json)]
    // Fixed protocol version number sent on every ready line.
    fields += ("protocolVersion" -> 2.asJson)
    // Engine epoch: identifies this engine process, since turn ids restart on every launch.
    fields += ("engineEpoch" -> engineEpoch.asJson)
    // Capabilities: markers for client features the bridge supports.
    fields += ("capabilities" -> List(
      "timelineTurns",
      "inputAck",
      "uniqueToolCallIds",
      "queueEditing",
      "approvalAlways",
      "clarifyInput",
      "structuredQuestions",
      "agentEvents",
      "sessionRestore"
    ).asJson)
    // Model id and its display form are passed through as given.
    fields += ("model" -> model.asJson)
    fields += ("modelDisplay" -> modelDisplay.asJson)
    fields += ("maxTurns" -> maxTurns.asJson)
    fields += ("standalone" -> standalone.asJson)
    fields += ("cwd" -> cwd.asJson)
    fields += ("mode" -> "bridge".asJson)
    // The nested object reports which checkpoint backend the storage switches name and whether
    // backends are enabled, both read at the moment `ready` is called.
    fields += ("checkpoint" -> Json.obj(
      "backend" -> StorageSwitches.checkpointBackend.asJson,
      "available" -> Backends.isEnabled.asJson,
    ))
    // Each optional field is added only when it is Some; unlike many other methods here, an empty
    // string inside Some is still sent.
    sessionId.foreach(id => fields += ("sessionId" -> id.asJson))
    sessionTitle.foreach(t => fields += ("sessionTitle" -> t.asJson))
    restoredMessageCount.foreach(n => fields += ("restoredMessageCount" -> n.asJson))
    adminUrl.foreach(url => fields += ("adminUrl" -> url.asJson))
    // Built with `StdioProtocol.event` directly, so no ambient stamps are added; the only session
    // id is the one passed in as a parameter.
    write(StdioProtocol.event("ready", fields.result()*))

  /** Replay a saved transcript to a client that attached to a session. */
  def sessionRestored(
      sessionId: String,
      turns: List[RestoredTurn],
      hasMoreOlder: Boolean,
      totalTurnCount: Int
  ): Unit =
    // Not stamped with ambient context. The turns list is encoded with the circe Encoder for
    // `RestoredTurn` in implicit scope.
    write(StdioProtocol.event("session_restored",
      "sessionId" -> sessionId.asJson,
      "turns" -> turns.asJson,
      "hasMoreOlder" -> hasMoreOlder.asJson,
      "totalTurnCount" -> totalTurnCount.asJson))

  /**
   * Same payload shape as `sessionRestored`, plus `beforeTurnId` and a different event name; it
   * carries no ambient stamps.
   */
  def sessionHistoryPage(
      sessionId: String,
      turns: List[RestoredTurn],
      hasMoreOlder: Boolean,
      totalTurnCount: Int,
      beforeTurnId: String
  ): Unit =
    write(StdioProtocol.event("session_history_page",
      "sessionId" -> sessionId.asJson,
      "turns" -> turns.asJson,
      "hasMoreOlder" -> hasMoreOlder.asJson,
      "totalTurnCount" -> totalTurnCount.asJson,
      "beforeTurnId" -> beforeTurnId.asJson))

  /** Confirms an attach, carrying the clientId and the last event sequence. */
  def attachAccepted(sessionId: String, clientId: String, lastEventSeq: Long): Unit =
    // The capitalized names "Attached", "Ack" and "Heartbeat" differ in style from the snake_case
    // names used elsewhere, so receivers must match these exact strings.
    write(StdioProtocol.event("Attached",
      "sessionId" -> sessionId.asJson,
      "clientId" -> clientId.asJson,
      "lastEventSeq" -> lastEventSeq.asJson))

  /** Response to an `ack` request, echoing the last event sequence. */
  def ackAccepted(sessionId: String, clientId: String, lastEventSeq: Long): Unit =
    write(StdioProtocol.event("Ack",
      "sessionId" -> sessionId.asJson,
      "clientId" -> clientId.asJson,
      "lastEventSeq" -> lastEventSeq.asJson))

  /** Response to a `heartbeat` request. */
  def heartbeat(sessionId: String, clientId: String, atMillis: Long): Unit =
    // `atMillis` is passed through unchanged from the caller.
    write(StdioProtocol.event("Heartbeat",
      "sessionId" -> sessionId.asJson,
      "clientId" -> clientId.asJson,
      "atMillis" -> atMillis.asJson))

  /** Response to a `list_sessions` request. */
  def sessionsList(sessions: List[session.Info]): Unit =
    // The list is encoded with the circe Encoder for `session.Info` in implicit scope.
    write(StdioProtocol.event("sessions_list",
      "sessions" -> sessions.asJson))

  /** Snapshot of the open project paths and the active one. */
  def openProjectSet(defaultPath: String, openPaths: List[String], activePath: Option[String]): Unit =
    // circe encodes a None `activePath` as JSON null, so the key is always present.
    write(StdioProtocol.event("open_project_set",
      "defaultPath" -> defaultPath.asJson,
      "openPaths" -> openPaths.asJson,
      "activePath" -> activePath.asJson))

  /** Workspace index: projects and the sessions of each project. */
  def workspaceMeta(
      tenantId: String,
      appId: String,
      projects: Vector[Json],
      sessionsByProjectId: Map[String, Vector[Json]]
  ): Unit =
    // sessionsByProjectId is encoded as a JSON object keyed by project id.
    write(StdioProtocol.event("workspace_meta",
      "tenantId" -> tenantId.asJson,
      "appId" -> appId.asJson,
      "projects" -> projects.asJson,
      "sessionsByProjectId" -> sessionsByProjectId.asJson))

  /**
   * `stampedFields` adds only the ambient session id. A missing client message id is sent as "",
   * so the key is always present.
   */
  def inputAccepted(clientMessageId: Option[String], turnId: String): Unit =
    write(StdioProtocol.event("input_accepted", stampedFields(Seq(
      "turnId" -> turnId.asJson,
      "clientMessageId" -> clientMessageId.getOrElse("").asJson
    ))*))

  /**
   * Same stamping as `inputAccepted`; `reason` is sent verbatim.
   */
  def inputRejected(clientMessageId: Option[String], reason: String): Unit =
    write(StdioProtocol.event("input_rejected", stampedFields(Seq(
      "clientMessageId" -> clientMessageId.getOrElse("").asJson,
      "reason" -> reason.asJson
    ))*))

  /**
    * Follow-up queue state. `itemsJson` is the serialized queue items.
    *
    * `notice`, when non-empty, is a human-readable reason attached to this
    * queue transition.
    */
  def followUpChanged(paused: Boolean, itemsJson: String, notice: Option[String] = None): Unit = {
    // `itemsJson` goes out as a JSON string, not as parsed JSON. Both None and Some("") leave
    // `notice` out.
    val fields: List[(String, Json)] =
      List("paused" -> paused.asJson, "itemsJson" -> itemsJson.asJson) ++
        notice.filter(_.nonEmpty).map(n => "notice" -> n.asJson)
    write(StdioProtocol.event("follow_up_changed", stampedFields(fields)*))
  }

  def turnStarted(
      turnId: String,
      clientMessageId: Option[String],
      text: String,
      messageType: Option[String] = None,
      planId: Option[String] = None,
      planName: Option[String] = None,
      agentName: Option[String] = None,
      verdict: Option[String] = None,
      goalId: Option[String] = None,
      stepId: Option[String] = None,
      goalStatus: Option[String] = None
  ): Unit = {
    // The list is appended to with `:+=`, so optional fields appear in the order of the statements
    // below.
    var fields: List[(String, Json)] = List(
      "turnId" -> turnId.asJson,
      "clientMessageId" -> clientMessageId.getOrElse("").asJson,
      "text" -> text.asJson
    )
    // Each optional field is dropped when it is None or an empty string. For example, `messageType
    // = Some("")` adds nothing, while `Some("plan")` adds "messageType":"plan".
    messageType.filter(_.nonEmpty).foreach(t => fields :+= ("messageType" -> t.asJson))
    planId.filter(_.nonEmpty).foreach(t => fields :+= ("planId" -> t.asJson))
    planName.filter(_.nonEmpty).foreach(t => fields :+= ("planName" -> t.asJson))
    agentName.filter(_.nonEmpty).foreach(t => fields :+= ("agentName" -> t.asJson))
    verdict.filter(_.nonEmpty).foreach(t => fields :+= ("verdict" -> t.asJson))
    goalId.filter(_.nonEmpty).foreach(t => fields :+= ("goalId" -> t.asJson))
    stepId.filter(_.nonEmpty).foreach(t => fields :+= ("stepId" -> t.asJson))
    goalStatus.filter(_.nonEmpty).foreach(t => fields :+= ("goalStatus" -> t.asJson))
    // Goes through `event`, so the ambient session, turn, sequence and agent fields come before
    // these.
    write(event("turn_started", fields*))
  }

/**
 * JSON envelope serializers for the agent-event stream.
 */
  def planBuildSubmitted(messageId: String, planId: String, content: String, name: String = "", runId: Option[String] = None): Unit = {
    // `name` is always sent, even with its default "". `runId` is sent only when it is present and
    // non-empty.
    val b = List.newBuilder[(String, Json)]
    b += ("messageId" -> messageId.asJson)
    b += ("planId" -> planId.asJson)
    b += ("content" -> content.asJson)
    b += ("name" -> name.asJson)
    runId.filter(_.nonEmpty).foreach(r => b += ("runId" -> r.asJson))
    // `stampedFields` runs inside `event`, so the session field is computed by both.
    write(event("plan_build_submitted", stampedFields(b.result()): _*))
  }

  def thinkingStarted(turn: Int, maxTurns: Int): Unit =
    // Goes through `event`, so the turn counter here sits alongside the ambient stamps.
    write(event("thinking_started", "turn" -> turn.asJson, "maxTurns" -> maxTurns.asJson))

  def turnUsage(turn: Int, tokensUsed: Long): Unit =
    // `tokensUsed` is a Long passed through unchanged.
    write(event("turn_usage", "turn" -> turn.asJson, "tokensUsed" -> tokensUsed.asJson))

  def contextCompressed(ratio: Double): Unit =
    // circe's `fromDoubleOrNull` turns NaN or an infinite ratio into JSON null rather than
    // failing.
    write(event("context_compressed", "ratio" -> Json.fromDoubleOrNull(ratio)))

  // Clarify without an id.
  def clarify(question: String): Unit =
    // Shares the "clarify" event name with `clarifyRequested`; receivers tell the two apart by
    // whether `id` is present.
    write(event("clarify", "question" -> question.asJson))

  // Clarify tagged with an id; [clarifyResolved] carries the same id back.
  def clarifyRequested(id: String, question: String): Unit =
    // The same `id` comes back in the matching `clarifyResolved`.
    write(event("clarify", "id" -> id.asJson, "question" -> question.asJson))
  def clarifyResolved(id: String): Unit =
    write(event("clarify_resolved", "id" -> id.asJson))

  def questionRequested(runId: String, turnId: String, questionId: String, input: AgentEvents.AskUserQuestionInput): Unit =
    // Stamped with the explicit `turnId` and no agent fields. A missing title or option
    // description is sent as "", so those keys are always present.
    write(eventWithTurn("question_requested", turnId,
      "runId" -> runId.asJson,
      "id" -> questionId.asJson,
      "title" -> input.title.getOrElse("").asJson,
      "question" -> input.question.asJson,
      "options" -> input.options.map { o =>
        Json.obj(
          "id" -> o.id.asJson,
          "label" -> o.label.asJson,
          "description" -> o.description.getOrElse("").asJson,
          "recommended" -> o.recommended.asJson
        )
      }.asJson,
      "allowCustom" -> input.allowCustom.asJson
    ))

  /** A batch of questions was requested. [questions] is passed through as-is. */
  def questionBatchRequested(runId: String, turnId: String, rpcId: String, questions: Json): Unit =
    // `questions` is inserted as-is, without validation or re-encoding.
    write(eventWithTurn("question_batch_requested", turnId,
      "runId" -> runId.asJson,
      "rpcId" -> rpcId.asJson,
      "questions" -> questions
    ))

  def questionBatchResolved(runId: String, turnId: String, rpcId: String, outcome: String): Unit =
    // The outcome string is forwarded verbatim under the same `rpcId` as the request.
    write(eventWithTurn("question_batch_resolved", turnId,
      "runId" -> runId.asJson,
      "rpcId" -> rpcId.asJson,
      "outcome" -> outcome.asJson
    ))

  // Background subagent telemetry.

  def subagentStarted(runId: String, childSessionId: String, mode: String, label: String): Unit =
    // All four fields are always sent as given, including empty strings.
    write(event("subagent_started",
      "runId" -> runId.asJson, "childSessionId" -> childSessionId.asJson, "mode" -> mode.asJson, "label" -> label.asJson))

  /** [preview] is merged into the event only when present. */
  def subagentUpdated(childSessionId: String, activity: String, preview: Option[String] = None): Unit =
    // The preview object is deep-merged into the built event, so a Some adds a `preview` key and a
    // None merges an empty object, which changes nothing.
    write(event("subagent_updated", "childSessionId" -> childSessionId.asJson, "activity" -> activity.asJson)
      .deepMerge(preview.fold(Json.obj())(p => Json.obj("preview" -> Json.fromString(p)))))

  /** [summary] is trimmed and included only when non-empty. */
  def subagentFinished(childSessionId: String, status: String, summary: Option[String] = None): Unit = {
    // `flatten` drops the None for a missing or blank summary. For example, `Some("  done ")`
    // becomes "done", while `Some("   ")` is left out.
    val fields = List(
      Some("childSessionId" -> childSessionId.asJson),
      Some("status" -> status.asJson),
      summary.map(_.trim).filter(_.nonEmpty).map(s => "summary" -> s.asJson)
    ).flatten
    write(event("subagent_finished", fields: _*))
  }

  def questionAnswered(runId: String, turnId: String, questionId: String, answer: AgentEvents.AskUserQuestionOutput): Unit =
    // A missing selected option or custom text is sent as "", and `cancelled` is always sent.
    write(eventWithTurn("question_answered", turnId,
      "runId" -> runId.asJson,
      "id" -> questionId.asJson,
      "selectedOptionId" -> answer.selectedOptionId.getOrElse("").asJson,
      "customText" -> answer.customText.getOrElse("").asJson,
      "cancelled" -> answer.cancelled.asJson
    ))

  def budgetExhausted(turns: Int, tokens: Long): Unit =
    // Reports the turn count and token count at the point the budget ran out.
    write(event("budget_exhausted", "turns" -> turns.asJson, "tokens" -> tokens.asJson))
  // The prompt messages of an LLM turn, as role/content pairs.
  def llmRequest(turn: Int, messages: List[(String, String)]): Unit =
    // Each (role, content) pair becomes an object, and the list keeps the caller's order.
    write(event("llm_request", "turn" -> turn.asJson, "messages" -> messages.map { case (r, c) => Json.obj("role" -> r.asJson, "content" -> c.asJson) }.asJson))

  /** The model reply for a turn. */
  def llmResponse(turn: Int, reasoning: Option[String], content: String): Unit =
    // Missing reasoning is sent as "", so the key is always present.
    write(event("llm_response", "turn" -> turn.asJson, "reasoning" -> reasoning.getOrElse("").asJson, "content" -> content.asJson))

  /** Reasoning text delta; [unitId] is included only when present. */
  def reasoningDelta(text: String, unitId: Option[String] = None): Unit =
    // `unitId` is appended after `text` only when it is Some.
    write(event("reasoning_delta", List("text" -> text.asJson) ++ unitId.map("unitId" -> _.asJson): _*))

  /** Visible answer text delta; [unitId] is included only when present. */
  def assistantDelta(text: String, unitId: Option[String] = None): Unit =
    // Same shape as `reasoningDelta`, under a different event name.
    write(event("assistant_delta", List("text" -> text.asJson) ++ unitId.map("unitId" -> _.asJson): _*))

  /** Reply checkpoint for [unitId] with the accumulated [content]; [usage] is included only when present. */
  def checkpoint(unitId: String, content: String, usage: Option[Long] = None): Unit =
    // `usage` is appended only when it is Some; `content` is the whole accumulated text, not a
    // delta.
    write(event("checkpoint", List("unitId" -> unitId.asJson, "content" -> content.asJson) ++ usage.map("usage" -> _.asJson): _*))

  /** Session capabilities, written via [withoutEventSeq]. */
  def dshCaps(sessionId: String, queue: Boolean, goal: Boolean, budget: Boolean, question: Boolean, slash: Boolean): Unit =
    // The event still carries the ambient session, turn and agent fields; only `eventSeq` is left
    // out. The explicit `sessionId` parameter is added as well.
    withoutEventSeq {
      write(event("dsh_caps",
        "sessionId" -> sessionId.asJson, "queue" -> queue.asJson, "goal" -> goal.asJson,
        "budget" -> budget.asJson, "question" -> question.asJson, "slash" -> slash.asJson))
    }

  /** The queue snapshot, written via [withoutEventSeq]; [items] is passed through as-is. */
  def dshQueue(sessionId: String, items: Json): Unit =
    withoutEventSeq {
      // `items` is inserted as-is and, like `dshCaps`, carries no `eventSeq`.
      write(event("dsh_queue", "sessionId" -> sessionId.asJson, "items" -> items))
    }

  /** A tool call as one tool card; [result] is included only when present. */
  def dshToolCard(sessionId: String, runId: String, callId: String, name: String, title: String, args: Json, result: Option[String] = None): Unit =
    // `args` is raw JSON; `result` is added last and only when it is Some.
    write(event("dsh_tool_card", List(
      "sessionId" -> sessionId.asJson, "runId" -> runId.asJson, "callId" -> callId.asJson,
      "name" -> name.asJson, "title" -> title.asJson, "args" -> args) ++ result.map("result" -> _.asJson): _*))

  /** A goal transition card; [title]/[text] are the rendered card strings. */
  def dshGoalChanged(sessionId: String, operation: String, phase: String, title: String, text: String): Unit =
    // All five strings are sent as given.
    write(event("dsh_goal_changed",
      "sessionId" -> sessionId.asJson, "operation" -> operation.asJson, "phase" -> phase.asJson,
      "title" -> title.asJson, "text" -> text.asJson))

  /** Declares a gap starting at [floor], written via [withoutEventSeq]; [high] is included only when known. */
  def gap(floor: Long, high: Option[Long] = None): Unit =
    // The event carries no `eventSeq` of its own because of `withoutEventSeq`; it names `floor`
    // and, when known, `high`.
    withoutEventSeq {
      // `floor` is always present; `high` is appended only when it is Some.
      val base = List("floor" -> floor.asJson)
      write(event("gap", base ++ high.map("high" -> _.asJson)*))
    }

  /**
   * Carries no fields of its own, only whatever ambient stamps are set; with all stacks empty it
   * is just the event type.
   */
  def seqSkip(): Unit = write(event("seq_skip"))

  def llmNetworkWait(
      runId: String,
      phase: String,
      attempt: Option[Int] = None,
      maxAttempts: Option[Int] = None,
      reason: Option[String] = None,
      elapsedMs: Option[Long] = None,
      discard: Option[Boolean] = None
  ): Unit = {
    // `runId` and `phase` are always present; the numeric options are added whenever they are
    // Some.
    val fields = List.newBuilder[(String, Json)]
    fields += ("runId" -> runId.asJson)
    fields += ("phase" -> phase.asJson)
    attempt.foreach(a => fields += ("attempt" -> a.asJson))
    maxAttempts.foreach(m => fields += ("maxAttempts" -> m.asJson))
    // An empty reason is dropped.
    reason.filter(_.nonEmpty).foreach(r => fields += ("reason" -> r.asJson))
    elapsedMs.foreach(e => fields += ("elapsedMs" -> e.asJson))
    // `discard` is sent only as true: both Some(false) and None leave it out.
    discard.filter(identity).foreach(_ => fields += ("discard" -> true.asJson))
    write(event("llm_network_wait", fields.result(): _*))
  }


  def finalAnswer(text: String): Unit =
    // The text is sent with the ambient stamps.
    write(event("final_answer", "text" -> text.asJson))

  def turnFinished(success: Boolean, reason: Option[String] = None): Unit =
    write(
      reason.filter(_.nonEmpty).fold(event("turn_finished", "success" -> success.asJson)) { r =>
        event("turn_finished", "success" -> success.asJson, "reason" -> r.asJson)
      }
    )

  def turnCancelled(reason: String = "cancelled"): Unit =
    // With no argument, the reason is the literal "cancelled".
    write(event("turn_cancelled", "reason" -> reason.asJson))

  def error(message: String): Unit =
    // Goes through `event`, so errors carry the ambient session and turn when they are set.
    write(event("error", "message" -> message.asJson))

  def mentionSuggestions(requestId: String, groups: Json): Unit =
    // `groups` is inserted as-is under the caller's request id.
    write(event("mention_suggestions", "requestId" -> requestId.asJson, "groups" -> groups))

  def mentionResolved(requestId: String, results: Json): Unit =
    // `results` is inserted as-is, mirroring `mentionSuggestions`.
    write(event("mention_resolved", "requestId" -> requestId.asJson, "results" -> results))

  def commandResult(
      name: String,
      message: String,
      status: String = "success",
      capability: Option[String] = None,
      availability: Option[String] = None,
      sessionId: Option[String] = None,
      workspaceId: Option[String] = None,
      projectId: Option[String] = None,
      pathHash: Option[String] = None,
      title: Option[String] = None,
      displayName: Option[String] = None,
      taskId: Option[String] = None,
      ownerAgentId: Option[String] = None,
      rules: Option[Json] = None,
      scheduledJobs: Option[Json] = None,
      scheduledJobRuns: Option[Json] = None,
      livingTasks: Option[Json] = None,
      teams: Option[Json] = None,
      goals: Option[Json] = None,
      agents: Option[Json] = None,
      goal: Option[Json] = None,
      team: Option[Json] = None,
      agent: Option[Json] = None,
      review: Option[Json] = None,
      fs: Option[Json] = None,
      git: Option[Json] = None,
      requestId: Option[String] = None,
      method: Option[String] = None,
      value: Option[Json] = None,
      error: Option[Json] = None,
      settings: Option[Json] = None,
      providers: Option[Json] = None,
      searchModels: Option[Json] = None,
      skills: Option[Json] = None,
      extensions: Option[Json] = None,
      engines: Option[Json] = None,
      ledger: Option[Json] = None,
      marketSkills: Option[Json] = None,
      replyTo: Option[String] = None,
      stampSession: Boolean = true
  ): Unit = {
    // Built with `StdioProtocol.event` directly, so no turn, sequence or agent stamps are added;
    // only `sessionId` may come from the thread. `name`, `message` and `status` are always sent,
    // and every other field only when it is Some.
    val fields = List.newBuilder[(String, Json)]
    fields += ("name" -> name.asJson)
    fields += ("message" -> message.asJson)
    fields += ("status" -> status.asJson)
    capability.foreach(cap => fields += ("capability" -> cap.asJson))
    availability.foreach(av => fields += ("availability" -> av.asJson))
    // Fall back to the calling thread's session id when none is given.
    val sid = sessionId.orElse(
      if (stampSession) Option(threadSessionId.get()).filter(_.nonEmpty) else None
    )
    // An explicit Some("s2") is used as given. With None, `stampSession = true` and the thread
    // inside `withSessionId("s1")`, the result is "s1". With `stampSession = false` the key is
    // left out.
    sid.foreach(id => fields += ("sessionId" -> id.asJson))
    workspaceId.foreach(id => fields += ("workspaceId" -> id.asJson))
    projectId.foreach(id => fields += ("projectId" -> id.asJson))
    pathHash.foreach(h => fields += ("pathHash" -> h.asJson))
    title.foreach(t => fields += ("title" -> t.asJson))
    displayName.foreach(n => fields += ("displayName" -> n.asJson))
    taskId.foreach(id => fields += ("taskId" -> id.asJson))
    ownerAgentId.foreach(id => fields += ("ownerAgentId" -> id.asJson))
    // JSON-valued options are inserted unchanged; string options are encoded with `asJson`.
    rules.foreach(r => fields += ("rules" -> r))
    scheduledJobs.foreach(j => fields += ("scheduledJobs" -> j))
    scheduledJobRuns.foreach(j => fields += ("scheduledJobRuns" -> j))
    livingTasks.foreach(j => fields += ("livingTasks" -> j))
    teams.foreach(j => fields += ("teams" -> j))
    goals.foreach(j => fields += ("goals" -> j))
    agents.foreach(j => fields += ("agents" -> j))
    goal.foreach(j => fields += ("goal" -> j))
    team.foreach(j => fields += ("team" -> j))
    agent.foreach(j => fields += ("agent" -> j))
    review.foreach(j => fields += ("review" -> j))
    fs.foreach(j => fields += ("fs" -> j))
    git.foreach(j => fields += ("git" -> j))
    requestId.foreach(id => fields += ("requestId" -> id.asJson))
    method.foreach(m => fields += ("method" -> m.asJson))
    value.foreach(v => fields += ("value" -> v))
    error.foreach(e => fields += ("error" -> e))
    settings.foreach(j => fields += ("settings" -> j))
    providers.foreach(j => fields += ("providers" -> j))
    searchModels.foreach(j => fields += ("searchModels" -> j))
    skills.foreach(j => fields += ("skills" -> j))
    extensions.foreach(j => fields += ("extensions" -> j))
    engines.foreach(j => fields += ("engines" -> j))
    ledger.foreach(j => fields += ("ledger" -> j))
    marketSkills.foreach(j => fields += ("marketSkills" -> j))
    // `replyTo` is handed to `write`, which forwards it only when a router exists.
    write(StdioProtocol.event("command_result", fields.result(): _*), replyTo)
  }

  def engineInstallLog(engineId: String, stream: String, text: String, seq: Long): Unit =
    // No ambient stamps; `seq` here is the caller's own log counter, unrelated to the `eventSeq`
    // stack.
    write(
      StdioProtocol.event(
        "engine_install_log",
        "engineId" -> engineId.asJson,
        "stream" -> stream.asJson,
        "text" -> text.asJson,
        "seq" -> seq.asJson
      )
    )

  def workspaceFileChanged(
      pathHash: String,
      relativePath: String,
      mtime: Long,
      origin: String,
      connectionId: Option[String] = None
  ): Unit = {
    // `connectionId` is the only optional field and is added only when it is Some.
    val fields = List.newBuilder[(String, Json)]
    fields += ("pathHash" -> pathHash.asJson)
    fields += ("relativePath" -> relativePath.asJson)
    fields += ("mtime" -> mtime.asJson)
    fields += ("origin" -> origin.asJson)
    connectionId.foreach(id => fields += ("connectionId" -> id.asJson))
    write(StdioProtocol.event("workspace_file_changed", fields.result(): _*))
  }

  /**
   * Sent without ambient stamps; the three strings name what changed.
   */
  def settingsChanged(scope: String, scopeId: String, namespace: String): Unit =
    write(
      StdioProtocol.event(
        "settings_changed",
        "scope" -> scope.asJson,
        "scopeId" -> scopeId.asJson,
        "namespace" -> namespace.asJson
      )
    )

  def providersChanged(providerId: String): Unit =
    // Sent without ambient stamps; only the provider id is included.
    write(StdioProtocol.event("providers_changed", "providerId" -> providerId.asJson))

  def skillsChanged(skillName: String): Unit =
    // Sent without ambient stamps; only the skill name is included.
    write(StdioProtocol.event("skills_changed", "skillName" -> skillName.asJson))

  def treeAdvanced(event: TreeAdvanced): Unit = {
    val fields = List.newBuilder[(String, Json)]
    // The "workspace:" prefix is removed when present, so "workspace:ab12" becomes "ab12"; a slot
    // id without that prefix is sent unchanged.
    fields += ("pathHash" -> event.slotId.stripPrefix("workspace:").asJson)
    fields += ("fromTree" -> event.fromTree.value.asJson)
    fields += ("toTree" -> event.toTree.value.asJson)
    // The cause selects which id key follows: a mutation adds `checkpointId`, a restore adds
    // `restoreId`, and each is tagged by a lowercase `cause` string.
    event.cause match {
      case AdvanceCause.Mutation(checkpointId) =>
        fields += ("cause" -> "mutation".asJson)
        fields += ("checkpointId" -> checkpointId.value.asJson)
      case AdvanceCause.Restore(restoreId) =>
        fields += ("cause" -> "restore".asJson)
        fields += ("restoreId" -> restoreId.value.asJson)
    }
    write(StdioProtocol.event("tree_advanced", fields.result(): _*))
  }

  def reviewChanged(event: ReviewChanged): Unit =
    // Uses the same prefix stripping as `treeAdvanced` and sends the review revision value.
    write(
      StdioProtocol.event(
        "review_changed",
        "pathHash" -> event.slotId.stripPrefix("workspace:").asJson,
        "revision" -> event.revision.value.asJson
      )
    )

  def modelChanged(model: String, modelDisplay: String): Unit =
    // Sent without ambient stamps.
    write(
      StdioProtocol.event(
        "model_changed",
        "model" -> model.asJson,
        "modelDisplay" -> modelDisplay.asJson
      )
    )

  /**
   * Routes each recognized agent event to the matching writer; for example, `TaskFailed` goes to
   * `runFailed` with no fault.
   */
  def agentEvent(agentEvent: AgentEvent): Unit = agentEvent match {
    case e: AgentEvents.QuestionRequested =>
      questionRequested(e.runId, e.turnId, e.questionId, e.input)
    case e: AgentEvents.QuestionAnswered =>
      questionAnswered(e.runId, e.turnId, e.questionId, e.answer)
    case e: AgentEvents.FinalAnswer =>
      // The final answer is stamped with the event's own turn id through `eventWithTurn` rather
      // than the ambient turn.
      write(eventWithTurn("agent_final_answer", e.turnId, "runId" -> e.runId.asJson, "text" -> e.text.asJson))
    case e: AgentEvents.TaskDone =>
      runDone(e.runId, e.success, e.summary)
    case e: AgentEvents.TaskFailed =>
      runFailed(e.runId, e.error)
    case e: AgentEvents.TaskCancelled =>
      runCancelled(e.runId, e.reason)
    case _ =>
      // Other events are not forwarded.
      ()
  }

/**
 * Builds and writes the bridge's JSON events.
 *
 * Agent lifecycle:
 *   - agent_call_started  { agentId, parentAgentId?, depth, name, runId?, parentRunId?, goalId?, stepId? }
 *   - agent_call_finished { agentId, success, tokensUsed?, elapsedMs?, toolCalls?, runId?, detail?,
 *                           resultSummary?, goalId?, stepId? }
 *
 * Run lifecycle:
 *   - run_done   { runId, success, summary }
 *   - run_failed { runId, error, fault? }
 */
  def agentCallStarted(
      agentId: String,
      parentAgentId: Option[String],
      depth: Int,
      name: String,
      // Execution IDs this call is bound to.
      runId: Option[String] = None,
      parentRunId: Option[String] = None,
      // Goal/step this call belongs to; empty ids are left out.
      goalId: Option[String] = None,
      stepId: Option[String] = None
  ): Unit = {
    // `parentAgentId`, `runId` and `parentRunId` are sent whenever they are Some, even when empty;
    // only `goalId` and `stepId` are filtered for emptiness.
    val fields = List.newBuilder[(String, Json)]
    fields += ("agentId" -> agentId.asJson)
    parentAgentId.foreach(pid => fields += ("parentAgentId" -> pid.asJson))
    fields += ("depth" -> depth.asJson)
    fields += ("name" -> name.asJson)
    runId.foreach(rid => fields += ("runId" -> rid.asJson))
    parentRunId.foreach(pid => fields += ("parentRunId" -> pid.asJson))
    goalId.filter(_.nonEmpty).foreach(g => fields += ("goalId" -> g.asJson))
    stepId.filter(_.nonEmpty).foreach(s => fields += ("stepId" -> s.asJson))
    // Goes through `event`, so any ambient agent context from `withAgentContext` is stamped in
    // front of these fields.
    write(event("agent_call_started", fields.result(): _*))
  }

  def agentCallFinished(
      agentId: String,
      success: Boolean,
      tokensUsed: Option[Long] = None,
      elapsedMs: Option[Long] = None,
      toolCalls: Option[Int] = None,
      runId: Option[String] = None,
      // Human-readable failure reason, sent only when non-empty.
      detail: Option[String] = None,
      // Brief task summary, sent only when non-empty.
      resultSummary: Option[String] = None,
      // Goal/step this call belongs to (see agentCallStarted).
      goalId: Option[String] = None,
      stepId: Option[String] = None
  ): Unit = {
    // Numeric options are sent whenever they are Some, zero included; the four string options are
    // dropped when empty.
    val fields = List.newBuilder[(String, Json)]
    fields += ("agentId" -> agentId.asJson)
    fields += ("success" -> success.asJson)
    tokensUsed.foreach(t => fields += ("tokensUsed" -> t.asJson))
    elapsedMs.foreach(e  => fields += ("elapsedMs" -> e.asJson))
    toolCalls.foreach(tc => fields += ("toolCalls" -> tc.asJson))
    runId.foreach(rid => fields += ("runId" -> rid.asJson))
    detail.filter(_.nonEmpty).foreach(d => fields += ("detail" -> d.asJson))
    resultSummary.filter(_.nonEmpty).foreach(rs => fields += ("resultSummary" -> rs.asJson))
    goalId.filter(_.nonEmpty).foreach(g => fields += ("goalId" -> g.asJson))
    stepId.filter(_.nonEmpty).foreach(s => fields += ("stepId" -> s.asJson))
    write(event("agent_call_finished", fields.result(): _*))
  }

  def runDone(runId: String, success: Boolean, summary: String = ""): Unit =
    // `summary` defaults to "" and is always sent.
    write(event("run_done",
      "runId" -> runId.asJson,
      "success" -> success.asJson, "summary" -> summary.asJson))
  def runFailed(runId: String, error: String, fault: Option[Json] = None): Unit = {
    // `fault` is appended as raw JSON only when it is Some.
    val fields = Vector("runId" -> runId.asJson, "error" -> error.asJson) ++
      fault.map("fault" -> _).toVector
    write(event("run_failed", fields*))
  }
  /**
   * A background task reached a terminal state. Optional fields are included
   * only when set.
   */
  def backgroundTaskCompleted(
      procId: String,
      runId: Option[String] = None,
      exitCode: Option[Int] = None,
      outputPreview: Option[String] = None,
      outFile: Option[String] = None,
      command: Option[String] = None,
      reason: Option[String] = None,
      shouldWake: Option[Boolean] = None
  ): Unit =
    // `procId` comes first; each optional field follows in parameter order only when it is Some,
    // with empty strings still sent.
    write(event("background_task_completed",
      (Vector("procId" -> procId.asJson) ++
        runId.map("runId" -> _.asJson).toVector ++
        exitCode.map("exitCode" -> _.asJson).toVector ++
        outputPreview.map("outputPreview" -> _.asJson).toVector ++
        outFile.map("outFile" -> _.asJson).toVector ++
        command.map("command" -> _.asJson).toVector ++
        reason.map("reason" -> _.asJson).toVector ++
        shouldWake.map("shouldWake" -> _.asJson).toVector)*))

  /** A background task's wake-up was suppressed, with the reason. */
  def backgroundWakeSuppressed(
      procId: String,
      reason: String
  ): Unit =
    // Both fields are always sent.
    write(event("background_wake_suppressed",
      "procId" -> procId.asJson,
      "reason" -> reason.asJson))
  /**
   * Background process (shell session) lifecycle event. Also keeps the
   * per-session live-proc view read by [[runningProcs]] and emits the same
   * facts as a task_updated event.
   */
  def procUpdated(
      procId: String,
      status: String,
      runId: Option[String] = None,
      command: Option[String] = None,
      outFile: Option[String] = None,
      reason: Option[String] = None
  ): Unit = {
    // Track running procs under the current thread's session; any other
    // status drops the proc from the view.
    val sid = Option(threadSessionId.get).filter(_.nonEmpty).getOrElse("")
    // Without an ambient session the live-proc view is not updated, but both events below are
    // still written.
    if (sid.nonEmpty) {
      val bag =
        // `computeIfAbsent` creates the per-session map at most once even when several threads
        // race for the same session.
        liveProcs.computeIfAbsent(sid, _ => new java.util.concurrent.ConcurrentHashMap())
      if (status == "running") {
        val prev = Option(bag.get(procId))
        // The command falls back to the earlier one, then to `procId`. For example, "running" with
        // "npm test" stores "npm test"; a later "running" with None keeps "npm test"; a first
        // "running" with no command stores the procId itself.
        val cmd  = command.filter(_.nonEmpty).orElse(prev.map(_._1)).getOrElse(procId)
        bag.put(procId, (cmd, status))
      } else {
        // Any status other than the exact string "running" removes the proc; removing an untracked
        // id does nothing.
        bag.remove(procId)
      }
    }
    // Two lines are written in order, proc_updated and then task_updated, each with the ambient
    // stamps.
    write(event("proc_updated",
      (Vector("procId" -> procId.asJson, "status" -> status.asJson) ++
        runId.map("runId" -> _.asJson).toVector ++
        command.map("command" -> _.asJson).toVector ++
        outFile.map("outFile" -> _.asJson).toVector ++
        reason.map("reason" -> _.asJson).toVector): _*))
    // Same facts on the unified task channel: `kind` is always "proc",
    // `title` is the command (empty when absent) and `reason` goes out as
    // `detail`.
    write(event("task_updated",
      (Vector(
        "taskId" -> procId.asJson,
        "kind"   -> "proc".asJson,
        "status" -> status.asJson,
        "title"  -> command.getOrElse("").asJson) ++
        reason.map("detail" -> _.asJson).toVector): _*))
  }

  /** procId → command for this session's running background procs. */
  private[bridge] def runningProcs(sessionId: String): List[(String, String)] =
    // An unknown session gives Nil; the stored status is dropped from each pair, and the list
    // order follows the concurrent map's iteration order.
    Option(liveProcs.get(sessionId))
      .map(_.asScala.toList.map { case (id, (cmd, _)) => (id, cmd) })
      .getOrElse(Nil)

  /**
   * Reports a patch to a plan record. `body` is carried only when the payload
   * JSON contains a non-empty `"body"` field, `todos` only when the payload
   * has a `"todos"` field; `name` and `overview` are forwarded when non-empty.
   *
   * Wire: {"event":"message_patched","planId":…,"action":…,
   *        "payloadJson":…,"name"?:…,"overview"?:…,"body"?:…,"todos"?:…}
   */
  def messagePatched(
      planId: String,
      action: String,
      payloadJson: String,
      name: String = "",
      overview: String = ""
  ): Unit = {
    // `planId`, `action` and the raw payload string are always sent; `name` and `overview` are
    // sent only when non-empty.
    val fields = List.newBuilder[(String, Json)]
    fields += ("planId" -> planId.asJson)
    fields += ("action" -> action.asJson)
    fields += ("payloadJson" -> payloadJson.asJson)
    if (name.nonEmpty)     fields += ("name" -> name.asJson)
    if (overview.nonEmpty) fields += ("overview" -> overview.asJson)
    // Forward body/todos as typed attributes only when present in the payload.
    parse(payloadJson).toOption.foreach { j =>
      // Text that fails to parse adds neither field. `body` must decode as a non-empty string, so
      // a numeric or null body is ignored.
      j.hcursor.get[String]("body").toOption.filter(_.nonEmpty).foreach { b =>
        fields += ("body" -> b.asJson)
      }
      j.hcursor.downField("todos").focus.foreach { t =>
        fields += ("todos" -> t)
      }
    }
    // Goes through `event`, so the ambient stamps and the session field from `stampedFields` both
    // apply.
    write(event("message_patched", stampedFields(fields.result()): _*))
  }

  /**
   * Goal lifecycle event.
   *
   * Wire: {"event":"goal_updated","goalId":…,"phase":…,"status":…,"name"?:…,
   *        "statement":…,"acceptance"?:…,"workflowJson"?:…,"membersJson"?:…,
   *        "budgetJson"?:…,"loopAgentId"?:…,"resultSummary"?:…,
   *        "escalateActions"?:[…],"reason"?:…,"currentStepIds"?:[…],
   *        "activeRunIds"?:[…],"progressJson"?:…,"escalateKind"?:…}
   */
  def goalUpdated(
      goalId: String,
      phase: String,
      status: String,
      // Sent only when non-empty.
      name: String = "",
      statement: String = "",
      acceptance: Option[String] = None,
      workflowJson: Option[String] = None,
      membersJson: Option[String] = None,
      budgetJson: Option[String] = None,
      loopAgentId: Option[String] = None,
      resultSummary: Option[String] = None,
      // Sent only when non-empty.
      escalateActions: List[String] = Nil,
      reason: Option[String] = None,
      // Step IDs and run IDs; each sent only when non-empty.
      currentStepIds: List[String] = Nil,
      activeRunIds: List[String] = Nil,
      // Progress snapshot as a JSON object string; sent only when non-empty.
      progressJson: Option[String] = None,
      // Sent only when non-empty.
      escalateKind: Option[String] = None
  ): Unit = {
    // `statement` is always sent, even when empty, while `name` is dropped when empty.
    val fields = List.newBuilder[(String, Json)]
    fields += ("goalId" -> goalId.asJson)
    fields += ("phase" -> phase.asJson)
    fields += ("status" -> status.asJson)
    if (name.nonEmpty) fields += ("name" -> name.asJson)
    fields += ("statement" -> statement.asJson)
    // These Option fields are sent whenever they are Some, even when empty; only `progressJson`
    // and `escalateKind` below also filter out empty strings.
    acceptance.foreach   { v => fields += ("acceptance" -> v.asJson) }
    workflowJson.foreach { v => fields += ("workflowJson" -> v.asJson) }
    membersJson.foreach  { v => fields += ("membersJson" -> v.asJson) }
    budgetJson.foreach   { v => fields += ("budgetJson" -> v.asJson) }
    loopAgentId.foreach  { v => fields += ("loopAgentId" -> v.asJson) }
    resultSummary.foreach { v => fields += ("resultSummary" -> v.asJson) }
    // The list fields are sent as JSON arrays and only when non-empty.
    if (escalateActions.nonEmpty) fields += ("escalateActions" -> escalateActions.asJson)
    reason.foreach       { v => fields += ("reason" -> v.asJson) }
    if (currentStepIds.nonEmpty) fields += ("currentStepIds" -> currentStepIds.asJson)
    if (activeRunIds.nonEmpty)   fields += ("activeRunIds"   -> activeRunIds.asJson)
    progressJson.foreach(v => if (v.nonEmpty) fields += ("progressJson" -> v.asJson))
    escalateKind.foreach(v => if (v.nonEmpty) fields += ("escalateKind" -> v.asJson))
    write(event("goal_updated", stampedFields(fields.result()): _*))
  }

  def childWorkChanged(
      kind: String,
      id: String,
      parentRef: Option[String],
      title: String,
      status: String,
      summary: Option[String],
      outputPreview: Option[String] = None,
      goalId: Option[String] = None,
      stepId: Option[String] = None
  ): Unit =
    // Built with `StdioProtocol.event` plus `stampedFields`, so only the ambient session id is
    // added, with no turn, sequence or agent stamps.
    val fields = List.newBuilder[(String, Json)]
    fields += "kind" -> kind.asJson
    fields += "id" -> id.asJson
    // Each optional string is dropped when it is None or empty.
    parentRef.filter(_.nonEmpty).foreach(parent => fields += "parentRef" -> parent.asJson)
    fields += "title" -> title.asJson
    fields += "status" -> status.asJson
    summary.filter(_.nonEmpty).foreach(value => fields += "summary" -> value.asJson)
    outputPreview.filter(_.nonEmpty).foreach(value => fields += "outputPreview" -> value.asJson)
    goalId.filter(_.nonEmpty).foreach(value => fields += "goalId" -> value.asJson)
    stepId.filter(_.nonEmpty).foreach(value => fields += "stepId" -> value.asJson)
    write(StdioProtocol.event("child_work_changed", stampedFields(fields.result())*))

  def taskUpdated(taskId: String, kind: String, status: String,
                   title: String = "", detail: Option[String] = None): Unit =
    // `title` defaults to "" and is always sent; `detail` only when it is Some.
    write(event("task_updated",
      Vector("taskId" -> taskId.asJson, "kind" -> kind.asJson, "status" -> status.asJson,
        "title" -> title.asJson) ++
        detail.map(d => "detail" -> d.asJson)*))

  def backgroundTaskOutput(procId: String, text: String,
                            runId: Option[String] = None, outFile: Option[String] = None): Unit =
    // `runId` and `outFile` are appended only when they are Some.
    write(event("background_task_output",
      Vector("procId" -> procId.asJson, "text" -> text.asJson) ++
        runId.map(r => "runId" -> r.asJson) ++
        outFile.map(file => "outFile" -> file.asJson)*))

  def willWake(procId: String, command: Option[String] = None,
               reason: Option[String] = None, shouldWake: Boolean = true): Unit =
    // `shouldWake` defaults to true and is always sent; `command` and `reason` are optional.
    write(event("will_wake",
      Vector("procId" -> procId.asJson,
        "shouldWake" -> shouldWake.asJson) ++
        command.map(c => "command" -> c.asJson) ++
        reason.map(r => "reason" -> r.asJson)*))

  def runCancelled(runId: String, reason: String): Unit =
    // Both fields are always sent.
    write(event("run_cancelled", "runId" -> runId.asJson, "reason" -> reason.asJson))

  def runExhausted(runId: String, reason: String): Unit =
    // Same shape as `runCancelled`, under a different event name.
    write(event("run_exhausted", "runId" -> runId.asJson, "reason" -> reason.asJson))

  def agentTimeline(payload: Json): Unit =
    // Not built by `StdioProtocol.event` and carries no ambient stamps. Under circe's deepMerge, a
    // `type` key inside an object payload overrides "agent_timeline", and a payload that is not an
    // object is written as-is.
    write(Json.obj("type" -> "agent_timeline".asJson).deepMerge(payload))

  def commandsAvailable(commands: List[Map[String, Json]]): Unit =
    // Each map becomes one JSON object; the list keeps the caller's order.
    write(StdioProtocol.event("commands_available",
      "commands" -> commands.map(Json.fromFields(_)).asJson))

  def toolStarted(tool: String, args: Map[String, String]): Unit =
    // The id joins the tool name and the shared counter. For example, the seventh id overall for
    // tool "bash" is "bash_7".
    val toolCallId = s"${tool}_${toolSequence.incrementAndGet()}"
    val ids = activeTools.computeIfAbsent(tool, _ => ConcurrentLinkedQueue[String]())
    // The id is queued before the start event is written, so a name-only `toolOutput` issued after
    // this returns resolves to it.
    ids.add(toolCallId)
    // The same id goes out under both `id` and `toolCallId`.
    write(event("tool_started",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "args" -> StdioProtocol.stringFields(args)))

  def nextToolCallId(tool: String): String =
    // Draws from the same counter as `toolStarted` but does not queue the id, so name-only lookups
    // never see it.
    s"${tool}_${toolSequence.incrementAndGet()}"

  def toolStartedWithId(toolCallId: String, tool: String, args: Map[String, String]): Unit =
    // Uses the caller's id and leaves `activeTools` untouched; output and finish for this call
    // must use the `WithId` variants.
    write(event("tool_started",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "args" -> StdioProtocol.stringFields(args)))

  def toolOutputWithId(toolCallId: String, tool: String, stream: String, text: String): Unit =
    // No queue lookup takes place; the event is attributed to the given id.
    write(event("tool_output",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "stream" -> stream.asJson,
      "text" -> text.asJson))

  def toolFinishedWithId(toolCallId: String, tool: String, success: Boolean,
                         fields: Map[String, String]): Unit =
    // Does not touch the per-tool queue, since ids passed in here were never enqueued.
    write(event("tool_finished",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "success" -> success.asJson,
      "fields" -> StdioProtocol.stringFields(fields)))

  def toolOutput(tool: String, stream: String, text: String): Unit =
    // Attributes the output to the oldest open call of this tool. With "bash_1" and "bash_2" both
    // open, output goes to "bash_1".
    val toolCallId = activeToolId(tool)
    write(event("tool_output",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "stream" -> stream.asJson,
      "text" -> text.asJson))

  def toolFinished(tool: String, success: Boolean, fields: Map[String, String]): Unit =
    // The id is read before the poll below, so the finished event names the call that is being
    // closed.
    val toolCallId = activeToolId(tool)
    write(event("tool_finished",
      "id" -> toolCallId.asJson,
      "toolCallId" -> toolCallId.asJson,
      "tool" -> tool.asJson,
      "success" -> success.asJson,
      "fields" -> StdioProtocol.stringFields(fields)))
    // Dequeues the oldest call after writing; the next call, if any, becomes the target of
    // name-only output. Nothing happens when the tool was never started.
    val ids = activeTools.get(tool)
    if ids != null then ids.poll()

  def toolEvent(event: ToolEvent): Unit =
    event match
      // The `ToolStarted` field bound as `_` is ignored; only the tool name and its string fields
      // are used.
      case ToolStarted(tool, _, fields) =>
        toolStarted(tool, fields)
      case ToolOutput(tool, line) =>
        // A line starting with "[stderr] " goes to stream "stderr" with that prefix removed; every
        // other line is "stdout". For example, "[stderr] boom" is sent as "boom".
        if line.startsWith("[stderr] ") then toolOutput(tool, "stderr", line.stripPrefix("[stderr] "))
        else toolOutput(tool, "stdout", line)
      case ToolFinished(tool, status, fields) =>
        // Success is decided by the status label matching "success" regardless of case; any other
        // label counts as failure.
        toolFinished(tool, status.label.equalsIgnoreCase("success"), fields)

  def toolEvent(toolCallId: String, event: ToolEvent): Unit =
    // Same stderr-prefix and success rules as the overload above, but every event goes to the
    // given id and the tool queue is not touched.
    event match
      case ToolStarted(tool, _, fields) =>
        toolStartedWithId(toolCallId, tool, fields)
      case ToolOutput(tool, line) =>
        if line.startsWith("[stderr] ") then toolOutputWithId(toolCallId, tool, "stderr", line.stripPrefix("[stderr] "))
        else toolOutputWithId(toolCallId, tool, "stdout", line)
      case ToolFinished(tool, status, fields) =>
        toolFinishedWithId(toolCallId, tool, status.label.equalsIgnoreCase("success"), fields)

  def fileRead(path: String, language: String, content: String): Unit =
    // All three strings are sent as given.
    write(event("file_read", "path" -> path.asJson, "language" -> language.asJson, "content" -> content.asJson))

  def approvalRequested(id: String, tool: String, description: String, context: String): Unit =
    // Uses the ambient turn and agent stamps, carries no `runId` or `risk`, and never includes a
    // note.
    write(event("approval_requested", approvalFields(id, tool, description, context, note = "")*))

  def approvalRequested(runId: String, turnId: String, id: String, tool: String, description: String, risk: String, context: String = "", note: String = ""): Unit =
    // Stamped with the explicit turn and no agent fields; `runId` and `risk` come before the
    // shared approval fields.
    write(eventWithTurn("approval_requested", turnId,
      List("runId" -> runId.asJson, "risk" -> risk.asJson) ++ approvalFields(id, tool, description, context, note)*))

  def approvalResolved(id: String, approved: Boolean): Unit =
    // This overload uses the ambient stamps and carries no `runId`.
    write(event("approval_resolved", "id" -> id.asJson, "approved" -> approved.asJson))

  def approvalResolved(runId: String, turnId: String, id: String, approved: Boolean): Unit =
    // This overload is stamped with an explicit turn, like the run-aware `approvalRequested`.
    write(eventWithTurn("approval_resolved", turnId,
      "runId" -> runId.asJson, "id" -> id.asJson, "approved" -> approved.asJson))

  def approvalExpired(runId: String, turnId: String, id: String, reason: String): Unit =
    // `reason` is sent verbatim.
    write(eventWithTurn("approval_expired", turnId,
      "runId" -> runId.asJson, "id" -> id.asJson, "reason" -> reason.asJson))

  private def approvalFields(id: String, tool: String, description: String, context: String, note: String): List[(String, Json)] =
    // The note is trimmed, and it is left out entirely when it is empty or only whitespace.
    val n = note.trim
    List("id" -> id.asJson, "tool" -> tool.asJson, "description" -> description.asJson, "context" -> context.asJson) ++
      (if n.isEmpty then Nil else List("note" -> n.asJson))

  // Oldest running call of this tool, or the tool name itself when none is tracked
  private def activeToolId(tool: String): String =
    // An unknown tool name falls back to the bare name as its id.
    val ids = activeTools.get(tool)
    if ids == null then tool
    else
      // `peek` returns null for an empty queue, such as after every call of this tool has
      // finished, and that case also falls back to the tool name.
      ids.peek match
        case null => tool
        case id => id
}
