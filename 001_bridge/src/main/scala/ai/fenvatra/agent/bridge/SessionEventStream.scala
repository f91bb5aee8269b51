/*
 * Turns a session's event river into JsonEvents writer calls, fetching rows through TurnEventPoll
 * for four uses: one-shot replay, a chat run, a goal watch and a subagent watch. Each live stream
 * owns a StreamAccumulator, which holds the mutable projection state: tool names, tracked child
 * runs, streamed tools, the agent-name cache and the step trace. It hands that state to render for
 * one envelope at a time. Rows are chained with foldLeft over futures, so a row's agent-name
 * lookup finishes before the next row renders. render reports final text, run outcome, user-wait
 * and cancellation back to the accumulator, which advances the cursor with persistCursor and fires
 * the goal-watch and follow-up hooks. streamRun ends by folding the accumulated state into a
 * StreamResult through buildResult.
 */
package ai.fenvatra.agent.bridge

import scala.collection.mutable
import ai.fenvatra.agent.goal.GoalVerdict
import ai.fenvatra.agent.observe.AgentEvents
import ai.fenvatra.agent.observe.AgentEvents.{AskUserQuestionInput, QuestionOption}
import ai.fenvatra.agent.shard.session.FollowUpLanded
import io.circe.*
import org.slf4j.LoggerFactory
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future}
import ai.fenvatra.agent.bridge.goal.GoalWatch
import ai.fenvatra.agent.channel.{AgentChannel, EventRow}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers

/** First non-empty trimmed line, capped at `max` chars (with an ellipsis). */
def summaryLine(text: String, max: Int = 80): Option[String] =
  // Only the first line with content after trimming is used. For example "\n  hello  \nmore" gives
  // "hello". A longer line is cut to max-1 chars plus the ellipsis, so it is exactly max long: a
  // 100-char line with max 80 becomes 79 chars and "…". Blank or whitespace-only text gives None.
  text.linesIterator.map(_.trim).find(_.nonEmpty).map { l =>
    if (l.length > max) l.take(max - 1) + "…" else l
  }

/** Split the verdict off an agent's final text (delegates to [[GoalVerdict.split]]). */
def splitVerdict(text: String): (String, Option[String]) =
  // The first element is the body that gets rendered, and the second is the verdict carried on the
  // turn, if one was found.
  GoalVerdict.split(text)

/** Emit a step's conclusion turn (`goal_step_conclusion`) from the child's final
  * text, or `detail` when it said nothing, carrying the step verdict and the
  * owning goal/step IDs. No-op when both are empty.
  */
def emitGoalStepConclusion(writer: JsonEvents,
                           runId: String,
                           child: ChildRun,
                           success: Boolean,
                           detail: Option[String] = None): Unit = {
  // The child's own final text wins over detail. Each source is trimmed and a blank one counts as
  // absent. An empty result means there is nothing to emit.
  val raw =
    child.finalText.map(_.trim).filter(_.nonEmpty)
      .orElse(detail.map(_.trim).filter(_.nonEmpty))
      .getOrElse("")
  // When both sources are blank, nothing is written at all: no turn is started and nothing is
  // cleared.
  if (raw.nonEmpty) {
    // The verdict is split off so that only the body goes out as the final answer, while the
    // verdict travels on the turnStarted call.
    val (body, verdict) = splitVerdict(raw)
    val tag =
      // Option guards a null name. A blank display name falls back to the raw agentId.
      Option(child.name).map(_.trim).filter(_.nonEmpty).getOrElse(child.agentId)
    // The turn id comes from the run id, e.g. run "r7" gives "goal-step-r7-conclusion". Every
    // conclusion for one run therefore shares an id.
    val turn = s"goal-step-$runId-conclusion"
    // The order is turn id set, start, answer, finish, then the id cleared. The writer's turn
    // stamp is then not left on later rows.
    writer.withTurnId(turn)
    writer.turnStarted(turn, Some(turn), "", Some("goal_step_conclusion"),
      agentName = Some(tag), verdict = verdict, goalId = child.goalId, stepId = child.stepId)
    writer.finalAnswer(body)
    writer.turnFinished(success)
    writer.clearTurnId(turn)
  }
}

/** Decode a `QuestionRequested` payload (wire **camelCase**) into a question. Missing title/options are
  * tolerated (a minimal `{question}` or `{text}` still decodes); empty options mean "no menu".
  */
def userQuestionInput(payload: ACursor): AskUserQuestionInput = {
  // A key that is missing or not a string reads as "". The checks below rely on emptiness rather
  // than on absence.
  def s(key: String): String = payload.get[String](key).toOption.getOrElse("")
  // "question" is preferred, with "text" as the fallback. If both are missing, the question is "".
  val question = Option(s("question")).filter(_.nonEmpty)
    .getOrElse(s("text"))
  val title = Option(s("title")).filter(_.nonEmpty)
  // allowCustom defaults to true when the field is absent or not a boolean.
  val allowCustom = payload.get[Boolean]("allowCustom").toOption.getOrElse(true)
  // A missing or non-array "options" gives Nil. Each entry needs a non-blank trimmed id and label
  // or it is dropped. A blank description becomes None, and recommended defaults to false.
  val options = payload.downField("options").as[List[io.circe.Json]].toOption.getOrElse(Nil).flatMap { j =>
    val c = j.hcursor
    for {
      id <- c.get[String]("id").toOption.map(_.trim).filter(_.nonEmpty)
      label <- c.get[String]("label").toOption.map(_.trim).filter(_.nonEmpty)
    } yield QuestionOption(
      id,
      label,
      c.get[String]("description").toOption.map(_.trim).filter(_.nonEmpty),
      c.get[Boolean]("recommended").toOption.getOrElse(false)
    )
  }
  AskUserQuestionInput(title, question, options, allowCustom)
}

/** Id-list wire fields (goal event); an array is preferred, a string is decoded via `decodeIdList`,
  * and the singular key is read when the plural one is absent or null. */
def wireIds(payload: ACursor, plural: String, singular: String): List[String] =
  // An explicit JSON null is treated like an absent plural key, so the singular key is read
  // instead.
  payload.downField(plural).focus.filterNot(_.isNull) match {
    case Some(j) =>
      // An array goes through idList and a string through decodeIdList. Any other JSON type is
      // reported on stderr and yields Nil.
      j.as[List[String]].toOption.map(ids => ai.fenvatra.agent.goal.idList(ids))
        .orElse(j.asString.map(raw => ai.fenvatra.agent.goal.decodeIdList(raw)))
        .getOrElse {
          System.err.println(s"[goal] $plural was neither array nor string")
          Nil
        }
    case None =>
      // A missing or empty singular value gives Nil.
      payload.get[String](singular).toOption.filter(_.nonEmpty)
        .map(raw => ai.fenvatra.agent.goal.decodeIdList(raw))
        .getOrElse(Nil)
  }

/** Consumes a session's river via [[AgentChannel.events]] and drives a [[JsonEvents]] writer, advancing a
  * cursor. Modes, one decode table:
  *   - [[replay]]: catch up to head, then close.
  *   - [[streamRun]]: follow live until a run terminates.
  *   - [[streamGoal]] / [[streamSubagent]]: follow a goal or subagent river until told to stop.
  * Spawned-agent frames ride the parent's single river; they are spliced into child projections.
  */
final class SessionEventStream(
    channel: AgentChannel,
    writer: JsonEvents,
    agentName: (String, String) => Future[Option[String]] = (_, _) => Future.successful(None),
    maxIdle: FiniteDuration = 10.minutes,
    maxStream: FiniteDuration = 6.hours,
    /** Injectable event fetch; defaults to the channel's own. */
    events: Option[(String, Long) => Future[List[EventRow]]] = None
)(using d: RuntimeDispatchers) {

  private lazy val log = LoggerFactory.getLogger(getClass)

  /**
   * The bridge poll executor is also made the given ExecutionContext. Every Future map in this
   * class runs on it, including the agentName lookups and processRowAsync.
   */
  private val pollEc: ExecutionContext = d.bridge.poll
  private given ExecutionContext = pollEc
  /**
   * The injected fetch function, when present, replaces channel.events for every mode.
   */
  private val poll = new TurnEventPoll(events.getOrElse(channel.events), pollEc, d.bridge)

  /**
   * With the defaults this is 600000 ms idle and 21600000 ms total stream time. shouldContinue and
   * buildResult compare against these.
   */
  private val MaxIdleMs: Long = maxIdle.toMillis
  private val MaxStreamMs: Long = maxStream.toMillis
  /**
   * These payload types end a run. maybeTerminalClosure matches them by type alone, whatever the
   * runId.
   */
  private val RunTerminalTypes: Vector[String] = Vector("RunCompleted", "RunFailed", "RunCancelled", "RunExhausted")

  /** Cheap scan for the payload `"type"` value without a full JSON parse; "" when absent. */
  private def eventTypeOf(envelopeJson: String): String = {
    // Plain substring search, with no JSON parse. It matches only the compact form with no space
    // after the colon, and the first occurrence anywhere in the envelope wins. For example
    // {"payload":{"type":"RunFailed"}} gives "RunFailed".
    val key = "\"type\":\""
    val idx = envelopeJson.indexOf(key)
    if (idx < 0) return ""
    val start = idx + key.length
    // A key with no closing quote after it yields "" rather than a partial value.
    val end = envelopeJson.indexOf('"', start)
    if (end < 0) "" else envelopeJson.substring(start, end)
  }

  /**
   * Goal wakeup hook: fired when a persisted [[GoalUpdated]] row has a non-empty
   * goalId and a status that [[GoalWatch.shouldWatch]] accepts, with
   * (sessionId, goalId, phase, seq).
   */
  @volatile var onGoalWatchable: (String, String, String, Long) => Unit = (_, _, _, _) => ()

  /** Follow-up queue drain: fired when a persisted river row carries
    * [[FollowUpDrained]] with a non-empty runId.
    */
  @volatile var onFollowUpDrained: FollowUpLanded => Unit = _ => ()

  /** Replay a session's river from `fromSeq`, rendering its tail rows, then close.
    * Returns the persisted cursor.
    */
  def replay(sessionId: String, fromSeq: Long): Future[Long] =
    // A single fetch with Future.never as the abort signal. It does not poll again and does not
    // wait for more rows.
    poll.fetch(sessionId, fromSeq, Future.never).map {
      case PollFetch.Events(evs) =>
        // Each fetched row is filtered through renderTailRow. Rows of other kinds still count
        // toward the persisted cursor.
        evs.foreach(row => renderTailRow(sessionId, row))
        persistCursor(evs, fromSeq)
      // An aborted fetch leaves the cursor at fromSeq.
      case PollFetch.Aborted => fromSeq
    }

  /** Render only tail rows (tail river, gap, dsh live, idle wire and live UI rows) with fresh,
    * throwaway render state; every other row is ignored.
    */
  private def renderTailRow(sessionId: String, row: EventRow): Unit =
    // Fresh empty maps and a new builder are passed for every row, so nothing carries over between
    // rows. targetRunId is None, so run terminals here produce no run result.
    if (isTailRiverRow(row) || isGapRow(row) || isDshLiveRow(row) || isIdleWireRow(row) || isLiveUiRow(row)) {
      writer.withSessionId(sessionId) {
        render(row.envelopeJson, row.seq, None, mutable.Map.empty, mutable.Map.empty, mutable.LinkedHashMap.empty,
          new StringBuilder)
      }
    }

  /** Follow a goal's session river, projecting goal-owned child runs, until the goal finishes
    * (`GoalUpdated` with phase `finished`), `externalDone` turns true, `abort` completes or
    * `maxWall` elapses, as decided by [[GoalWatch.shouldContinueStream]].
    */
  def streamGoal(sessionId: String, fromSeq: Long, abort: Future[Unit] = Future.never,
                 maxWall: Option[FiniteDuration] = None,
                 externalDone: () => Boolean = () => false,
                 openCalls: Seq[OpenGoalStepCall] = Nil): Future[Unit] = {
    // The accumulator's run label is "goal-watch-<sessionId>", not a real run id.
    // projectGoalOwned=true renders goal-owned child rows and emits the finished-goal notice and
    // step conclusions.
    val acc = new StreamAccumulator(sessionId, s"goal-watch-$sessionId", fromSeq, goalTrack = true, openCalls = openCalls, projectGoalOwned = true)
    // t0 marks the start of the watch. The elapsed time since then is compared against maxWall by
    // GoalWatch.shouldContinueStream.
    val t0 = System.currentTimeMillis()
    /** Set once a `GoalUpdated(phase=finished)` row has been seen. */
    @volatile var terminal = false
    // The continue predicate combines the terminal flag, externalDone(), abort and wall time. The
    // goal stream result is discarded, so the returned future only signals that the watch has
    // ended.
    poll.untilDone(
      sessionId,
      fromSeq,
      abort,
      () =>
        GoalWatch.shouldContinueStream(
          terminal,
          externalDone(),
          abort.isCompleted,
          System.currentTimeMillis() - t0,
          maxWall
        ),
      evs => evs.foldLeft(Future.unit) { (prev, row) =>
        // Each row waits for the previous one's future. Row order and name-cache writes are kept
        // in sequence.
        prev.flatMap { _ =>
          val envJson = row.envelopeJson
          // terminal is set before the row is processed, so the continue predicate can see it at
          // its next check. The goal notice is still rendered, because the row is processed right
          // after.
          if (goalFinishedRow(envJson)) terminal = true
          acc.processRowAsync(row, abort)
        }
      }
    ).map(_ => ())
  }

  /** Follow a subagent session river until `open()` goes false or `abort` completes,
    * rendering its rows through a [[StreamAccumulator]]. Returns the persisted cursor.
    */
  def streamSubagent(sessionId: String, fromSeq: Long, abort: Future[Unit] = Future.never, open: () => Boolean): Future[Long] = {
    // projectGoalOwned=false, so rows of goal-owned child runs are skipped in a subagent watch.
    val acc = new StreamAccumulator(sessionId, s"subagent-watch-$sessionId", fromSeq, goalTrack = true, projectGoalOwned = false)
    // The watch runs while open() holds and abort is pending. The future yields the accumulator's
    // cursor after the last processed row.
    poll.untilDone(
      sessionId,
      fromSeq,
      abort,
      () => open() && !abort.isCompleted,
      evs => evs.foldLeft(Future.unit)((prev, row) => prev.flatMap(_ => acc.processRowAsync(row, abort)))
    ).map(_ => acc.cursor)
  }

  /** A goal update, or an assistant delta / final answer of `runId`, arriving after the run's terminal. */
  private def isLateChatConfirmRow(envelopeJson: String, runId: String): Boolean =
    // Any GoalUpdated matches whatever its run. An AssistantDelta or FinalAnswer matches only when
    // its runId equals runId. An envelope that does not parse gives false.
    io.circe.parser.parse(envelopeJson).toOption.exists { json =>
      val p = json.hcursor.downField("payload")
      val t = p.get[String]("type").toOption.getOrElse("")
      t == "GoalUpdated" || {
        val rid = p.get[String]("runId").toOption.getOrElse("")
        (t == "AssistantDelta" || t == "FinalAnswer") && rid == runId
      }
    }

  /** A RunCreated frame with a goalId, or whose parent run is goal-owned. */
  private def isGoalOwnedRunCreated(envelopeJson: String, childRuns: mutable.Map[String, ChildRun]): Boolean =
    // The result depends on childRuns at call time. A child created under a goal-owned parent
    // counts only if the parent's RunCreated was already tracked.
    io.circe.parser.parse(envelopeJson).toOption.exists { json =>
      val p = json.hcursor.downField("payload")
      p.get[String]("type").toOption.contains("RunCreated") && {
        val wireGoal = p.get[String]("goalId").toOption.exists(_.nonEmpty)
        val parent = p.get[String]("parentRunId").toOption.map(_.trim).filter(_.nonEmpty)
        wireGoal || parent.exists(id => childRuns.get(id).exists(_.ownerGoal.isDefined))
      }
    }

  /**
   * True only for a GoalUpdated payload whose phase is exactly "finished". streamGoal uses it to
   * set its terminal flag.
   */
  private def goalFinishedRow(envelopeJson: String): Boolean =
    io.circe.parser.parse(envelopeJson).toOption.exists { json =>
      val p = json.hcursor.downField("payload")
      p.get[String]("type").toOption.contains("GoalUpdated") &&
        p.get[String]("phase").toOption.contains("finished")
    }

  /**
   * The hook fires only for GoalUpdated rows with a non-empty goalId and a status that
   * GoalWatch.shouldWatch accepts. The row's seq is passed along.
   */
  private def maybeNotifyGoalWatchable(sessionId: String, row: EventRow): Unit =
    io.circe.parser.parse(row.envelopeJson).toOption.foreach { json =>
      val p = json.hcursor.downField("payload")
      if (p.get[String]("type").toOption.contains("GoalUpdated")) {
        val goalId = p.get[String]("goalId").toOption.getOrElse("")
        val phase = p.get[String]("phase").toOption.getOrElse("")
        val status = p.get[String]("status").toOption.getOrElse("")
        if (goalId.nonEmpty && GoalWatch.shouldWatch(status)) onGoalWatchable(sessionId, goalId, phase, row.seq)
      }
    }

  /**
   * A FollowUpDrained row without a runId is ignored. The text defaults to "", and an empty
   * clientMessageId becomes None.
   */
  private def maybeNotifyFollowUpDrained(sessionId: String, row: EventRow): Unit =
    io.circe.parser.parse(row.envelopeJson).toOption.foreach { json =>
      val p = json.hcursor.downField("payload")
      if (p.get[String]("type").toOption.contains("FollowUpDrained")) {
        val runId = p.get[String]("runId").toOption.getOrElse("")
        if (runId.nonEmpty) {
          val text = p.get[String]("text").toOption.getOrElse("")
          val cmid = p.get[String]("clientMessageId").toOption.filter(_.nonEmpty)
          onFollowUpDrained(FollowUpLanded(sessionId, runId, text, cmid))
        }
      }
    }

  /** Stateful per-run wire projection — shared by chat runs, goal watches and subagent watches. */
  final class StreamAccumulator(val sessionId: String,
                          runId: String,
                          fromSeq: Long,
                          goalTrack: Boolean,
                          openCalls: Seq[OpenGoalStepCall] = Nil,
                          projectGoalOwned: Boolean = false) {
    /**
     * Maps toolCallId to display name. ToolOutputDelta and ToolFinished read it to label their
     * output.
     */
    private val toolNames: mutable.Map[String, String] = mutable.Map.empty
    /**
     * Tracked child runs, keyed by the child's runId. Entries are added by RunCreated or
     * pre-seeding and removed by the child's terminal event or by a finished goal.
     */
    private val childRuns: mutable.Map[String, ChildRun] = mutable.Map.empty
    /**
     * Insertion-ordered, so buildResult lists tools in the order they started.
     */
    private val streamedTools: mutable.LinkedHashMap[String, AccStreamTool] = mutable.LinkedHashMap.empty
    /**
     * Maps agentId to display name. A cached agentId is not looked up again.
     */
    private val nameCache: mutable.Map[String, String] = mutable.Map.empty

    /** Pre-seed goal-owned child runs from in-flight goal step calls (before the first river frame)
      * so live tools attribute to the step.
      */
    openCalls.foreach { call =>
      // Seeding needs both a runId and a goalId. The seeded startedAt and toolCalls survive a
      // later RunCreated for the same run, and with projectGoalOwned that RunCreated does not emit
      // a second start card.
      if (call.runId.nonEmpty && call.goalId.nonEmpty) {
        val now = System.currentTimeMillis()
        childRuns(call.runId) = ChildRun(agentId = call.agentId, startedAt = now, toolCalls = 0, depth = 1,
          goalId = Some(call.goalId), stepId = call.stepId, ownerGoal = Some(call.goalId), name = call.agentId)
      }
    }

    /**
     * Set from each top-level FinalAnswer in the live branch, so the last one seen wins.
     */
    var finalText: Option[String] = None
    /**
     * These builders cover the whole run. The cur* builders below cover only the step in progress.
     */
    private val assistantAcc = new StringBuilder
    private val reasoningAcc = new StringBuilder

    private val steps = mutable.ListBuffer.empty[StreamStep]
    private val curReasoning = new StringBuilder
    private val curText = new StringBuilder
    private val curToolIds = mutable.ListBuffer.empty[String]
    /**
     * The phase is one of "empty", "thinking", "text" or "tools". It decides when a new step
     * begins.
     */
    private var phase = "empty"

    /**
     * Starts at fromSeq and is replaced by persistCursor after each processed row.
     */
    var cursor: Long = fromSeq
    /**
     * Set only in chat streams (goalTrack=false), when the target run's terminal is rendered. Once
     * it is set, shouldContinue stops the poll.
     */
    var result: Option[Boolean] = None
    var runCancelled = false
    var runCancelledReason: Option[String] = None
    var failureReason: Option[String] = None
    /**
     * Reset by every row. With the idle limit it decides when a silent stream stops.
     */
    var idleSince = System.currentTimeMillis()
    private val streamStartedAt = System.currentTimeMillis()
    /**
     * While a question or approval is open, the idle and max-stream limits are both suspended.
     */
    var waitingForUser = false
    private var lastEventType = ""

    def noteEvent(row: EventRow): Unit = {
      idleSince = System.currentTimeMillis()
      lastEventType = eventTypeOf(row.envelopeJson)
    }

    /**
     * The stream stops on a result or on abort. While waiting for the user it always continues.
     * Otherwise it stops at the max stream time, then continues only while the idle gap is under
     * the limit. With the defaults, 9 minutes of silence continues and 10 stops.
     */
    def shouldContinue(abort: Future[Unit]): Boolean = {
      if (result.nonEmpty || abort.isCompleted) false
      else {
        val now = System.currentTimeMillis()
        if (waitingForUser) true
        else if (now - streamStartedAt >= MaxStreamMs) false
        else now - idleSince < MaxIdleMs
      }
    }

    private def maybeTerminalClosure(envelopeJson: String): Unit = {
      // Any terminal type clears the wait, whichever run it belongs to. This happens before render
      // runs.
      if (RunTerminalTypes.contains(eventTypeOf(envelopeJson))) waitingForUser = false
    }

    private def assistantTextOpt: Option[String] =
      Option(assistantAcc.toString).map(_.trim).filter(_.nonEmpty)

    private def reasoningOpt: Option[String] =
      Option(reasoningAcc.toString).map(_.trim).filter(_.nonEmpty)

    /**
     * A step is recorded only if it has reasoning, text or a tool id. The buffers are cleared and
     * the phase reset either way.
     */
    private def flushStep(): Unit = {
      val reasoning = Option(curReasoning.toString).map(_.trim).filter(_.nonEmpty)
      val text = Option(curText.toString).map(_.trim).filter(_.nonEmpty)
      val toolIds = curToolIds.toList
      if (reasoning.isDefined || text.isDefined || toolIds.nonEmpty) {
        steps += StreamStep(reasoning = reasoning, toolIds = toolIds, text = text)
      }
      curReasoning.clear()
      curText.clear()
      curToolIds.clear()
      phase = "empty"
    }

    /**
     * Reasoning after tools or text starts a new step, while reasoning after reasoning extends the
     * current one. For example: reasoning "a", tool t1, text "b", reasoning "c" records step (a,
     * [t1], b) and then opens a new step with "c".
     */
    private def onReasoning(text: String): Unit = {
      if (text.nonEmpty) {
        if (phase == "tools" || phase == "text") flushStep()
        curReasoning.append(text)
        reasoningAcc.append(text)
        phase = "thinking"
      }
    }

    /**
     * Text never flushes a step. Text after tools joins the same step as those tools.
     */
    private def onAssistant(text: String): Unit = {
      if (text.nonEmpty) {
        curText.append(text)
        phase = "text"
      }
    }

    /**
     * A tool after text closes that step. An empty tool id still moves the phase to "tools" but
     * records no id.
     */
    private def onToolStarted(id: String): Unit = {
      if (phase == "text") flushStep()
      if (id.nonEmpty) curToolIds += id
      phase = "tools"
    }

    /**
     * Only a RunCreated with a non-empty, uncached agentId triggers a lookup. A None or blank name
     * caches the agentId itself. A failed lookup is logged and also caches the agentId, so the row
     * still renders.
     */
    private def ensureNameCached(envelopeJson: String): Future[Unit] = {
      runCreatedAgentId(envelopeJson) match {
        case Some(agentId) if agentId.nonEmpty && !nameCache.contains(agentId) =>
          agentName(sessionId, agentId).map { opt =>
            nameCache(agentId) = opt.filter(_.nonEmpty).getOrElse(agentId)
          }.recover { case e: Throwable =>
            log.warn(s"agent name lookup failed for $agentId: ${e.getMessage}")
            nameCache(agentId) = agentId
          }
        case _ =>
          Future.unit
      }
    }

    def processRowAsync(row: EventRow, abort: Future[Unit]): Future[Unit] = {
      // An aborted stream drops the row without advancing the cursor. A chat row after the run's
      // result skips the name lookup and only runs processRow on the poll executor.
      if (abort.isCompleted) Future.unit
      else if (!goalTrack && result.nonEmpty) Future(processRow(row, abort))
      else ensureNameCached(row.envelopeJson).map(_ => processRow(row, abort))
    }

    def processRow(row: EventRow, abort: Future[Unit]): Unit = {
      noteEvent(row)
      maybeTerminalClosure(row.envelopeJson)

      // This late branch covers a chat run that has already reached its terminal, or an aborted
      // stream. For goal and subagent streams it does nothing, so an aborted row is not persisted
      // there.
      if ((!goalTrack && result.nonEmpty) || abort.isCompleted) {
        if (!goalTrack) {
          // Only tail rows, goal-owned RunCreated frames and late confirmations are rendered. The
          // turn id is stamped only for late confirmations. The tuple is discarded, so the result
          // cannot change after the terminal.
          if (isTailRiverRow(row) || isGoalOwnedRunCreated(row.envelopeJson, childRuns) || isLateChatConfirmRow(row.envelopeJson, runId)) {
            writer.withSessionId(sessionId) {
              render(
                row.envelopeJson,
                row.seq,
                targetRunId = if (isLateChatConfirmRow(row.envelopeJson, runId)) Some(runId) else None,
                toolNames = toolNames,
                childRuns = childRuns,
                streamedTools = streamedTools,
                assistantAcc = assistantAcc,
                onReasoning = onReasoning,
                onAssistant = onAssistant,
                onToolStarted = onToolStarted,
                displayName = id => nameCache.getOrElse(id, id),
                emitGoalNotice = false,
                projectGoalOwned = false
              )
            }
          }
          // The cursor advances for every late row, including rows that were not rendered.
          cursor = persistCursor(List(row), cursor)
          maybeNotifyGoalWatchable(sessionId, row)
          maybeNotifyFollowUpDrained(sessionId, row)
        }
      } else {
        // The cursor is persisted before rendering, so the row counts as consumed even if render
        // throws.
        cursor = persistCursor(List(row), cursor)
        val (text, completed, userWait, cancelled, cancelReason) =
          writer.withSessionId(sessionId) {
            render(
              row.envelopeJson,
              row.seq,
              if (goalTrack) None else Some(runId),
              toolNames,
              childRuns,
              streamedTools,
              assistantAcc,
              onReasoning = onReasoning,
              onAssistant = onAssistant,
              onToolStarted = onToolStarted,
              displayName = id => nameCache.getOrElse(id, id),
              emitGoalNotice = projectGoalOwned,
              projectGoalOwned = projectGoalOwned
            )
          }
        text.foreach(t => finalText = Some(t))
        if (cancelled) runCancelled = true
        if (cancelReason.isDefined) runCancelledReason = cancelReason
        // The first failure reason is kept. It comes from RunFailed's error or RunExhausted's
        // reason. RunCancelled yields None, so a cancel adds nothing here.
        if (completed.contains(false) && failureReason.isEmpty) failureReason = terminalFailureReason(row.envelopeJson)
        maybeNotifyFollowUpDrained(sessionId, row)
        // Only chat streams take the run outcome and fire the goal-watch hook. Goal and subagent
        // streams end through their own predicates instead.
        if (!goalTrack) {
          completed.foreach(ok => result = Some(ok))
          maybeNotifyGoalWatchable(sessionId, row)
        }
        // None leaves the wait flag as it was. Only explicit request or resolve rows change it.
        userWait.foreach { w =>
          waitingForUser = w
        }
      }
    }

    def buildResult(abort: Future[Unit]): StreamResult = {
      // The last step is flushed first, so a run that ended mid-step still reports that step.
      flushStep()
      // A tool still "running" is reported as "success". Its output is capped at 8000 chars, and
      // empty output becomes None.
      val tools = streamedTools.values.toList.map { t =>
        StreamedTool(
          t.id,
          t.name,
          t.args,
          if (t.status == "running") "success" else t.status,
          Option(t.output.toString).map(_.take(8000)).filter(_.nonEmpty)
        )
      }
      val finishedSteps = steps.toList
      val aborted = abort.isCompleted
      // A known result is reported whether or not the run was also cancelled or aborted. Only a
      // cancel or abort with no result takes the cancelled branch at the bottom.
      if (!(aborted || runCancelled) || result.nonEmpty) {
        result match {
          case Some(success) =>
            StreamResult(
              success = success,
              finalText = finalText,
              tools = tools,
              cancelled = aborted || runCancelled,
              assistantText = assistantTextOpt,
              reasoning = reasoningOpt,
              steps = finishedSteps,
              runCancelledReason = runCancelledReason,
              failureReason = failureReason,
              lastSeq = cursor,
              hasWiredFail = failureReason.isDefined
            )
          // With no result, the stream ended by time. The max-stream check comes first, otherwise
          // the idle message applies. Minutes are floored: 650000 ms of silence reads "no events
          // for 10 min (last: AssistantDelta, 650s ago)".
          case None =>
            val now = System.currentTimeMillis()
            val silentMs = math.max(0L, now - idleSince)
            val why =
              if (now - streamStartedAt >= MaxStreamMs) s"exceeded max stream ${MaxStreamMs / 60000} min without terminal"
              else
                s"no events for ${silentMs / 60000} min (last: ${if (lastEventType.nonEmpty) lastEventType else "<none>"}, ${silentMs / 1000}s ago)"
            // The timeout is also written to the client as an error. hasWiredFail is false because
            // no river event supplied the reason.
            writer.withSessionId(sessionId)(writer.error(s"run $runId $why"))
            StreamResult(
              success = false,
              finalText = finalText,
              tools = tools,
              cancelled = aborted || runCancelled,
              assistantText = assistantTextOpt,
              reasoning = reasoningOpt,
              steps = finishedSteps,
              runCancelledReason = runCancelledReason,
              failureReason = Some(why),
              lastSeq = cursor,
              hasWiredFail = false
            )
        }
      } else {
        // An abort or cancel with no result reports cancelled=true and success=false. Any wired
        // failure reason is kept.
        StreamResult(
          success = false,
          finalText = finalText,
          tools = tools,
          cancelled = true,
          assistantText = assistantTextOpt,
          reasoning = reasoningOpt,
          steps = finishedSteps,
          runCancelledReason = runCancelledReason,
          failureReason = failureReason,
          lastSeq = cursor,
          hasWiredFail = failureReason.isDefined
        )
      }
    }
  }

  /** Follow a session's river after an already-submitted turn until this run completes or
    * fails. The caller owns submission and session open.
    */
  def streamRun(sessionId: String, runId: String, fromSeq: Long, abort: Future[Unit] = Future.never): Future[StreamResult] = {
    // goalTrack=false makes runId the target run. Its terminal sets the result and stops the poll
    // through shouldContinue.
    val acc = new StreamAccumulator(sessionId, runId, fromSeq, goalTrack = false)
    poll.untilDone(
      sessionId,
      fromSeq,
      abort,
      () => acc.shouldContinue(abort),
      evs => evs.foldLeft(Future.unit)((prev, row) => prev.flatMap(_ => acc.processRowAsync(row, abort)))
    ).map(_ => acc.buildResult(abort))
  }

  /** Read the terminal failure detail out of a frame: `RunFailed` carries `error`,
   *  `RunExhausted` carries `reason`; any other type yields None. */
  private def terminalFailureReason(envelopeJson: String): Option[String] =
    // An unparsable envelope, or a blank error or reason, yields None.
    io.circe.parser.parse(envelopeJson).toOption.flatMap { j =>
      val p = j.hcursor.downField("payload")
      p.get[String]("type").toOption.flatMap {
        case "RunFailed"    => p.get[String]("error").toOption.filter(_.nonEmpty)
        case "RunExhausted" => p.get[String]("reason").toOption.filter(_.nonEmpty)
        case _              => None
      }
    }

  /** The non-empty agentId of a RunCreated frame, if `envelopeJson` is one. */
  private def runCreatedAgentId(envelopeJson: String): Option[String] =
    // Used only by ensureNameCached to decide whether a display-name lookup is needed.
    io.circe.parser.parse(envelopeJson).toOption.flatMap { j =>
      val payload = j.hcursor.downField("payload")
      payload.get[String]("type").toOption.filter(_ == "RunCreated").flatMap { _ =>
        payload.get[String]("agentId").toOption.filter(_.nonEmpty)
      }
    }

  /** Render one river envelope (`{..., payload: {type, ...}}`) through the writer. Gap and dsh live
    * rows are written directly. A `ToolStarted` also populates `toolNames`/`streamedTools` for a later
    * `ToolFinished`. A spawned-agent child run (announced by `RunCreated`) is tracked in `childRuns`
    * and closed into a child card by its terminal event; goal-owned child rows are skipped unless
    * `projectGoalOwned`. Unknown types are skipped.
    *
    * Returns:
    *   - `Some(text)` for a top-level FinalAnswer;
    *   - `Some(true)` for a RunCompleted of `targetRunId`, `Some(false)` for its
    *     RunFailed/RunCancelled/RunExhausted, `None` otherwise;
    *   - `Some(true)` while a question/approval is requested, `Some(false)` once resolved;
    *   - whether `targetRunId` was cancelled, and the cancel reason.
    */
  private def render(envelopeJson: String,
                     seq: Long,
                     targetRunId: Option[String],
                     toolNames: mutable.Map[String, String],
                     childRuns: mutable.Map[String, ChildRun],
                     streamedTools: mutable.LinkedHashMap[String, AccStreamTool],
                     assistantAcc: mutable.StringBuilder,
                     onReasoning: String => Unit = _ => (),
                     onAssistant: String => Unit = _ => (),
                     onToolStarted: String => Unit = _ => (),
                     displayName: String => String = identity,
                     emitGoalNotice: Boolean = false,
                     projectGoalOwned: Boolean = false): (Option[String], Option[Boolean], Option[Boolean], Boolean, Option[String]) = {
    // These collect this row's outcome. They are returned as a tuple from the generic branch only,
    // while gap and dsh rows return an empty outcome.
    var finalText: Option[String] = None
    var result: Option[Boolean] = None
    var userWait: Option[Boolean] = None
    var runCancelled = false
    var runCancelledReason: Option[String] = None
    // A live UI row is rendered without the event seq stamp.
    val liveUi = isLiveUiRow(EventRow(seq, envelopeJson))
    val gapRow = isGapRow(EventRow(seq, envelopeJson))
    // A gap needs a numeric floor, and high is optional. Gap rows get no seq stamp and skip the
    // try/finally.
    if (gapRow) {
      io.circe.parser.parse(envelopeJson).toOption.foreach { json =>
        val p = json.hcursor.downField("payload")
        p.get[Long]("floor").toOption.foreach(floor => writer.gap(floor, p.get[Long]("high").toOption))
      }
      (None, None, None, false, None)
    } else if (isDshLiveRow(EventRow(seq, envelopeJson))) {
      // dsh_caps flags default to false and dsh_queue items default to an empty array. Any other
      // dsh type writes nothing.
      io.circe.parser.parse(envelopeJson).toOption.foreach { json =>
        val p = json.hcursor.downField("payload")
        p.get[String]("type").toOption match {
          case Some("dsh_caps") =>
            writer.dshCaps(
              p.get[String]("sessionId").toOption.getOrElse(""),
              p.get[Boolean]("queue").toOption.getOrElse(false),
              p.get[Boolean]("goal").toOption.getOrElse(false),
              p.get[Boolean]("budget").toOption.getOrElse(false),
              p.get[Boolean]("question").toOption.getOrElse(false),
              p.get[Boolean]("slash").toOption.getOrElse(false))
          case Some("dsh_queue") =>
            writer.dshQueue(
              p.get[String]("sessionId").toOption.getOrElse(""),
              p.downField("items").focus.getOrElse(Json.arr()))
          case _ =>
        }
      }
      (None, None, None, false, None)
    } else {
      // A seq is stamped only when positive and not a live UI row. The finally below clears it
      // even if parsing or writing throws.
      if (seq > 0L && !liveUi) writer.withEventSeq(seq)
      var stampedTurn = ""
      try {
        // An envelope that does not parse writes nothing, but the finally still clears the seq
        // stamp.
        io.circe.parser.parse(envelopeJson).toOption.foreach { json =>
          val payload = json.hcursor.downField("payload")
          def s(key: String): String = payload.get[String](key).toOption.getOrElse("")
          payload.get[String]("type").toOption.foreach { ptype =>
            val rid = s("runId")
            // The turn stamp is set only for the target run's own rows. Child and unrelated rows
            // carry no turn id.
            if (rid.nonEmpty && targetRunId.contains(rid)) {
              writer.withTurnId(rid)
              stampedTurn = rid
            }

            // Rows of a goal-owned child stay off this projection unless it projects goal-owned runs.
            def skipGoalOwned: Boolean =
              // This is a def, so it checks childRuns as they are now. After finishChild removes a
              // child, rows with that runId are no longer skipped.
              !projectGoalOwned && childRuns.get(rid).exists(_.ownerGoal.isDefined)

            // Emit under the child run's agent context when `rid` is a tracked child.
            def emitWithAgent(emit: => Unit): Unit =
              if (skipGoalOwned) writer.seqSkip()
              else childRuns.get(rid) match {
                case Some(child) =>
                  // The agent context wraps the emit only, and the finally clears it even if the
                  // emit throws.
                  writer.withAgentContext(child.agentId, child.depth, Some(rid))
                  try emit
                  finally writer.clearAgentContext()
                case None =>
                  emit
              }

            // Close a tracked child run into its child card; false when `rid` is not a child.
            def finishChild(success: Boolean, detail: Option[String] = None): Boolean =
              // The child is removed before the branch is chosen, so each outcome untracks it.
              // Returning true stops the caller from treating the row as the target run's
              // terminal.
              childRuns.remove(rid) match {
                case Some(child) if !projectGoalOwned && child.ownerGoal.isDefined =>
                  writer.seqSkip()
                  true
                case Some(child) =>
                  // Elapsed time is measured from startedAt, including a pre-seeded start. The
                  // result summary is the first line of the child's last FinalAnswer, capped at 80
                  // chars.
                  writer.agentCallFinished(child.agentId, success,
                    elapsedMs = Some(System.currentTimeMillis() - child.startedAt),
                    toolCalls = Some(child.toolCalls),
                    runId = Some(rid),
                    detail = detail,
                    resultSummary = child.finalText.flatMap(summaryLine(_)),
                    goalId = child.goalId,
                    stepId = child.stepId)
                  // The row's seq is cleared before the extra conclusion turn, so that turn is not
                  // written under it. Only children with their own goalId get a conclusion.
                  if (child.goalId.isDefined) {
                    writer.clearEventSeq(seq)
                    emitGoalStepConclusion(writer, rid, child, success, detail)
                  }
                  true
                case None =>
                  false
              }

            ptype match {
              case "GoalUpdated" =>
                val goalId = s("goalId")
                // A GoalUpdated without a goalId is skipped rather than rendered.
                if (goalId.isEmpty) writer.seqSkip()
                else {
                  val phase = s("phase")
                  val status = s("status")
                  val resultSummary = Option(s("resultSummary")).filter(_.nonEmpty)
                  writer.goalUpdated(goalId, phase, status, s("name"), s("statement"),
                    Option(s("acceptance")).filter(_.nonEmpty),
                    Option(s("workflowJson")).filter(_.nonEmpty),
                    Option(s("membersJson")).filter(_.nonEmpty),
                    Option(s("budgetJson")).filter(_.nonEmpty),
                    Option(s("loopAgentId")).filter(_.nonEmpty),
                    resultSummary,
                    payload.get[List[String]]("escalateActions").toOption.getOrElse(Nil),
                    Option(s("reason")).filter(_.nonEmpty),
                    wireIds(payload, "currentStepIds", "currentStepId"),
                    wireIds(payload, "activeRunIds", "activeRunId"),
                    Option(s("progressJson")).filter(_.nonEmpty),
                    Option(s("escalateKind")).filter(_.nonEmpty))
                  // The goal outcome is projected only by streams that emit goal notices, and only
                  // once the phase is "finished".
                  if (emitGoalNotice && phase == "finished") {
                    writer.clearEventSeq(seq)
                    // Only status "passed" counts as success. Every other status closes the open
                    // steps as failed.
                    val stepOk = status == "passed"
                    // Close every child run still open for this goal.
                    childRuns.toList.foreach { case (openId, child) =>
                      if (child.ownerGoal.contains(goalId)) {
                        childRuns.remove(openId)
                        writer.agentCallFinished(child.agentId, stepOk,
                          elapsedMs = Some(System.currentTimeMillis() - child.startedAt),
                          toolCalls = Some(child.toolCalls),
                          runId = Some(openId),
                          detail = Some("goal finished"),
                          resultSummary = child.finalText.flatMap(summaryLine(_)),
                          goalId = child.goalId,
                          stepId = child.stepId)
                        if (child.goalId.isDefined) emitGoalStepConclusion(writer, openId, child, stepOk)
                      }
                    }
                    // The notice turn id is built from the goal id, e.g. goal "g1" gives
                    // "goal-g1-notice". A missing summary renders as an empty final answer.
                    val noticeTurn = s"goal-$goalId-notice"
                    val summary = resultSummary.map(_.trim).filter(_.nonEmpty).getOrElse("")
                    writer.withTurnId(noticeTurn)
                    writer.turnStarted(noticeTurn, Some(noticeTurn), "", Some("goal_outcome"),
                      goalId = Some(goalId), goalStatus = Some(status))
                    writer.finalAnswer(summary)
                    writer.turnFinished(stepOk)
                    writer.clearTurnId(noticeTurn)
                  }
                }

              case "SubagentStarted" =>
                writer.subagentStarted(s("runId"), s("childSessionId"), s("mode"), s("label"))

              case "SubagentUpdated" =>
                writer.subagentUpdated(s("childSessionId"), s("activity"), payload.get[String]("preview").toOption)

              case "SubagentFinished" =>
                writer.subagentFinished(s("childSessionId"), s("status"),
                  payload.get[String]("summary").toOption.filter(_.nonEmpty))

              case "RunCreated" =>
                val agentId = s("agentId")
                val parentRunId = Some(s("parentRunId")).filter(_.nonEmpty)
                val wireGoal = Some(s("goalId")).filter(_.nonEmpty)
                val wireStep = Some(s("stepId")).filter(_.nonEmpty)
                // A chat stream (targetRunId set) treats every RunCreated as a candidate child.
                // Goal and subagent streams need a parent run, goal or step id on the wire.
                val isTrackedChild = targetRunId.isDefined || parentRunId.isDefined || wireGoal.isDefined || wireStep.isDefined
                // The target run's own RunCreated is never tracked as a child, and neither is a
                // frame without an agentId.
                if (agentId.nonEmpty && !targetRunId.contains(rid) && isTrackedChild) {
                  // The depth is the parent's depth plus one, else 1. A child of a tracked depth-1
                  // run gets 2, and an unknown parent gives 1.
                  val depth = parentRunId.flatMap(key => childRuns.get(key)).map(_.depth + 1).getOrElse(1)
                  // With no goalId on the wire, the owner goal is inherited from a tracked parent.
                  val ownerGoal = wireGoal.orElse(parentRunId.flatMap(key => childRuns.get(key)).flatMap(_.ownerGoal))
                  val name = displayName(agentId)
                  val seeded = childRuns.get(rid)
                  childRuns(rid) = ChildRun(
                    agentId = agentId,
                    startedAt = seeded.map(_.startedAt).getOrElse(System.currentTimeMillis()),
                    toolCalls = seeded.map(_.toolCalls).getOrElse(0),
                    depth = depth,
                    goalId = wireGoal,
                    stepId = wireStep,
                    ownerGoal = ownerGoal,
                    name = name)
                  // A non-projecting stream holds back start cards of goal-owned children. A
                  // projecting stream skips the start card of a pre-seeded run, which already
                  // counts as started.
                  val chatHolds = !projectGoalOwned && ownerGoal.isDefined
                  val alreadySeeded = projectGoalOwned && seeded.isDefined
                  if (!chatHolds && !alreadySeeded)
                    writer.agentCallStarted(agentId, None, depth, name, Some(rid), parentRunId, wireGoal, wireStep)
                  else writer.seqSkip()
                } else writer.seqSkip()

              case "RunCompleted" =>
                // A tracked child is closed first. Only then is the row checked against the target
                // run, and anything else is skipped.
                if (!finishChild(true)) {
                  if (targetRunId.contains(rid)) {
                    writer.runDone(rid, true)
                    result = Some(true)
                  } else writer.seqSkip()
                }

              case "RunFailed" =>
                if (!finishChild(false, Some(s("error")).filter(_.nonEmpty))) {
                  if (targetRunId.contains(rid)) {
                    // The fault is passed on only when present and not JSON null.
                    writer.runFailed(rid, s("error"), payload.get[Json]("fault").toOption.filterNot(_.isNull))
                    result = Some(false)
                  } else writer.seqSkip()
                }

              case "RunCancelled" =>
                // A child's card gets "cancelled: <reason>", e.g. "cancelled: user", or just
                // "cancelled". The target run gets the raw reason, and a blank one is recorded as
                // None.
                val reason = Some(s("reason")).filter(_.nonEmpty).fold("cancelled")(r => s"cancelled: $r")
                if (!finishChild(false, Some(reason))) {
                  if (targetRunId.contains(rid)) {
                    writer.runCancelled(rid, s("reason"))
                    runCancelled = true
                    runCancelledReason = Some(s("reason")).filter(_.nonEmpty)
                    result = Some(false)
                  } else writer.seqSkip()
                }

              case "RunExhausted" =>
                // A blank reason defaults to "exhausted", both for a child card and for the target
                // run.
                val reason = Some(s("reason")).filter(_.nonEmpty).getOrElse("exhausted")
                if (!finishChild(false, Some(reason))) {
                  if (targetRunId.contains(rid)) {
                    writer.runExhausted(rid, reason)
                    result = Some(false)
                  } else writer.seqSkip()
                }

              case "TurnStarted" =>
                if (skipGoalOwned) writer.seqSkip()
                else writer.turnStarted(rid, Option(s("clientMessageId")).filter(_.nonEmpty), "")

              case "RunStateChanged" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  val tokens = payload.get[Long]("tokensUsed").toOption
                  val turn = payload.get[Int]("turn").toOption
                  (tokens, turn) match {
                    case (Some(n), Some(t)) => writer.turnUsage(t, n)
                    case _                  => writer.seqSkip()
                  }
                }

              case "ReasoningDelta" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  val text = s("text")
                  val unitId = Some(s("unitId")).filter(_.nonEmpty)
                  // The step trace ignores empty text, but the writer still gets every delta.
                  onReasoning(text)
                  writer.reasoningDelta(text, unitId)
                }

              case "AssistantDelta" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  val text = s("text")
                  val unitId = Some(s("unitId")).filter(_.nonEmpty)
                  // Only non-empty deltas reach the whole-run text and the step trace.
                  if (text.nonEmpty) {
                    assistantAcc.append(text)
                    onAssistant(text)
                  }
                  writer.assistantDelta(text, unitId)
                }

              case "AssistantMessage" =>
                // A tracked child's AssistantMessage is not rendered. A blank top-level message is
                // skipped too.
                if (childRuns.contains(rid)) writer.seqSkip()
                else {
                  val content = s("content")
                  if (content.trim.nonEmpty) writer.finalAnswer(content)
                  else writer.seqSkip()
                }

              case "FinalAnswer" =>
                // A child's answer is kept for its card; only a top-level answer is rendered.
                childRuns.updateWith(rid)(_.map(_.copy(finalText = Some(s("text"))))) match {
                  case Some(_) => writer.seqSkip()
                  case None =>
                    finalText = Some(s("text"))
                    writer.finalAnswer(s("text"))
                }

              case "CheckpointEvent" =>
                if (skipGoalOwned) writer.seqSkip()
                else writer.checkpoint(s("unitId"), s("content"), payload.get[Long]("usage").toOption)

              case "TaskUpdated" =>
                // Rows missing a taskId, kind or status are dropped without a seqSkip. So are
                // goal-owned rows.
                if (!skipGoalOwned) {
                  val taskId = s("taskId")
                  val kind = s("kind")
                  val status = s("status")
                  if (taskId.nonEmpty && kind.nonEmpty && status.nonEmpty)
                    writer.taskUpdated(taskId, kind, status, s("title"), Option(s("detail")).filter(_.nonEmpty))
                }

              case "ToolStarted" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  val id = s("toolCallId")
                  // Args that do not decode as a string-to-string map become empty.
                  val argsMap = payload.get[Map[String, String]]("args").toOption.getOrElse(Map.empty)
                  val display = s("name") match {
                    // A call_agent tool is labelled with its target, e.g. args name "coder" gives
                    // "agent: coder". With no name it stays "call_agent".
                    case "call_agent" => argsMap.get("name").filter(_.nonEmpty).fold("call_agent")(n => s"agent: $n")
                    case other        => other
                  }
                  toolNames(id) = display
                  if (id.nonEmpty) {
                    // Only calls with a non-empty id are tracked for the result and the step
                    // trace, and they start as "running".
                    streamedTools(id) = AccStreamTool(id, display, argsMap, new StringBuilder, "running")
                    onToolStarted(id)
                  }
                  emitWithAgent(writer.toolStartedWithId(id, display, argsMap))
                }

              case "ToolOutputDelta" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  val id = s("toolCallId")
                  // Output is buffered only for tracked calls. The label falls back to the
                  // payload's name when the start was not seen.
                  streamedTools.get(id).foreach(_.output.append(s("text")))
                  emitWithAgent(writer.toolOutputWithId(id, toolNames.getOrElse(id, s("name")), "stdout", s("text")))
                }

              case "ToolFinished" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  val id = s("toolCallId")
                  // The child's tool count grows only when this row's run is a tracked child.
                  childRuns.updateWith(rid)(_.map(c => c.copy(toolCalls = c.toolCalls + 1)))
                  // Only the exact status "success" counts as ok. Every other value marks the tool
                  // failed.
                  val ok = s("status") == "success"
                  streamedTools.get(id).foreach(_.status = if (ok) "success" else "failed")
                  val output = s("output")
                  val fields = mutable.Map("status" -> s("status"), "output" -> output)
                  // A shell tool's JSON output also updates its background process card.
                  io.circe.parser.parse(output).toOption.foreach { j =>
                    val c = j.hcursor
                    c.get[String]("procId").toOption.filter(_.nonEmpty).foreach(v => fields("procId") = v)
                    // The shell's own status goes under "shellStatus" because "status" already
                    // holds the tool status. exitCode is stored as "exit".
                    c.get[String]("status").toOption.filter(_.nonEmpty).foreach(v => fields("shellStatus") = v)
                    c.get[String]("reason").toOption.filter(_.nonEmpty).foreach(v => fields("reason") = v)
                    c.get[String]("outFile").toOption.filter(_.nonEmpty).foreach(v => fields("outFile") = v)
                    c.get[Int]("exitCode").toOption.foreach(code => fields("exit") = code.toString)
                    val procId = fields.getOrElse("procId", "")
                    val shellSt = fields.get("shellStatus")
                    // A process card is updated only for a procId in state running, exited or
                    // killed. The command comes from the call's start args.
                    if (procId.nonEmpty && shellSt.exists(st => st == "running" || st == "exited" || st == "killed")) {
                      val cmd = streamedTools.get(id).flatMap(_.args.get("command")).getOrElse("")
                      writer.procUpdated(procId, shellSt.get, Some(rid), Some(cmd).filter(_.nonEmpty),
                        fields.get("outFile"), fields.get("reason"))
                    }
                  }
                  emitWithAgent(writer.toolFinishedWithId(id, toolNames.getOrElse(id, ""), ok, fields.toMap))
                }

              case "ApprovalRequested" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  // Opening a request suspends the accumulator's idle and max-stream limits until
                  // a matching resolve or expiry row.
                  userWait = Some(true)
                  writer.approvalRequested(rid, rid, s("approvalId"), s("tool"), s("description"), s("risk"),
                    s("context"), s("note"))
                }

              case "ApprovalResolved" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  userWait = Some(false)
                  writer.approvalResolved(rid, rid, s("approvalId"),
                    payload.get[Boolean]("approved").toOption.getOrElse(false))
                }

              case "ApprovalExpired" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  userWait = Some(false)
                  writer.approvalExpired(rid, rid, s("approvalId"), s("reason"))
                }

              case "QuestionRequested" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  userWait = Some(true)
                  writer.questionRequested(rid, rid, s("questionId"), userQuestionInput(payload))
                }

              case "QuestionResolved" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  userWait = Some(false)
                  val selected = Option(s("selectedOptionId")).filter(_.nonEmpty)
                  val custom = Option(s("customText")).filter(_.nonEmpty)
                  // Without an explicit flag, an answer with neither a selected option nor custom
                  // text counts as cancelled.
                  val cancelled = payload.get[Boolean]("cancelled").toOption.getOrElse(selected.isEmpty && custom.isEmpty)
                  writer.questionAnswered(rid, rid, s("questionId"),
                    AgentEvents.AskUserQuestionOutput(selected, custom, cancelled))
                }

              case "QuestionBatchRequested" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  userWait = Some(true)
                  writer.questionBatchRequested(rid, rid, s("rpcId"),
                    payload.downField("questions").focus.getOrElse(Json.arr()))
                }

              case "QuestionBatchResolved" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  userWait = Some(false)
                  writer.questionBatchResolved(rid, rid, s("rpcId"), s("outcome"))
                }

              case "LlmNetworkWait" =>
                if (skipGoalOwned) writer.seqSkip()
                else writer.llmNetworkWait(rid, s("phase"),
                  payload.get[Int]("attempt").toOption,
                  payload.get[Int]("maxAttempts").toOption,
                  Some(s("reason")).filter(_.nonEmpty),
                  payload.get[Long]("elapsedMs").toOption,
                  payload.get[Boolean]("discard").toOption)

              case "BackgroundTaskOutputDelta" =>
                // Output without a procId or text is dropped without a seqSkip.
                if (!skipGoalOwned) {
                  val procId = s("procId")
                  val text = s("text")
                  if (procId.nonEmpty && text.nonEmpty)
                    writer.backgroundTaskOutput(procId, text, Option(rid).filter(_.nonEmpty),
                      Option(s("outFile")).filter(_.nonEmpty))
                }

              case "BackgroundTaskCompleted" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  val procId = s("procId")
                  val exit = payload.get[Int]("exitCode").toOption
                  val shouldWake = payload.get[Boolean]("shouldWake").toOption
                  writer.backgroundTaskCompleted(procId,
                    Option(rid).filter(_.nonEmpty),
                    exit,
                    Option(s("outputPreview")).filter(_.nonEmpty),
                    Option(s("outFile")).filter(_.nonEmpty),
                    Option(s("command")).filter(_.nonEmpty),
                    Option(s("reason")).filter(_.nonEmpty),
                    shouldWake)
                  // A reason without an exit code gives "killed", and so does "user_stopped" by
                  // the last branch. Any exit code gives "exited". For example: reason "timeout"
                  // with no exit is killed, exit 0 is exited.
                  val st =
                    if (Option(s("reason")).exists(_.nonEmpty) && !Option(s("reason")).contains("user_stopped") && exit.isEmpty) "killed"
                    else if (exit.isDefined) "exited"
                    else "killed"
                  if (procId.nonEmpty)
                    writer.procUpdated(procId, st, Some(rid),
                      Option(s("command")).filter(_.nonEmpty),
                      Option(s("outFile")).filter(_.nonEmpty),
                      Option(s("reason")).filter(_.nonEmpty))
                  // A wake notice is written only when shouldWake is explicitly true and a procId
                  // is present.
                  if (shouldWake.contains(true) && procId.nonEmpty)
                    writer.willWake(procId,
                      Option(s("command")).filter(_.nonEmpty),
                      Option(s("reason")).filter(_.nonEmpty),
                      true)
                }

              case "BackgroundWakeSuppressed" =>
                if (skipGoalOwned) writer.seqSkip()
                else writer.backgroundWakeSuppressed(s("procId"), s("reason"))

              case "ProcUpdated" =>
                if (!skipGoalOwned) {
                  val procId = s("procId")
                  val status = s("status")
                  if (procId.nonEmpty && status.nonEmpty)
                    writer.procUpdated(procId, status,
                      Option(rid).filter(_.nonEmpty),
                      Option(s("command")).filter(_.nonEmpty),
                      Option(s("outFile")).filter(_.nonEmpty),
                      Option(s("reason")).filter(_.nonEmpty))
                }

              case "PlanBuildSubmitted" =>
                if (skipGoalOwned) writer.seqSkip()
                else {
                  val messageId = s("messageId")
                  val planId = s("planId")
                  // Both messageId and planId are needed, and the runId is passed only when
                  // non-empty.
                  if (messageId.nonEmpty && planId.nonEmpty)
                    writer.planBuildSubmitted(messageId, planId, s("content"), s("name"),
                      Option(s("runId")).filter(_.nonEmpty))
                  else writer.seqSkip()
                }

              case "MessagePatched" =>
                // Unlike most cases, this does not check skipGoalOwned. A non-empty planId is
                // enough to render it.
                val planId = s("planId")
                if (planId.nonEmpty)
                  writer.messagePatched(planId, s("action"), s("payloadJson"), s("name"), s("overview"))
                else writer.seqSkip()

              case "FollowUpChanged" =>
                // paused defaults to false. An empty itemsJson is skipped even when a notice is
                // present.
                val paused = payload.get[Boolean]("paused").toOption.getOrElse(false)
                val itemsJson = s("itemsJson")
                val notice = payload.get[String]("notice").toOption.filter(_.nonEmpty)
                if (itemsJson.nonEmpty) writer.followUpChanged(paused, itemsJson, notice)
                else writer.seqSkip()

              case "dsh_tool_card" =>
                // The args default to an empty object, and a blank result becomes None.
                writer.dshToolCard(s("sessionId"), s("runId"), s("callId"), s("name"), s("title"),
                  payload.downField("args").focus.getOrElse(Json.obj()),
                  payload.get[String]("result").toOption.filter(_.nonEmpty))

              case "dsh_goal_changed" =>
                writer.dshGoalChanged(s("sessionId"), s("operation"), s("phase"), s("title"), s("text"))

              case "error" =>
                val msg = s("message")
                // A blank error message is skipped rather than rendered.
                if (msg.nonEmpty) writer.error(msg)
                else writer.seqSkip()

              case _ =>
                writer.seqSkip()
            }
          }
        }
      } finally {
        // The turn stamp and seq stamp are cleared even if parsing or a writer call throws, so
        // neither leaks into the next row.
        if (stampedTurn.nonEmpty) writer.clearTurnId(stampedTurn)
        writer.clearEventSeq(seq)
      }
      (finalText, result, userWait, runCancelled, runCancelledReason)
    }
  }

}
