/*
 * Converts the agent's context model to and from circe Json with hand-written encoders and
 * decoders, so the wire format is fixed here and not derived. Each sum type is written as a flat
 * object with a "kind" string, and the matching decoder switches on that same string. Every
 * decoder returns Option: None when a required field is absent, has the wrong type or names an
 * unknown kind. Optional fields fall back to defaults. Elements of nested arrays that fail to
 * decode are dropped rather than failing the whole parent. Timestamps travel as Instant.toString
 * text and are read back through parseInstant.
 */
package ai.fenvatra.agent.bridge.context

import io.circe.*
import io.circe.syntax.*
import ai.fenvatra.agent.tool.*
import ai.fenvatra.agent.bridge.*

object JsonCodec:

  // ── ContextState ────────────────────────────────────────────────

  def encodeState(s: ContextState): Json =
    // Artifacts are held in a map but written as a plain list of values, so the map keys are not
    // stored; decodeState rebuilds the keys from each artifact's own id.
    Json.obj(
      "nodes"      -> s.nodes.map(encodeNode).asJson,
      "pinned"     -> encodePinned(s.pinned),
      "activeTask" -> encodeActiveTask(s.activeTask),
      "artifacts"  -> s.artifacts.values.map(encodeArtifact).toList.asJson,
      "budget"     -> encodeBudgetState(s.budget),
      "version"    -> s.version.asJson)

  /**
   * nodes, pinned, activeTask and budget are generators, so a missing one makes the whole result
   * None. decodePinned and decodeBudgetState always return Some, so for those two only a missing
   * field fails. artifacts and version are plain bindings and can never fail the decode.
   */
  def decodeState(j: Json): Option[ContextState] =
    for
      // "nodes" must be a Json array, but any element decodeNode rejects is skipped. For example,
      // three nodes of which one lacks "content" yield a two-element vector.
      nodes      <- j.hcursor.downField("nodes").focus.flatMap(_.asArray).map(_.flatMap(decodeNode).toVector)
      pinned     <- j.hcursor.downField("pinned").focus.flatMap(decodePinned)
      // A task whose status string is not recognised by TaskStatus.fromName makes the whole state
      // decode to None.
      task       <- j.hcursor.downField("activeTask").focus.flatMap(decodeActiveTask)
      budget     <- j.hcursor.downField("budget").focus.flatMap(decodeBudgetState)
      // A missing or non-array "artifacts" field gives an empty map. If two artifacts share an id,
      // toMap keeps the later one.
      artifacts   = j.hcursor.downField("artifacts").focus.flatMap(_.asArray)
        .map(_.flatMap(decodeArtifact).map(a => a.id -> a).toMap)
        .getOrElse(Map.empty)
      // Falls back to 0 when "version" is missing or not readable as a Long.
      version     = j.hcursor.get[Long]("version").getOrElse(0L)
    yield ContextState(nodes, pinned, task, artifacts, budget, version)

  // ── ContextMutation ─────────────────────────────────────────────

  def encodeMutation(m: ContextMutation): Json =
    // Node ids are flattened to their string value here and re-wrapped with ContextNodeId.wrap on
    // decode. The "kind" strings must stay identical to the cases in decodeMutation, or round
    // trips return None.
    m match
      case ContextMutation.AppendNode(n) =>
        Json.obj("kind" -> "AppendNode".asJson, "node" -> encodeNode(n))
      case ContextMutation.ReplaceNode(t, r) =>
        Json.obj("kind" -> "ReplaceNode".asJson, "targetId" -> t.value.asJson, "replacement" -> encodeNode(r))
      case ContextMutation.AbstractNodes(ids, s) =>
        Json.obj("kind" -> "AbstractNodes".asJson, "sourceIds" -> ids.map(_.value).asJson, "summary" -> encodeNode(s))
      case ContextMutation.PinGoal(g, sid) =>
        Json.obj("kind" -> "PinGoal".asJson, "goal" -> g.asJson, "sourceId" -> sid.value.asJson)
      case ContextMutation.PinConstraint(c) =>
        Json.obj("kind" -> "PinConstraint".asJson, "constraint" -> encodeConstraint(c))
      case ContextMutation.UpdateTask(u) =>
        Json.obj("kind" -> "UpdateTask".asJson, "update" -> encodeTaskUpdate(u))
      case ContextMutation.StoreArtifact(a) =>
        Json.obj("kind" -> "StoreArtifact".asJson, "artifact" -> encodeArtifact(a))

  /**
   * A missing or non-string "kind", or a kind not listed below, gives None rather than an error.
   */
  def decodeMutation(j: Json): Option[ContextMutation] =
    j.hcursor.get[String]("kind").toOption.flatMap {
      case "AppendNode" =>
        j.hcursor.downField("node").focus.flatMap(decodeNode).map(ContextMutation.AppendNode(_))
      case "ReplaceNode" =>
        for
          t <- j.hcursor.get[String]("targetId").toOption
          r <- j.hcursor.downField("replacement").focus.flatMap(decodeNode)
        yield ContextMutation.ReplaceNode(ContextNodeId.wrap(t), r)
      case "AbstractNodes" =>
        for
          // circe decodes the list as a whole, so a single non-string id fails this mutation
          // entirely instead of being skipped.
          ids <- j.hcursor.get[List[String]]("sourceIds").toOption
          s   <- j.hcursor.downField("summary").focus.flatMap(decodeNode)
        yield ContextMutation.AbstractNodes(ids.map(ContextNodeId.wrap(_)), s)
      case "PinGoal" =>
        for
          g   <- j.hcursor.get[String]("goal").toOption
          sid <- j.hcursor.get[String]("sourceId").toOption
        yield ContextMutation.PinGoal(g, ContextNodeId.wrap(sid))
      case "PinConstraint" =>
        j.hcursor.downField("constraint").focus.flatMap(decodeConstraint).map(ContextMutation.PinConstraint(_))
      case "UpdateTask" =>
        j.hcursor.downField("update").focus.flatMap(decodeTaskUpdate).map(ContextMutation.UpdateTask(_))
      case "StoreArtifact" =>
        j.hcursor.downField("artifact").focus.flatMap(decodeArtifact).map(ContextMutation.StoreArtifact(_))
      case _ => None
    }

  // ── ContextEvent ────────────────────────────────────────────────

  def encodeEvent(e: ContextEvent): Json =
    // Each event is tagged with its case name in "kind". Tool calls, observations, decisions and
    // memories go through the private helpers further down.
    e match
      case ContextEvent.UserMessageReceived(text, tid) =>
        Json.obj("kind" -> "UserMessageReceived".asJson, "text" -> text.asJson, "turnId" -> tid.asJson)
      case ContextEvent.AssistantResponded(reasoning, answer, tcs, tid) =>
        Json.obj("kind" -> "AssistantResponded".asJson, "reasoning" -> reasoning.asJson, "answer" -> answer.asJson,
                 "toolCalls" -> tcs.map(encodeToolCall).asJson, "turnId" -> tid.asJson)
      case ContextEvent.ToolCallIssued(cid, call, tid, idx) =>
        Json.obj("kind" -> "ToolCallIssued".asJson, "callId" -> cid.asJson, "call" -> encodeToolCall(call),
                 "turnId" -> tid.asJson, "index" -> idx.asJson)
      case ContextEvent.ToolExecuted(cid, call, obs, tid, idx) =>
        Json.obj("kind" -> "ToolExecuted".asJson, "callId" -> cid.asJson, "call" -> encodeToolCall(call),
                 "observation" -> encodeObservation(obs), "turnId" -> tid.asJson, "index" -> idx.asJson)
      case ContextEvent.NextActionDecided(d, tid) =>
        Json.obj("kind" -> "NextActionDecided".asJson, "decision" -> encodeDecision(d), "turnId" -> tid.asJson)
      case ContextEvent.SummaryReady(srcIds, summary, atVer) =>
        // Unlike AbstractNodes, which carries a full summary node, this event stores the summary
        // as plain text plus the version it was computed at.
        Json.obj("kind" -> "SummaryReady".asJson, "sourceIds" -> srcIds.map(_.value).asJson,
                 "summary" -> summary.asJson, "atVersion" -> atVer.asJson)
      case ContextEvent.MemoryRetrieved(items) =>
        Json.obj("kind" -> "MemoryRetrieved".asJson, "items" -> items.map(encodeMemory).asJson)
      case ContextEvent.TurnCommitted(tid) =>
        Json.obj("kind" -> "TurnCommitted".asJson, "turnId" -> tid.asJson)

  /**
   * Mirrors encodeEvent. A missing "kind", an unknown kind, or a missing required field for that
   * kind gives None.
   */
  def decodeEvent(j: Json): Option[ContextEvent] =
    j.hcursor.get[String]("kind").toOption.flatMap {
      case "UserMessageReceived" =>
        for t <- j.hcursor.get[String]("text").toOption; tid <- j.hcursor.get[String]("turnId").toOption
        yield ContextEvent.UserMessageReceived(t, tid)
      case "AssistantResponded" =>
        // Tool calls are optional here: a missing array gives Nil and entries without a "name" are
        // dropped. Only turnId is required for this event.
        val calls = j.hcursor.downField("toolCalls").focus.flatMap(_.asArray).map(_.flatMap(decodeToolCall).toList).getOrElse(Nil)
        j.hcursor.get[String]("turnId").toOption.map { tid =>
          ContextEvent.AssistantResponded(
            reasoning = j.hcursor.get[String]("reasoning").toOption
              .orElse(j.hcursor.get[String]("thinking").toOption),
            answer    = j.hcursor.get[String]("answer").toOption,
            toolCalls = calls,
            turnId    = tid)
        }
      case "ToolCallIssued" =>
        for
          cid <- j.hcursor.get[String]("callId").toOption
          c   <- j.hcursor.downField("call").focus.flatMap(decodeToolCall)
          tid <- j.hcursor.get[String]("turnId").toOption
          // index must be readable as an Int. A fractional or out-of-range number fails the event.
          i   <- j.hcursor.get[Int]("index").toOption
        yield ContextEvent.ToolCallIssued(cid, c, tid, i)
      case "ToolExecuted" =>
        for
          cid <- j.hcursor.get[String]("callId").toOption
          c   <- j.hcursor.downField("call").focus.flatMap(decodeToolCall)
          obs <- j.hcursor.downField("observation").focus.flatMap(decodeObservation)
          tid <- j.hcursor.get[String]("turnId").toOption
          i   <- j.hcursor.get[Int]("index").toOption
        yield ContextEvent.ToolExecuted(cid, c, obs, tid, i)
      case "NextActionDecided" =>
        for d <- j.hcursor.downField("decision").focus.flatMap(decodeDecision); tid <- j.hcursor.get[String]("turnId").toOption
        yield ContextEvent.NextActionDecided(d, tid)
      case "SummaryReady" =>
        for
          ids <- j.hcursor.get[List[String]]("sourceIds").toOption
          s   <- j.hcursor.get[String]("summary").toOption
          v   <- j.hcursor.get[Long]("atVersion").toOption
        yield ContextEvent.SummaryReady(ids.map(ContextNodeId.wrap(_)), s, v)
      case "MemoryRetrieved" =>
        // This case always yields Some. Missing "items" gives an empty list, and each item lacking
        // any of id, content, score or source is dropped.
        Some(ContextEvent.MemoryRetrieved(
          j.hcursor.downField("items").focus.flatMap(_.asArray).map(_.flatMap(decodeMemory).toList).getOrElse(Nil)))
      case "TurnCommitted" =>
        j.hcursor.get[String]("turnId").toOption.map(ContextEvent.TurnCommitted(_))
      case _ => None
    }

  // ── ContextNode ─────────────────────────────────────────────────

  def encodeNode(n: ContextNode): Json =
    // kind and role are written via toString, which decodeNode matches by name. Option fields that
    // are None are written as Json null rather than omitted.
    Json.obj(
      "id"           -> n.id.value.asJson,
      "kind"         -> n.kind.toString.asJson,
      "role"         -> n.role.toString.asJson,
      "content"      -> n.content.asJson,
      "turnId"       -> n.turnId.asJson,
      "createdAt"    -> n.createdAt.toString.asJson,
      "callId"       -> n.callId.asJson,
      "replacesId"   -> n.replacesId.map(_.value).asJson,
      "abstractsIds" -> n.abstractsIds.map(_.value).asJson,
      "pinned"       -> n.pinned.asJson,
      "approxTokens" -> n.approxTokens.asJson)

  /**
   * id, kind, role, content and turnId are required. Every other field is defaulted, so older or
   * partial node objects still decode.
   */
  def decodeNode(j: Json): Option[ContextNode] =
    for
      id   <- j.hcursor.get[String]("id").toOption
      kStr <- j.hcursor.get[String]("kind").toOption
      // An unrecognised kind name fails the node, and decodeState then drops it from the node
      // list.
      kind <- ContextNodeKind.fromName(kStr)
      rStr <- j.hcursor.get[String]("role").toOption
      // Role is found by comparing each ContextRole value's toString with the stored text, so
      // renaming an enum case breaks decoding of saved nodes.
      role <- ContextRole.values.find(_.toString == rStr)
      cnt  <- j.hcursor.get[String]("content").toOption
      tid  <- j.hcursor.get[String]("turnId").toOption
    yield ContextNode(
      id   = ContextNodeId.wrap(id),
      kind = kind,
      role = role,
      content = cnt,
      turnId  = tid,
      createdAt = parseInstant(j.hcursor.get[String]("createdAt").toOption.getOrElse(java.time.Instant.now.toString)),
      callId        = j.hcursor.get[String]("callId").toOption,
      replacesId    = j.hcursor.get[String]("replacesId").toOption.map(ContextNodeId.wrap(_)),
      abstractsIds  = j.hcursor.get[List[String]]("abstractsIds").getOrElse(Nil).map(ContextNodeId.wrap(_)),
      pinned        = j.hcursor.get[Boolean]("pinned").getOrElse(false),
      approxTokens  = j.hcursor.get[Int]("approxTokens").getOrElse(0))

  // ── Internal helpers ────────────────────────────────────────────

  private def encodePinned(p: PinnedContext): Json =
    Json.obj("goal" -> p.goal.asJson, "constraints" -> p.constraints.map(encodeConstraint).asJson)

  /**
   * Always returns Some. A missing goal becomes None and malformed constraints are silently
   * dropped.
   */
  private def decodePinned(j: Json): Option[PinnedContext] =
    Some(PinnedContext(
      goal        = j.hcursor.get[String]("goal").toOption,
      constraints = j.hcursor.downField("constraints").focus.flatMap(_.asArray)
        .map(_.flatMap(decodeConstraint).toVector).getOrElse(Vector.empty)))

  private def encodeConstraint(c: PinnedConstraint): Json =
    // The constraint kind is stored by toString and must match a name that ConstraintKind.fromName
    // accepts.
    Json.obj("text" -> c.text.asJson, "sourceId" -> c.sourceId.value.asJson, "kind" -> c.kind.toString.asJson)

  private def decodeConstraint(j: Json): Option[PinnedConstraint] =
    for
      t    <- j.hcursor.get[String]("text").toOption
      sid  <- j.hcursor.get[String]("sourceId").toOption
      kStr <- j.hcursor.get[String]("kind").toOption
      k    <- ConstraintKind.fromName(kStr)
    yield PinnedConstraint(t, ContextNodeId.wrap(sid), k)

  private def encodeActiveTask(t: ActiveTaskState): Json =
    Json.obj("goal" -> t.goal.asJson, "status" -> t.status.toString.asJson,
             "steps" -> t.steps.map(encodeTaskStep).asJson,
             "evidenceIds" -> t.evidenceIds.map(_.value).asJson)

  /**
   * goal and a recognised status are required. Steps and evidence ids default to empty.
   */
  private def decodeActiveTask(j: Json): Option[ActiveTaskState] =
    for
      goal <- j.hcursor.get[String]("goal").toOption
      sStr <- j.hcursor.get[String]("status").toOption
      s    <- TaskStatus.fromName(sStr)
    yield ActiveTaskState(goal, s,
      steps = j.hcursor.downField("steps").focus.flatMap(_.asArray).map(_.flatMap(decodeTaskStep).toVector).getOrElse(Vector.empty),
      evidenceIds = j.hcursor.get[List[String]]("evidenceIds").getOrElse(Nil).map(ContextNodeId.wrap(_)).toVector)

  /**
   * Each field is optional in the update. None fields are written as null, and addEvidence is
   * always written as an array.
   */
  private def encodeTaskUpdate(u: ActiveTaskUpdate): Json =
    Json.obj("goal" -> u.goal.asJson, "status" -> u.status.map(_.toString).asJson,
             "addStep" -> u.addStep.map(encodeTaskStep).asJson,
             "completeStepId" -> u.completeStepId.asJson,
             "addEvidence" -> u.addEvidence.map(_.value).asJson)

  /**
   * Always returns Some, even for an empty object. An unknown status such as "Bogus" becomes None
   * rather than rejecting the update.
   */
  private def decodeTaskUpdate(j: Json): Option[ActiveTaskUpdate] =
    Some(ActiveTaskUpdate(
      goal           = j.hcursor.get[String]("goal").toOption,
      status         = j.hcursor.get[String]("status").toOption.flatMap(TaskStatus.fromName),
      addStep        = j.hcursor.downField("addStep").focus.flatMap(decodeTaskStep),
      completeStepId = j.hcursor.get[String]("completeStepId").toOption,
      addEvidence    = j.hcursor.get[List[String]]("addEvidence").getOrElse(Nil).map(ContextNodeId.wrap(_))))

  private def encodeTaskStep(s: TaskStep): Json =
    Json.obj("id" -> s.id.asJson, "description" -> s.description.asJson, "status" -> s.status.toString.asJson)

  /**
   * All three fields are required, and the status text must resolve through TaskStatus.fromName.
   */
  private def decodeTaskStep(j: Json): Option[TaskStep] =
    for id <- j.hcursor.get[String]("id").toOption; d <- j.hcursor.get[String]("description").toOption
        ; sStr <- j.hcursor.get[String]("status").toOption; s <- TaskStatus.fromName(sStr)
    yield TaskStep(id, d, s)

  private def encodeArtifact(a: ToolArtifact): Json =
    Json.obj("id" -> a.id.asJson, "toolName" -> a.toolName.asJson, "fullContent" -> a.fullContent.asJson,
             "preview" -> a.preview.asJson, "storedAt" -> a.storedAt.toString.asJson)

  /**
   * id, toolName, fullContent and preview are required. storedAt falls back to the current time
   * when missing or unparsable.
   */
  private def decodeArtifact(j: Json): Option[ToolArtifact] =
    for
      id      <- j.hcursor.get[String]("id").toOption
      tool    <- j.hcursor.get[String]("toolName").toOption
      full    <- j.hcursor.get[String]("fullContent").toOption
      preview <- j.hcursor.get[String]("preview").toOption
    yield ToolArtifact(
      id          = id,
      toolName    = tool,
      fullContent = full,
      preview     = preview,
      storedAt    = parseInstant(j.hcursor.get[String]("storedAt").toOption.getOrElse(java.time.Instant.now.toString)))

  private def encodeBudgetState(b: ContextBudgetState): Json =
    // Only lastUsedTokens is written. The budget limits themselves are not part of the Json.
    Json.obj("lastUsedTokens" -> b.lastUsedTokens.asJson)

  private def decodeBudgetState(j: Json): Option[ContextBudgetState] =
    // Always returns Some. The budget limits are rebuilt from a fresh ContextBudget() on every
    // decode, and lastUsedTokens defaults to 0.
    Some(ContextBudgetState(ContextBudget(), j.hcursor.get[Int]("lastUsedTokens").getOrElse(0)))

  private def encodeToolCall(tc: ToolCall): Json =
    Json.obj("name" -> tc.name.asJson, "arguments" -> tc.arguments.asJson)

  /**
   * Only "name" is required. Because circe decodes the arguments map as a whole, one non-string
   * value turns all arguments into an empty map.
   */
  private def decodeToolCall(j: Json): Option[ToolCall] =
    j.hcursor.get[String]("name").toOption.map { n =>
      ToolCall(n, j.hcursor.get[Map[String, String]]("arguments").getOrElse(Map.empty))
    }

  /**
   * The "kind" tag holds the case name and must match the strings in decodeObservation.
   */
  private def encodeObservation(o: ToolObservation): Json =
    o match
      case ToolObservation.Success(p, s) =>
        Json.obj("kind" -> "Success".asJson, "payload" -> p.asJson, "summary" -> s.asJson)
      case ToolObservation.Failed(e, r, s) =>
        Json.obj("kind" -> "Failed".asJson, "error" -> e.asJson, "recoverable" -> r.asJson, "summary" -> s.asJson)
      case ToolObservation.Denied(r) =>
        Json.obj("kind" -> "Denied".asJson, "reason" -> r.asJson)
      case ToolObservation.Cancelled(r) =>
        Json.obj("kind" -> "Cancelled".asJson, "reason" -> r.asJson)
      case ToolObservation.TimedOut(ms) =>
        Json.obj("kind" -> "TimedOut".asJson, "durationMs" -> ms.asJson)

  /**
   * Success and Failed always decode, with missing text defaulting to "" and a missing
   * "recoverable" defaulting to true. Denied, Cancelled and TimedOut return None when their single
   * field is absent.
   */
  private def decodeObservation(j: Json): Option[ToolObservation] =
    j.hcursor.get[String]("kind").toOption.flatMap {
      case "Success" => Some(ToolObservation.Success(
        j.hcursor.get[Map[String, String]]("payload").getOrElse(Map.empty),
        j.hcursor.get[String]("summary").getOrElse("")))
      case "Failed" => Some(ToolObservation.Failed(
        j.hcursor.get[String]("error").getOrElse(""),
        j.hcursor.get[Boolean]("recoverable").getOrElse(true),
        j.hcursor.get[String]("summary").getOrElse("")))
      case "Denied" => j.hcursor.get[String]("reason").toOption.map(ToolObservation.Denied(_))
      case "Cancelled" => j.hcursor.get[String]("reason").toOption.map(ToolObservation.Cancelled(_))
      case "TimedOut" => j.hcursor.get[Long]("durationMs").toOption.map(ToolObservation.TimedOut(_))
      case _ => None
    }

  /**
   * Continue and Finalize carry only their kind. Failed adds a reason.
   */
  private def encodeDecision(d: NextActionDecision): Json =
    d match
      case NextActionDecision.Continue => Json.obj("kind" -> "Continue".asJson)
      case NextActionDecision.Finalize => Json.obj("kind" -> "Finalize".asJson)
      case NextActionDecision.Failed(r) => Json.obj("kind" -> "Failed".asJson, "reason" -> r.asJson)

  private def decodeDecision(j: Json): Option[NextActionDecision] =
    j.hcursor.get[String]("kind").toOption.flatMap {
      case "Continue" => Some(NextActionDecision.Continue)
      case "Finalize" => Some(NextActionDecision.Finalize)
      // A missing reason decodes as an empty string instead of failing.
      case "Failed" => Some(NextActionDecision.Failed(j.hcursor.get[String]("reason").getOrElse("")))
      case _ => None
    }

  private def encodeMemory(m: RetrievedMemory): Json =
    Json.obj("id" -> m.id.asJson, "content" -> m.content.asJson, "score" -> m.score.asJson, "source" -> m.source.asJson)

  private def decodeMemory(j: Json): Option[RetrievedMemory] =
    // All four fields are required. score must be numeric, so a score stored as text drops the
    // memory.
    for id <- j.hcursor.get[String]("id").toOption; c <- j.hcursor.get[String]("content").toOption
        ; sc <- j.hcursor.get[Double]("score").toOption; src <- j.hcursor.get[String]("source").toOption
    yield RetrievedMemory(id, c, sc, src)

  // Falls back to the current time when the text is not a valid ISO-8601 instant
  private def parseInstant(s: String): java.time.Instant =
    // Any exception from parsing, not only a format error, yields the current time. Callers also
    // pass now.toString when the field is missing, so absent and malformed timestamps end up the
    // same, and repeated decodes give different instants.
    try java.time.Instant.parse(s) catch case _: Exception =>
      java.time.Instant.now()
