package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.channel.AgentEvent
import ai.fenvatra.agent.checkpoint.{
  AdvanceCause,
  ReviewChanged,
  TreeAdvanced
}
import ai.fenvatra.agent.observe.AgentEvents
import io.circe.Json
import io.circe.syntax._

/**
 * Each method writes one named event. Optional inputs that are None are left out of the event
 * rather than written as null.
 */
final class JsonEvents {
  def llmNetworkWait(
      runId: String,
      phase: String,
      attempt: Option[Int] = None,
      maxAttempts: Option[Int] = None,
      reason: Option[String] = None,
      elapsedMs: Option[Long] = None,
      discard: Option[Boolean] = None
  ): Unit = {
    val fields = List.newBuilder[(String, Json)]
    fields += ("runId" -> runId.asJson)
    fields += ("phase" -> phase.asJson)
    attempt.foreach(a => fields += ("attempt" -> a.asJson))
    maxAttempts.foreach(m => fields += ("maxAttempts" -> m.asJson))
    // An empty reason is dropped the same as None, so the event never carries "reason": "".
    reason.filter(_.nonEmpty).foreach(r => fields += ("reason" -> r.asJson))
    elapsedMs.foreach(e => fields += ("elapsedMs" -> e.asJson))
    // Only true is written. Some(false) and None both omit "discard", so readers must treat a
    // missing field as false.
    discard.filter(identity).foreach(_ => fields += ("discard" -> true.asJson))
    write(event("llm_network_wait", fields.result(): _*))
  }


  def finalAnswer(text: String): Unit =
    write(event("final_answer", "text" -> text.asJson))

  def turnFinished(success: Boolean, reason: Option[String] = None): Unit =
    write(
      reason.filter(_.nonEmpty).fold(event("turn_finished", "success" -> success.asJson)) { r =>
        event("turn_finished", "success" -> success.asJson, "reason" -> r.asJson)
      }
    )

  /**
   * With no argument, the reason is the literal "cancelled".
   */
  def turnCancelled(reason: String = "cancelled"): Unit =
    write(event("turn_cancelled", "reason" -> reason.asJson))

  def error(message: String): Unit =
    write(event("error", "message" -> message.asJson))

  def mentionSuggestions(requestId: String, groups: Json): Unit =
    write(event("mention_suggestions", "requestId" -> requestId.asJson, "groups" -> groups))

  def mentionResolved(requestId: String, results: Json): Unit =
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
    // The builder keeps insertion order, so the emitted keys follow this sequence. The name,
    // message and status keys always come first and are always present.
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
    // An explicit sessionId is used even when stampSession is false; that flag only turns off the
    // thread fallback. A null or empty thread value leaves the field out.
    sid.foreach(id => fields += ("sessionId" -> id.asJson))
    workspaceId.foreach(id => fields += ("workspaceId" -> id.asJson))
    projectId.foreach(id => fields += ("projectId" -> id.asJson))
    pathHash.foreach(h => fields += ("pathHash" -> h.asJson))
    title.foreach(t => fields += ("title" -> t.asJson))
    displayName.foreach(n => fields += ("displayName" -> n.asJson))
    taskId.foreach(id => fields += ("taskId" -> id.asJson))
    ownerAgentId.foreach(id => fields += ("ownerAgentId" -> id.asJson))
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
    // Unlike the other methods, this one passes replyTo through to write along with the event.
    write(StdioProtocol.event("command_result", fields.result(): _*), replyTo)
  }

  def engineInstallLog(engineId: String, stream: String, text: String, seq: Long): Unit =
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
    val fields = List.newBuilder[(String, Json)]
    fields += ("pathHash" -> pathHash.asJson)
    fields += ("relativePath" -> relativePath.asJson)
    fields += ("mtime" -> mtime.asJson)
    fields += ("origin" -> origin.asJson)
    connectionId.foreach(id => fields += ("connectionId" -> id.asJson))
    write(StdioProtocol.event("workspace_file_changed", fields.result(): _*))
  }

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
    write(StdioProtocol.event("providers_changed", "providerId" -> providerId.asJson))

  def skillsChanged(skillName: String): Unit =
    write(StdioProtocol.event("skills_changed", "skillName" -> skillName.asJson))

  def treeAdvanced(event: TreeAdvanced): Unit = {
    val fields = List.newBuilder[(String, Json)]
    // "workspace:abc" becomes "abc". A slot id without that prefix passes through unchanged.
    fields += ("pathHash" -> event.slotId.stripPrefix("workspace:").asJson)
    fields += ("fromTree" -> event.fromTree.value.asJson)
    fields += ("toTree" -> event.toTree.value.asJson)
    // Each cause writes its own id key: "checkpointId" for a mutation, "restoreId" for a restore.
    // The two never appear together.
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

  /**
   * The pathHash is derived the same way as in treeAdvanced, so both events share one key for a
   * workspace.
   */
  def reviewChanged(event: ReviewChanged): Unit =
    write(
      StdioProtocol.event(
        "review_changed",
        "pathHash" -> event.slotId.stripPrefix("workspace:").asJson,
        "revision" -> event.revision.value.asJson
      )
    )

  def modelChanged(model: String, modelDisplay: String): Unit =
    write(
      StdioProtocol.event(
        "model_changed",
        "model" -> model.asJson,
        "modelDisplay" -> modelDisplay.asJson
      )
    )

  /**
   * Only the event types listed here produce output. Every other AgentEvent is silently ignored.
   */
  def agentEvent(agentEvent: AgentEvent): Unit = agentEvent match {
    case e: AgentEvents.QuestionRequested =>
      questionRequested(e.runId, e.turnId, e.questionId, e.input)
    case e: AgentEvents.QuestionAnswered =>
      questionAnswered(e.runId, e.turnId, e.questionId, e.answer)
    case e: AgentEvents.FinalAnswer =>
      // This is a separate event name from final_answer and also carries the turn and run ids.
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
}
