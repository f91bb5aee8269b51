package ai.fenvatra.agent.bridge

import io.circe._
import io.circe.parser._
import io.circe.syntax._

import scala.jdk.CollectionConverters._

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
final class JsonEvents {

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
    val fields = List.newBuilder[(String, Json)]
    fields += ("agentId" -> agentId.asJson)
    parentAgentId.foreach(pid => fields += ("parentAgentId" -> pid.asJson))
    fields += ("depth" -> depth.asJson)
    fields += ("name" -> name.asJson)
    runId.foreach(rid => fields += ("runId" -> rid.asJson))
    parentRunId.foreach(pid => fields += ("parentRunId" -> pid.asJson))
    // Empty goal and step ids are dropped, while runId and parentRunId above are sent even when
    // Some("").
    goalId.filter(_.nonEmpty).foreach(g => fields += ("goalId" -> g.asJson))
    stepId.filter(_.nonEmpty).foreach(s => fields += ("stepId" -> s.asJson))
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
    val fields = List.newBuilder[(String, Json)]
    fields += ("agentId" -> agentId.asJson)
    fields += ("success" -> success.asJson)
    tokensUsed.foreach(t => fields += ("tokensUsed" -> t.asJson))
    elapsedMs.foreach(e  => fields += ("elapsedMs" -> e.asJson))
    toolCalls.foreach(tc => fields += ("toolCalls" -> tc.asJson))
    runId.foreach(rid => fields += ("runId" -> rid.asJson))
    // An empty detail or summary is treated as absent, so Some("") and None produce the same
    // event.
    detail.filter(_.nonEmpty).foreach(d => fields += ("detail" -> d.asJson))
    resultSummary.filter(_.nonEmpty).foreach(rs => fields += ("resultSummary" -> rs.asJson))
    goalId.filter(_.nonEmpty).foreach(g => fields += ("goalId" -> g.asJson))
    stepId.filter(_.nonEmpty).foreach(s => fields += ("stepId" -> s.asJson))
    write(event("agent_call_finished", fields.result(): _*))
  }

  /**
   * summary is always present on the wire and defaults to an empty string.
   */
  def runDone(runId: String, success: Boolean, summary: String = ""): Unit =
    write(event("run_done",
      "runId" -> runId.asJson,
      "success" -> success.asJson, "summary" -> summary.asJson))
  def runFailed(runId: String, error: String, fault: Option[Json] = None): Unit = {
    // fault is inserted as-is, so any JSON shape the caller builds goes out unchanged.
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
    // Unlike the agent events, Some("") values are sent here as empty strings.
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
    // With no session id for the current thread, the live-proc view is left alone, but both events
    // below are still written.
    if (sid.nonEmpty) {
      val bag =
        liveProcs.computeIfAbsent(sid, _ => new java.util.concurrent.ConcurrentHashMap())
      if (status == "running") {
        val prev = Option(bag.get(procId))
        // A repeated "running" update without a command keeps the earlier command, and falls back
        // to procId when none was ever given.
        val cmd  = command.filter(_.nonEmpty).orElse(prev.map(_._1)).getOrElse(procId)
        bag.put(procId, (cmd, status))
      } else {
        // Any status other than exactly "running" drops the proc; dropping one that was never
        // tracked does nothing.
        bag.remove(procId)
      }
    }
    // The view is already updated when these events go out. proc_updated carries runId and
    // outFile, which task_updated leaves out.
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
    // An unknown session yields Nil. The list follows the map's iteration order, so callers should
    // not rely on its ordering.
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
    val fields = List.newBuilder[(String, Json)]
    fields += ("planId" -> planId.asJson)
    fields += ("action" -> action.asJson)
    fields += ("payloadJson" -> payloadJson.asJson)
    if (name.nonEmpty)     fields += ("name" -> name.asJson)
    if (overview.nonEmpty) fields += ("overview" -> overview.asJson)
    // Forward body/todos as typed attributes only when present in the payload.
    parse(payloadJson).toOption.foreach { j =>
      // body is forwarded only when it is a JSON string and non-empty; a number, object or empty
      // string drops it.
      j.hcursor.get[String]("body").toOption.filter(_.nonEmpty).foreach { b =>
        fields += ("body" -> b.asJson)
      }
      j.hcursor.downField("todos").focus.foreach { t =>
        fields += ("todos" -> t)
      }
    }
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
    val fields = List.newBuilder[(String, Json)]
    fields += ("goalId" -> goalId.asJson)
    fields += ("phase" -> phase.asJson)
    fields += ("status" -> status.asJson)
    if (name.nonEmpty) fields += ("name" -> name.asJson)
    // statement is always sent, even when empty, unlike name just above.
    fields += ("statement" -> statement.asJson)
    // These Options are sent whenever they are Some, even Some(""), unlike progressJson and
    // escalateKind below.
    acceptance.foreach   { v => fields += ("acceptance" -> v.asJson) }
    workflowJson.foreach { v => fields += ("workflowJson" -> v.asJson) }
    membersJson.foreach  { v => fields += ("membersJson" -> v.asJson) }
    budgetJson.foreach   { v => fields += ("budgetJson" -> v.asJson) }
    loopAgentId.foreach  { v => fields += ("loopAgentId" -> v.asJson) }
    resultSummary.foreach { v => fields += ("resultSummary" -> v.asJson) }
    if (escalateActions.nonEmpty) fields += ("escalateActions" -> escalateActions.asJson)
    reason.foreach       { v => fields += ("reason" -> v.asJson) }
    if (currentStepIds.nonEmpty) fields += ("currentStepIds" -> currentStepIds.asJson)
    if (activeRunIds.nonEmpty)   fields += ("activeRunIds"   -> activeRunIds.asJson)
    // Some("") is dropped here, so an empty snapshot never reaches the wire.
    progressJson.foreach(v => if (v.nonEmpty) fields += ("progressJson" -> v.asJson))
    escalateKind.foreach(v => if (v.nonEmpty) fields += ("escalateKind" -> v.asJson))
    write(event("goal_updated", stampedFields(fields.result()): _*))
  }
}
