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

/**
 * Builds and writes the bridge's JSON event lines.
 *
 * Events built through `event(...)` or `stampedFields(...)` carry the ambient
 * sessionId set by withSessionId(...).
 */
final class JsonEvents(output: OutputStream = System.out, router: Option[SessionRouter] = None) {
  private val writer = new PrintWriter(output, true)
  private val toolSequence = new AtomicLong(0L)
  private val activeTools = new ConcurrentHashMap[String, ConcurrentLinkedQueue[String]]()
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
    router match
      case Some(r) => r.dispatch(json, replyTo)
      // The lock is on this instance, so lines written from different threads never interleave
      // within one line. The router path takes no lock here.
      case None    => synchronized { writer.println(json.noSpaces); writer.flush() }

  // ── Session context ───────────────────────────────────────────────────────

  /** Run [[body]] with [[sessionId]] as the ambient session on the current thread. */
  def withSessionId[T](sessionId: String)(body: => T): T =
    // Keeps the previous id so that nested withSessionId blocks restore the outer session on exit.
    // A thread that had none is left with the slot removed.
    val prev = threadSessionId.get()
    threadSessionId.set(sessionId)
    try body
    finally
      if (prev == null) threadSessionId.remove()
      else threadSessionId.set(prev)

  /** Push the turn id stamped on every `event(...)` call on this thread until the
    * matching [[clearTurnId]]. */
  def withTurnId(turnId: String): Unit =
    pushLocal(threadTurnIds, turnId)

  def clearTurnId(turnId: String): Unit =
    // A null turnId clears a null top. Any other id must equal the top exactly, otherwise nothing
    // is popped.
    popLocal(threadTurnIds, cur => if (cur == null) turnId == null else cur == turnId)

  def activeTurnId: Option[String] = peekLocal(threadTurnIds)

  /** Attribute everything this thread emits (until [[clearAgentContext]]) to a subagent run. */
  def withAgentContext(agentId: String, depth: Int, runId: Option[String] = None): Unit =
    pushLocal(threadAgents, WriterAgent(agentId, depth, runId))

  /**
   * Pops the top agent without checking its id, so every withAgentContext needs exactly one clear.
   * An extra clear drops the enclosing agent.
   */
  def clearAgentContext(): Unit = popLocal(threadAgents, _ => true)

  /** Push an event sequence, so every event this thread emits within the
    * scope carries `eventSeq`. */
  def withEventSeq(seq: Long): Unit =
    pushLocal(threadEventSeqs, seq)

  def clearEventSeq(seq: Long): Unit =
    // Compares with the Long equality of the boxed stack value. A different seq is a no-op, as
    // with clearTurnId.
    popLocal(threadEventSeqs, cur => cur == seq)

  private def pushLocal[A](slot: ThreadLocal[List[A]], value: A): Unit =
    // A thread that has never pushed has a null slot, which is treated as an empty stack.
    val prev = Option(slot.get()).getOrElse(Nil)
    slot.set(value :: prev)

  /**
   * Pops only when the top entry matches, so a clear that arrives out of order or twice leaves
   * another scope's entry in place. An emptied stack is removed rather than kept as Nil, and the
   * readers treat a missing slot as empty.
   */
  private def popLocal[A](slot: ThreadLocal[List[A]], matches: A => Boolean): Unit =
    Option(slot.get()) match
      case Some(cur :: rest) if matches(cur) => if (rest.isEmpty) slot.remove() else slot.set(rest)
      case _ => ()

  private def peekLocal[A](slot: ThreadLocal[List[A]]): Option[A] =
    Option(slot.get()).flatMap(_.headOption)

  /** Suppress the `eventSeq` stamp for the duration of [[body]], restoring the stack afterwards. */
  private def withoutEventSeq(body: => Unit): Unit =
    // Saves the whole stack, not just the top, so nested sequences come back intact after body
    // even if it throws.
    val prev = Option(threadEventSeqs.get())
    threadEventSeqs.remove()
    try body
    finally
      // An empty saved stack is restored as a removed slot, matching the popLocal rule that an
      // empty stack is never stored.
      prev.filter(_.nonEmpty) match
        case Some(stack) => threadEventSeqs.set(stack)
        case None => threadEventSeqs.remove()

  private def sessionFields: Vector[(String, Json)] =
    // An empty id counts as no session, so "sessionId" is never emitted as "".
    Option(threadSessionId.get()).filter(_.nonEmpty)
      .map(id => Vector("sessionId" -> id.asJson))
      .getOrElse(Vector.empty)

  /**
   * Adds only the ambient session. Turn, eventSeq and agent stamps are left off, unlike
   * event(...).
   */
  private def stampedFields(fields: (String, Json)*): Vector[(String, Json)] =
    sessionFields ++ fields.toVector

  private def turnFields: Vector[(String, Json)] =
    peekLocal(threadTurnIds)
      .map(id => Vector("turnId" -> id.asJson))
      .getOrElse(Vector.empty)

  private def eventSeqFields: Vector[(String, Json)] =
    peekLocal(threadEventSeqs)
      .map(seq => Vector("eventSeq" -> seq.asJson))
      .getOrElse(Vector.empty)

  private def agentFields: Vector[(String, Json)] =
    peekLocal(threadAgents)
      .map { ctx =>
        // agentRunId is included only when the context was pushed with a runId.
        Vector(
          "agentId" -> ctx.id.asJson,
          "depth" -> ctx.depth.asJson
        ) ++ ctx.runId.map(rid => "agentRunId" -> rid.asJson)
      }
      .getOrElse(Vector.empty)

  /**
   * Field order is session, turn, eventSeq, agent, then the caller's fields. Only the top of each
   * per-thread stack is used, so in nested scopes the innermost turn, seq and agent win.
   */
  private def event(eventType: String)(fields: (String, Json)*): Json =
    StdioProtocol.event(eventType)(
      sessionFields ++ turnFields ++ eventSeqFields ++ agentFields ++ fields.toVector: _*
    )

  /** Build an event stamped with an explicit [[turnId]] instead of the ambient [[withTurnId]]
    * one, and without agent fields. */
  private def eventWithTurn(eventType: String, turnId: String)(fields: (String, Json)*): Json =
    // Only the turn id is explicit. The session and eventSeq still come from the thread.
    StdioProtocol.event(eventType)(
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
    val fields = List.newBuilder[(String, Json)]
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
    fields += ("model" -> model.asJson)
    fields += ("modelDisplay" -> modelDisplay.asJson)
    fields += ("maxTurns" -> maxTurns.asJson)
    fields += ("standalone" -> standalone.asJson)
    fields += ("cwd" -> cwd.asJson)
    fields += ("mode" -> "bridge".asJson)
    fields += ("checkpoint" -> Json.obj(
      "backend" -> StorageSwitches.checkpointBackend.asJson,
      "available" -> Backends.isEnabled.asJson,
    ))
    sessionId.foreach(id => fields += ("sessionId" -> id.asJson))
    sessionTitle.foreach(t => fields += ("sessionTitle" -> t.asJson))
    restoredMessageCount.foreach(n => fields += ("restoredMessageCount" -> n.asJson))
    adminUrl.foreach(url => fields += ("adminUrl" -> url.asJson))
    // Built with StdioProtocol.event directly, so no ambient session, turn, seq or agent fields
    // are added. The sessionId appears only when passed in.
    write(StdioProtocol.event("ready")(fields.result()*))

  /** Replay a saved transcript to a client that attached to a session. */
  def sessionRestored(
      sessionId: String,
      turns: List[RestoredTurn],
      hasMoreOlder: Boolean,
      totalTurnCount: Int
  ): Unit =
    // Session id is passed explicitly. The ambient per-thread stamps are not applied to restore,
    // history, attach, ack or heartbeat lines.
    write(StdioProtocol.event("session_restored")(
      "sessionId" -> sessionId.asJson,
      "turns" -> turns.asJson,
      "hasMoreOlder" -> hasMoreOlder.asJson,
      "totalTurnCount" -> totalTurnCount.asJson))

  def sessionHistoryPage(
      sessionId: String,
      turns: List[RestoredTurn],
      hasMoreOlder: Boolean,
      totalTurnCount: Int,
      beforeTurnId: String
  ): Unit =
    write(StdioProtocol.event("session_history_page")(
      "sessionId" -> sessionId.asJson,
      "turns" -> turns.asJson,
      "hasMoreOlder" -> hasMoreOlder.asJson,
      "totalTurnCount" -> totalTurnCount.asJson,
      "beforeTurnId" -> beforeTurnId.asJson))

  /** Confirms an attach, carrying the clientId and the last event sequence. */
  def attachAccepted(sessionId: String, clientId: String, lastEventSeq: Long): Unit =
    write(StdioProtocol.event("Attached")(
      "sessionId" -> sessionId.asJson,
      "clientId" -> clientId.asJson,
      "lastEventSeq" -> lastEventSeq.asJson))

  /** Response to an `ack` request, echoing the last event sequence. */
  def ackAccepted(sessionId: String, clientId: String, lastEventSeq: Long): Unit =
    write(StdioProtocol.event("Ack")(
      "sessionId" -> sessionId.asJson,
      "clientId" -> clientId.asJson,
      "lastEventSeq" -> lastEventSeq.asJson))

  /** Response to a `heartbeat` request. */
  def heartbeat(sessionId: String, clientId: String, atMillis: Long): Unit =
    write(StdioProtocol.event("Heartbeat")(
      "sessionId" -> sessionId.asJson,
      "clientId" -> clientId.asJson,
      "atMillis" -> atMillis.asJson))

  /** Response to a `list_sessions` request. */
  def sessionsList(sessions: List[session.Info]): Unit =
    write(StdioProtocol.event("sessions_list")(
      "sessions" -> sessions.asJson))

  /** Snapshot of the open project paths and the active one. */
  def openProjectSet(defaultPath: String, openPaths: List[String], activePath: Option[String]): Unit =
    write(StdioProtocol.event("open_project_set")(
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
    write(StdioProtocol.event("workspace_meta")(
      "tenantId" -> tenantId.asJson,
      "appId" -> appId.asJson,
      "projects" -> projects.asJson,
      "sessionsByProjectId" -> sessionsByProjectId.asJson))

  def inputAccepted(clientMessageId: Option[String], turnId: String): Unit =
    // The turnId here is the argument, not the ambient one. A missing clientMessageId is sent as
    // "" so the key is always present.
    write(StdioProtocol.event("input_accepted")(stampedFields(
      "turnId" -> turnId.asJson,
      "clientMessageId" -> clientMessageId.getOrElse("").asJson
    )*))

  def inputRejected(clientMessageId: Option[String], reason: String): Unit =
    // A missing clientMessageId is sent as "", so clients always see the key.
    write(StdioProtocol.event("input_rejected")(stampedFields(
      "clientMessageId" -> clientMessageId.getOrElse("").asJson,
      "reason" -> reason.asJson
    )*))

  /**
    * Follow-up queue state. `itemsJson` is the serialized queue items.
    *
    * `notice`, when non-empty, is a human-readable reason attached to this
    * queue transition.
    */
  def followUpChanged(paused: Boolean, itemsJson: String, notice: Option[String] = None): Unit = {
    val fields: List[(String, Json)] =
      // An empty notice is treated like None and leaves the key out.
      List("paused" -> paused.asJson, "itemsJson" -> itemsJson.asJson) ++
        notice.filter(_.nonEmpty).map(n => "notice" -> n.asJson)
    write(StdioProtocol.event("follow_up_changed")(stampedFields(fields: _*)*))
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
    // The required keys come first. Optional keys follow in parameter order, and each is omitted
    // when None or "".
    var fields: List[(String, Json)] = List(
      "turnId" -> turnId.asJson,
      "clientMessageId" -> clientMessageId.getOrElse("").asJson,
      "text" -> text.asJson
    )
    messageType.filter(_.nonEmpty).foreach(t => fields :+= ("messageType" -> t.asJson))
    planId.filter(_.nonEmpty).foreach(t => fields :+= ("planId" -> t.asJson))
    planName.filter(_.nonEmpty).foreach(t => fields :+= ("planName" -> t.asJson))
    agentName.filter(_.nonEmpty).foreach(t => fields :+= ("agentName" -> t.asJson))
    verdict.filter(_.nonEmpty).foreach(t => fields :+= ("verdict" -> t.asJson))
    goalId.filter(_.nonEmpty).foreach(t => fields :+= ("goalId" -> t.asJson))
    stepId.filter(_.nonEmpty).foreach(t => fields :+= ("stepId" -> t.asJson))
    goalStatus.filter(_.nonEmpty).foreach(t => fields :+= ("goalStatus" -> t.asJson))
    // Goes through event(...), so the line also carries the thread's session, turn, eventSeq and
    // agent stamps.
    write(event("turn_started")(fields*))
  }

}
