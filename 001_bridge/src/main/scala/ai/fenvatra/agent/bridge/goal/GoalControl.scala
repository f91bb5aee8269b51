package ai.fenvatra.agent.bridge.goal

import ai.fenvatra.agent.bridge.{BegunTurn, JsonEvents, OpenGoalStepCall, SessionEventStream, SessionTurn}
import ai.fenvatra.agent.channel.{AgentAttachProtocol, ClientCommand}
import ai.fenvatra.agent.goal.{GoalStatus, WorkflowSnapshot}
import ai.fenvatra.agent.loop.{GoalMembers, GoalNotify, Loop}
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{GoalItem, MetaEntity, MetaShard}
import ai.fenvatra.agent.shard.session.{FollowUpLanded, FollowUpSurface, SessionEntity, SessionShard}
import ai.fenvatra.agent.workload.{ControlAck, SteerAck, WorkId, WorkloadHub, Workloads}
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Scheduler}
import org.apache.pekko.util.Timeout
import org.slf4j.Logger

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * The pause-drain "attach" decision: should we send a control.attach for
 * targetId now? Yes iff targetId is non-empty AND targetId is neither the
 * session's own id nor the run already seen.
 */
def pauseDrainNeedsAttach(
  seenRunId: Option[String],
  targetId: String,
  sessionId: String
): Boolean =
  // With seenRunId None, contains is false, so any other non-empty target attaches.
  targetId.nonEmpty &&
    targetId != sessionId &&
    !seenRunId.contains(targetId)

/** Goal command handlers. */
final class GoalControl(
  system: ActorSystem[?],
  writer: JsonEvents,
  channel: ai.fenvatra.agent.channel.AgentChannel,
  bridgeCommands: ExecutionContext,
  log: Logger,
  turnFor: String => SessionTurn,
  stream: () => SessionEventStream,
  currentMaxSeq: String => Future[Long],
)(using dispatchers: ai.fenvatra.agent.dispatch.RuntimeDispatchers):
  // ── Goal operations: ListGoals / ConfirmGoal ──────────────────────
  val pendingFollowUpAttach = scala.collection.concurrent.TrieMap[String, Vector[ai.fenvatra.agent.shard.session.FollowUpLanded]]()
  val followUpDrainSeen = scala.collection.concurrent.TrieMap[String, String]()
  val goalWatches = ConcurrentHashMap.newKeySet[String]()

  private def tables = RuntimeDb.tables(system, dispatchers)

  def listGoalsCmd(projectId: Option[String], status: Option[String],
                   tenantId: Option[String], appId: Option[String]): Future[Unit] =
    import MetaEntity.Cmd
    given org.apache.pekko.util.Timeout = org.apache.pekko.util.Timeout(15.seconds)
    given ExecutionContext = bridgeCommands
    // An empty tenant or app id falls back to the default, the same as a missing one.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid)
      .ask[Either[String, Vector[GoalItem]]](r => Cmd.ListGoals(projectId, status, r))
      .map {
        case Left(err) =>
          writer.commandResult(
            "ListGoals",
            err,
            "error",
            projectId = projectId
          )
        case Right(rows) =>
          val arr = Json.fromValues(rows.map(goalJson(_)))
          writer.commandResult(
            "ListGoals",
            s"${rows.size} goals",
            "accepted",
            projectId = projectId,
            goals = Some(arr)
          )
      }
      .recover { case ex =>
        writer.commandResult(
          "ListGoals",
          ex.getMessage,
          "error",
          projectId = projectId
        )
      }

  /**
   * None fields become JSON null. membersJson is emitted as a string, not parsed.
   */
  def goalJson(g: GoalItem, membersJson: Option[String] = None): Json =
    Json.obj(
      "id" -> g.id.asJson,
      "status" -> g.status.asJson,
      "name" -> g.name.asJson,
      "statement" -> g.statement.asJson,
      "acceptance" -> g.acceptance.asJson,
      "originSessionId" -> g.originSessionId.asJson,
      "controlSessionId" -> g.controlSessionId.asJson,
      "teamId" -> g.teamId.asJson,
      "projectId" -> g.projectId.asJson,
      "currentStepIds" -> g.currentStepIds.asJson,
      "activeRunIds" -> g.activeRunIds.asJson,
      "confirmedAt" -> g.confirmedAt.asJson,
      "resultSummary" -> g.resultSummary.asJson,
      "escalateActions" -> g.escalateActions.asJson,
      "workflowJson" -> g.workflowSnapshot.asJson,
      "budgetJson" -> g.budgetJson.asJson,
      "progressJson" -> g.progressJson.asJson,
      "loopAgentId" -> g.loopAgentId.asJson,
      "membersJson" -> membersJson.asJson,
      "createdAt" -> g.createdAt.asJson,
    )

  /** Slash `/ConfirmGoal [goal_id]` — when id omitted, confirm the awaiting_confirm Goal on this session. */
  def handleConfirmGoalSlash(args: String, sessionId: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Only the first whitespace-separated token is used as the id, and the rest is ignored. Blank
    // args split to a single empty token, which the filter turns into None.
    val explicit = args.trim.split("\\s+").headOption.map(_.trim).filter(_.nonEmpty)
    explicit match
      case Some(id) =>
        confirmGoalCmd(id, None, None, Option(sessionId).filter(_.nonEmpty))
      case None =>
        resolveAwaitingGoalId(sessionId).flatMap {
          case Some(gid) =>
            confirmGoalCmd(gid, None, None, Option(sessionId).filter(_.nonEmpty))
          case None =>
            val msg =
              if sessionId.nonEmpty then
                "no awaiting_confirm Goal on this session — /goal plan must succeed via the goal tool (look for id + status=awaiting_confirm). Narrated \"Goal已创建\" without a tool result is not enough. Or pass an id: /ConfirmGoal <goal_id>"
              else "usage: /ConfirmGoal <goal_id>"
            writer.commandResult(
              "ConfirmGoal",
              msg,
              "error",
              sessionId = Option(sessionId).filter(_.nonEmpty)
            )
            // The error has already been written, so the command completes normally.
            Future.unit
        }
  def confirmGoalCmd(
    goalId: String,
    tenantId: Option[String],
    appId: Option[String],
    sessionId: Option[String] = None,
    patchJson: Option[String] = None,
  ): Future[Unit] =
    import MetaEntity.Cmd
    given org.apache.pekko.util.Timeout = org.apache.pekko.util.Timeout(30.seconds)
    given ExecutionContext = bridgeCommands
    given ActorSystem[?] = system
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)

    def result(
      message: String,
      status: String,
      goal: Option[Json] = None,
      originSession: Option[String] = None,
    ): Unit =
      // Session to report to, in order: the caller's session, then the origin session, then the
      // originSessionId inside the goal JSON. Empty strings count as absent at each step.
      val sid = sessionId
        .filter(_.nonEmpty)
        .orElse(originSession.filter(_.nonEmpty))
        .orElse(goal.flatMap(_.hcursor.get[String]("originSessionId").toOption).filter(_.nonEmpty))
      writer.commandResult("ConfirmGoal", message, status, sessionId = sid, goal = goal)

    MetaShard.ref(system, tid, aid)
      .ask[Either[String, GoalItem]](r => Cmd.ConfirmGoal(goalId, r, patchJson))
      .flatMap {
        case Left(err) =>
          result(err, "error")
          Future.unit
        case Right(g) =>
          val origin = Option(g.originSessionId).filter(_.nonEmpty)
          val sid = origin.getOrElse("")
          // Snapshot the session's max seq before startGoal; the watch starts from it.
          val fromSeqF: Future[Long] =
            if sid.nonEmpty then currentMaxSeq(sid)
            else Future.successful(0L)
          fromSeqF.flatMap { fromSeq =>
            ai.fenvatra.agent.loop.LoopHub.startGoalAsk(goalId).flatMap { started =>
              // Status is read again after the start so the reply shows the post-start state
              // rather than the goal returned by the confirm.
              MetaShard.ref(system, tid, aid)
                .ask[Either[String, GoalItem]](r => Cmd.GoalStatus(goalId, r))
                .map {
                  case Right(after) if started.ok =>
                    result(
                      s"confirmed+started ${after.id}",
                      "accepted",
                      Some(goalJson(after)),
                      origin.orElse(Option(after.originSessionId).filter(_.nonEmpty))
                    )
                    // A watch is only opened when the goal has an origin session; otherwise
                    // nothing follows progress.
                    if sid.nonEmpty then watchGoal(goalId, sid, Some(fromSeq))
                  // The confirm has already succeeded here. Only the start failed, so the reply is
                  // an error but still carries the goal.
                  case Right(after) =>
                    System.err.println(s"[ConfirmGoal] startGoal failed: ${started.detail}")
                    result(
                      s"confirmed ${g.id} but startGoal failed: ${started.detail}",
                      "error",
                      Some(goalJson(after)),
                      origin.orElse(Option(after.originSessionId).filter(_.nonEmpty))
                    )
                  case Left(err) =>
                    result(err, "error", originSession = origin)
                }
            }
          }
      }
      .recover { case ex =>
        result(ex.getMessage, "error")
      }

  /** Applies a goal patch through the meta shard, reports the command result and
    * projects `goal.updated` to live subscribers. */
  def patchGoalCmd(goalId: String, patchJson: String, tenantId: Option[String],
      appId: Option[String]): Future[Unit] =
    given Timeout = Timeout(15.seconds)
    given Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    // A missing or empty tenant or app id falls back to the defaults.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid)
      .ask[Either[String, GoalItem]](rt => MetaEntity.Cmd.PatchGoal(goalId, patchJson, rt))
      .flatMap {
        case Left(err) =>
          writer.commandResult("PatchGoal", err, "error", stampSession = false); Future.unit
        case Right(g) =>
          GoalMembers.json(RuntimeDb.tables(system), g.teamId).flatMap { members =>
            writer.commandResult("PatchGoal", s"patched ${g.id}", "accepted",
              sessionId = Option(g.originSessionId).filter(_.nonEmpty), goal = Some(goalJson(g, members)),
              stampSession = false)
            GoalNotify.live(system, AgentAttachProtocol.Event.GoalUpdated(
              g.originSessionId, g.id, "awaiting_confirm", g.status, g.name, g.statement, g.acceptance,
              g.workflowSnapshot, members, g.budgetJson, g.loopAgentId,
              currentStepIds = g.currentStepIds, activeRunIds = g.activeRunIds,
              progressJson = g.progressJson.filter(_.nonEmpty)))
          }
      }
      .recover { case e =>
        // Catches the 15-second ask timeout and failures from the members lookup or notify, and
        // reports each as an error result.
        writer.commandResult("PatchGoal", e.getMessage, "error", stampSession = false); ()
      }

  /** Routes a follow-up command for a session through the channel and reports
   *  the routing result as a `command.result`. */
  def routeSessionFollowUp(sessionId: String, name: String, cmd: ClientCommand): Unit =
    given ExecutionContext = bridgeCommands
    // Captured before routing so the check after the result can tell whether the run that was live
    // then is still the session's current run.
    val preRouteRunId = turnFor(sessionId).runId
    channel.route(sessionId, cmd).onComplete {
      case Success(result) =>
        writer.withSessionId(sessionId) {
          writer.commandResult(name, result.detail, result.status)
        }
        // The follow-up projection is refreshed after every routing reply, accepted or not.
        emitLatestFollowUpProjection(sessionId)
        // An accepted pause may still need the drained run attached.
        if result.status == "accepted" && name == "FollowUpPause" &&
            pauseDrainNeedsAttach(
              followUpDrainSeen.get(sessionId),
              result.targetId,
              sessionId
            )
        then attachEngineRun(sessionId, result.targetId)
        // Request cancel settlement only while the run that was live before
        // routing is still the session's current run.
        if result.status == "accepted" && name == "InterruptWithMessage" then
          val t = turnFor(sessionId)
          if t.runId == preRouteRunId then t.requestCancelSettlement()
      case Failure(error) =>
        writer.withSessionId(sessionId) {
          writer.commandResult(name, error.getMessage, "error")
        }
    }

  def emitLatestFollowUpProjection(sessionId: String): Unit =
    given Timeout = Timeout(15.seconds)
    given Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    SessionShard.ref(system, sessionId).ask[SessionEntity.State](rt => SessionEntity.Cmd.Snapshot(rt)).onComplete {
      case Success(st) =>
        val surface = FollowUpSurface.from(st)
        writer.withSessionId(sessionId) {
          writer.followUpChanged(surface.paused, surface.itemsJson, surface.notice)
        }
      case Failure(e) =>
        // A failed snapshot is only logged, and no follow-up change is sent.
        System.err.println(s"[FollowUp] snapshot $sessionId failed: ${e.getMessage}")
    }

  /** A backend drained a follow-up turn. Incomplete or already seen drains are
    * ignored; while the session is routing the attach is deferred, otherwise the
    * drained run is attached right away. */
  def noteFollowUpDrained(landed: FollowUpLanded): Unit =
    if landed.sessionId.isEmpty then log.warn("FollowUpDrained ignored: empty sessionId")
    else if landed.runId.isEmpty then
      log.warn("session {}: FollowUpDrained missing runId — cannot attach stream", landed.sessionId)
    else if followUpDrainSeen.get(landed.sessionId).contains(landed.runId) then ()
    else
      // Only the latest run id per session is kept, so an older run arriving after a newer one is
      // not treated as seen.
      followUpDrainSeen.update(landed.sessionId, landed.runId)
      if turnFor(landed.sessionId).isRouting then
        // The routing turn holds the slot; attach once it has settled.
        rememberPending(landed)
      else attachEngineRun(landed.sessionId, landed.runId, landed.clientMessageId, landed.text)

  /** Attaches the first follow-up that was deferred for the session, if any. */
  def flushPendingFollowUpAttach(sessionId: String): Unit =
    // The entry is removed before attaching; if the attach defers again, rememberPending stores a
    // fresh entry.
    pendingFollowUpAttach.get(sessionId).flatMap(_.headOption).foreach { landed =>
      pendingFollowUpAttach.updateWith(sessionId)(_.map(_.filterNot(_.runId == landed.runId)).filter(_.nonEmpty))
      attachEngineRun(landed.sessionId, landed.runId, landed.clientMessageId, landed.text)
    }

  /** The seq after which run `runId` appends its events, as its session remembers it; else the
    * session's current max seq. */
  private def runFromSeq(sessionId: String, runId: String): Future[Long] =
    given Timeout = Timeout(15.seconds)
    given Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    SessionShard.ref(system, sessionId).ask[Option[Long]](SessionEntity.Cmd.RunFrom(runId, _))
      .flatMap(_.fold(currentMaxSeq(sessionId))(Future.successful))

  /** Stores the deferred follow-up for its session, behind those deferred before. A repeat of the
    * same run keeps the latest non-empty text and client message id. */
  private def rememberPending(landed: FollowUpLanded): Unit =
    pendingFollowUpAttach.updateWith(landed.sessionId) { queue =>
      val pending = queue.getOrElse(Vector.empty)
      pending.indexWhere(_.runId == landed.runId) match
        case -1 => Some(pending :+ landed)
        case at =>
          val prev = pending(at)
          Some(pending.updated(at, prev.copy(
            text = if landed.text.nonEmpty then landed.text else prev.text,
            clientMessageId = landed.clientMessageId.orElse(prev.clientMessageId)
          )))
    }

  /** Streams an already-created engine run into the session's turn, or defers it
    * when the turn slot is taken. */
  def attachEngineRun(sessionId: String, runId: String, clientMessageId: Option[String] = None, text: String = ""): Unit =
    given ExecutionContext = bridgeCommands
    val turn = turnFor(sessionId)
    if turn.isRouting then
      // A run the routing turn already holds is neither deferred nor attached a second time.
      if !turn.runId.contains(runId) then
        // Another route still holds the turn; defer this run.
        rememberPending(FollowUpLanded(sessionId, runId, text, clientMessageId))
        ()
    else
      turn.tryBegin() match
        case Some(BegunTurn(abort, generation)) =>
          turn.setTurnRunId(Some(runId))
          writer.withSessionId(sessionId) {
            // Without a client message id, the run id stands in as the turn's message id.
            writer.turnStarted(runId, clientMessageId.orElse(Some(runId)), text)
            writer.withTurnId(runId)
          }
          // Streaming starts where the run began, so a run that is already under way or over is
          // shown whole, and the events before it are not replayed.
          runFromSeq(sessionId, runId).foreach { fromSeq =>
            stream().streamRun(sessionId, runId, fromSeq, abort.future).onComplete { r =>
              // Settle only if the current turn is still this stream's generation;
              // a newer turn may have started in the meantime.
              r match
                // A completed abort counts as cancelled even when the stream outcome itself does
                // not report a cancel.
                case Success(outcome) if turn.generationMatches(generation) =>
                  turn.settle(
                    outcome.cancelled || abort.isCompleted,
                    outcome.success,
                    outcome.runCancelledReason
                  )
                  flushPendingFollowUpAttach(sessionId)
                case Failure(e) if turn.generationMatches(generation) =>
                  writer.withSessionId(sessionId) { writer.error(e.getMessage) }
                  // A failed stream settles as neither cancelled nor successful.
                  turn.settle(false, false)
                  flushPendingFollowUpAttach(sessionId)
                // A result from an older generation changes nothing and does not flush, because a
                // newer turn owns the slot.
                case _ => ()
            }
          }
        // The slot was taken between the routing check and tryBegin, so the run is kept for the
        // next flush.
        case None =>
          log.warn("session {}: attachEngineRun tryBegin lost race; deferring runId={}", sessionId, runId)
          rememberPending(FollowUpLanded(sessionId, runId, text, clientMessageId))

  /** Sends a free-form steering note to a running goal's workload and reports the outcome
    * as a command result.
    */
  def steerGoalCmd(goalId: String, note: String, tenantId: Option[String], appId: Option[String]): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Empty tenant or app ids are treated as absent and replaced by the defaults.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    // If the ask takes longer than this, it fails and `recover` reports it as an error.
    given Timeout = Timeout(15.seconds)
    MetaShard.ref(using system)(tid, aid).ask[Either[String, GoalItem]](
      MetaEntity.Cmd.GoalStatus(goalId, _)
    ).flatMap {
      case Left(err) =>
        writer.commandResult("SteerGoal", err, "error", stampSession = false); Future.unit
      case Right(g) =>
        Workloads.resolve(WorkId.goal(goalId), g.originSessionId)(using WorkloadHub.wiring).flatMap {
          case Left(fail) =>
            writer.commandResult("SteerGoal", fail.toString, "error", stampSession = false); Future.unit
          case Right(h) =>
            h.steer match
              case None =>
                writer.commandResult("SteerGoal", "steer unsupported", "error", stampSession = false); Future.unit
              case Some(port) =>
                port.steer(note).map {
                  case SteerAck.Accepted =>
                    // Accepted only means the note was queued; the workload reads it at its next
                    // step boundary.
                    writer.commandResult("SteerGoal", "steer noted (digested at next step boundary)", "accepted", stampSession = false)
                  case SteerAck.Rejected(why) =>
                    writer.commandResult("SteerGoal", why, "error", stampSession = false)
                }
        }
    }.recover { case e: Throwable => writer.commandResult("SteerGoal", e.getMessage, "error", stampSession = false); () }

  /** Streams a goal's events into `sessionId`, with at most one watch per goal. When the
    * stream ends, the goal is watched again after a backoff if it is still active.
    */
  def watchGoal(goalId: String, sessionId: String, fromSeqOpt: Option[Long] = None): Unit =
    given ExecutionContext = bridgeCommands
    // The set add returns false when a watch for this goal already exists, so a second call does
    // nothing; an empty session id never starts a watch.
    if sessionId.nonEmpty && goalWatches.add(goalId) then
      val done = AtomicBoolean(false)
      // Poll the goal's status every 3s and flip `done` once it is terminal or missing,
      // so the stream stops.
      def scheduleCheck(): Unit = system.scheduler.scheduleOnce(3.seconds, () => {
        if !done.get() then
          tables.read(_.goals.byId(goalId)).onComplete {
            case Success(row) =>
              val st = row.map(_.status).getOrElse("")
              // A missing row reads as an empty status and counts as terminal, so the poll stops
              // instead of running forever.
              if GoalWatch.isTerminal(st) || st.isEmpty then done.set(true)
              else scheduleCheck()
            // A failed read keeps polling rather than ending the stream.
            case Failure(_) => scheduleCheck()
          }
      })
      scheduleCheck()
      val fromSeqF = fromSeqOpt match
        case Some(s) => Future.successful(s)
        // Without a given sequence, the stream starts at the session's current maximum, so only
        // events from now on are sent.
        case None    => currentMaxSeq(sessionId)
      fromSeqF.flatMap { seq =>
        openActiveGoalStepCalls(goalId, sessionId).flatMap { calls =>
          stream().streamGoal(sessionId, seq,
            externalDone = () => done.get(),
            openCalls = calls
          )
        }
      }.recover { case _ =>
        // Free the watch guard when the stream fails.
        goalWatches.remove(goalId)
      }.onComplete { _ =>
        // Setting `done` also stops the status poll from rescheduling itself. The guard must be
        // freed before the re-watch below, or that `watchGoal` call would be skipped.
        done.set(true)
        goalWatches.remove(goalId)
        // Re-watch the goal after a backoff if it is still active when the stream ends.
        tables.read(_.goals.byId(goalId)).foreach {
          case Some(row) if GoalWatch.shouldWatch(row.status) =>
            system.scheduler.scheduleOnce(
              GoalWatch.RestartBackoff,
              () => watchGoal(goalId, sessionId)
            )
          case Some(row) if row.status == ai.fenvatra.agent.goal.GoalStatus.Passed.text =>
            // A passed goal gets its pending follow-up attached.
            flushPendingFollowUpAttach(sessionId)
          case Some(_) => ()
          case None =>
            log.warn("goal {}: watch ended but goal row missing", goalId)
        }
      }

  def openActiveGoalStepCalls(goalId: String, sessionId: String): Future[Seq[OpenGoalStepCall]] =
    tables.read { repos =>
      repos.goals.byId(goalId) match
        case None => Nil
        case Some(row) =>
          // An unparsable snapshot is logged and ignored; names then fall back to the step id.
          val snap = row.workflowSnapshot.flatMap(raw =>
            WorkflowSnapshot.parse(raw) match
              case Right(s)  => Some(s)
              case Left(err) =>
                log.warn("goal {} workflow_snapshot parse failed: {}", goalId, err)
                None
          )
          row.activeRunIds.map { runId =>
            val stepId = repos.runs.byId(runId).flatMap(_.stepId).map(_.trim).filter(_.nonEmpty)
            val name = stepId
              .flatMap(sid => snap.flatMap(_.nodes.find(_.id == sid)).map(_.use.trim).filter(_.nonEmpty))
              .orElse(stepId)
              .getOrElse(runId)
            val agentId = name
            writer.withSessionId(sessionId) {
              // One started event is written per active run on every call, including each
              // re-watch, so the stream can track calls already in flight.
              writer.agentCallStarted(agentId, None, 1, name, Some(runId), None, Some(goalId), stepId)
            }
            OpenGoalStepCall(runId, agentId, goalId, stepId)
          }
    }

  /** Starts a watch for `goalId` if the goal is still active; `watchGoal` no-ops when a
    * watch for it already exists.
    */
  def watchGoalIfActive(goalId: String): Unit =
    given ExecutionContext = bridgeCommands
    tables.read(_.goals.byId(goalId)).foreach {
      case Some(row) if GoalWatch.shouldWatch(row.status) =>
        // An empty origin session id makes `watchGoal` do nothing.
        watchGoal(goalId, row.originSessionId)
      case _ => ()
    }

  def goalStatusCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] =
    given ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    given Timeout = Timeout(15.seconds)
    MetaShard.ref(using system)(tid, aid).ask[Either[String, GoalItem]](
      MetaEntity.Cmd.GoalStatus(goalId, _)
    ).map {
      case Left(err) => writer.commandResult("GoalStatus", err, "error", stampSession = false)
      case Right(g) =>
        writer.commandResult("GoalStatus", g.status, "accepted", goal = Some(goalJson(g)), stampSession = false)
    }.recover { case e: Throwable => writer.commandResult("GoalStatus", e.getMessage, "error", stampSession = false); () }

/** Goal control for the bridge: escalation and pause/resume/cancel. */
  /**
  * Asks the goal's Meta entity to resume an escalated goal and reports the
  * result; on success the goal is watched again.
  */
  def escalateResumeCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] = {
    // An empty tenant or app id falls back to the default, the same as a missing one.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    implicit val timeout: Timeout = Timeout(30.seconds)
    implicit val ec: ExecutionContext = bridgeCommands
    MetaShard.ref(system, tid, aid)
      .ask[MetaEntity.StatusResult](ref => MetaEntity.Cmd.EscalateResume(goalId, ref))
      .map { r =>
        if (r.ok) {
          writer.commandResult("EscalateResume", r.detail, "accepted", stampSession = false)
          // The goal is watched again only when the Meta entity reports ok.
          watchGoalIfActive(goalId)
        } else {
          writer.commandResult("EscalateResume", r.detail, "error", stampSession = false)
        }
      }
      .recover {
        // Ask timeouts and other failures end here. The future completes normally, and the watch
        // is not re-armed.
        case e: Throwable =>
          System.err.println(s"[EscalateResume] failed: ${e.getMessage}")
          writer.commandResult("EscalateResume", e.getMessage, "error", stampSession = false)
      }
  }

  /**
  * Asks the goal's Meta entity to fail an escalated goal and reports the result.
  */
  def escalateFailCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] = {
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    implicit val timeout: Timeout = Timeout(30.seconds)
    implicit val ec: ExecutionContext = bridgeCommands
    // A goal whose loop runs is ended by its loop, which stores and pushes the goal's last update
    // together; without a loop the Meta entity ends it.
    ai.fenvatra.agent.loop.LoopHub.failEscalated(goalId).getOrElse(MetaShard.ref(system, tid, aid)
      .ask[MetaEntity.StatusResult](ref => MetaEntity.Cmd.EscalateFail(goalId, ref)))
      .map { r =>
        if (r.ok) writer.commandResult("EscalateFail", r.detail, "accepted", stampSession = false)
        else writer.commandResult("EscalateFail", r.detail, "error", stampSession = false)
      }
      .recover {
        case e: Throwable =>
          System.err.println(s"[EscalateFail] failed: ${e.getMessage}")
          writer.commandResult("EscalateFail", e.getMessage, "error", stampSession = false)
      }
  }

  /**
  * Shared plumbing for the three goal-control commands: fetch the goal (for its
  * origin session), resolve the live work handle, apply the action, report the
  * ack, and report resolve failures/exceptions the same way (`name` is used as
  * the command-result name).
  */
  def goalHandleControl(name: String, goalId: String, tenantId: Option[String], appId: Option[String])(
    act: ai.fenvatra.agent.workload.WorkHandle => Future[ControlAck]): Future[Unit] = {
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    implicit val timeout: Timeout = Timeout(30.seconds)
    implicit val ec: ExecutionContext = bridgeCommands
    MetaShard.ref(system, tid, aid).ask[Either[String, GoalItem]](ref => MetaEntity.Cmd.GoalStatus(goalId, ref))
      .flatMap {
        // If the goal status lookup fails, no work handle is resolved and no action runs.
        case Left(err) => writer.commandResult(name, err, "error", stampSession = false); Future.unit
        case Right(g) =>
          // The work handle is looked up by the goal's origin session, so the goal status must be
          // fetched first.
          Workloads.resolve(WorkId.goal(goalId), g.originSessionId)(WorkloadHub.wiring).flatMap {
            case Left(fail) =>
              writer.commandResult(name, fail.toString, "error", stampSession = false); Future.unit
            case Right(h) =>
              act(h).map {
                case ControlAck.Accepted => writer.commandResult(name, "ok", "accepted", stampSession = false)
                case ControlAck.Failed(d) => writer.commandResult(name, d, "error", stampSession = false)
                // Acks other than Accepted and Failed are reported as "rejected", with the ack's
                // toString as the detail.
                case other => writer.commandResult(name, other.toString, "rejected", stampSession = false)
              }
          }
      }
      .recover {
        // This includes a missed 30-second ask timeout. The returned future always succeeds, so
        // callers learn the outcome only from the command result.
        case e: Throwable => System.err.println(s"[$name] failed: ${e.getMessage}"); writer.commandResult(name, e.getMessage, "error", stampSession = false)
      }
  }

  // Pause/resume/cancel drive the goal's work handle; `ResumeGoal` re-arms the
  // goal watch once the control call completes.
  def pauseGoalCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] =
    goalHandleControl("PauseGoal", goalId, tenantId, appId)(_.control.pause())

  def resumeGoalCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] = {
    implicit val ec: ExecutionContext = bridgeCommands
    // The map runs whatever the control result was, because goalHandleControl recovers every
    // failure into a completed future. So the watch is re-armed even after an error or a rejected
    // ack.
    goalHandleControl("ResumeGoal", goalId, tenantId, appId)(_.control.resume())
      .map(_ => watchGoalIfActive(goalId))
  }

  def cancelGoalCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] =
    goalHandleControl("CancelGoal", goalId, tenantId, appId)(_.control.cancel("bridge"))

/**
 * Goal command and query handlers for the bridge; results are reported
 * through the `JsonEvents` writer.
 */
  def deleteGoalCmd(goalId: String, tenantId: Option[String], appId: Option[String]): Future[Unit] = {
    implicit val t: Timeout = Timeout(15.seconds)
    implicit def ec: ExecutionContext = bridgeCommands
    // An empty string is treated like an absent value and falls back to the default tenant. The
    // same applies to the app id below.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid).ask[Either[String, GoalItem]](r => MetaEntity.Cmd.DeleteGoal(goalId, r)).map {
      case Left(err) => writer.commandResult("DeleteGoal", err, "error")
      // Option(...) also turns a null projectId into None. An empty projectId is omitted as well.
      case Right(g)  => writer.commandResult("DeleteGoal", g.status, "accepted",
        projectId = Option(g.projectId).filter(_.nonEmpty), goal = Some(goalJson(g)))
    }.recover { case e => writer.commandResult("DeleteGoal", message = e.getMessage, status = "error") }
  }

  // --- loop control / review ------------------------------------------------
  /** Generic wrapper: check that the goal exists, then run `run` and surface
   *  the [[Loop.StatusReply]] as a command result. `run` performs the actual
   *  loop call. */
  def loopControlCmd(name: String, goalId: String,
      tenantId: Option[String], appId: Option[String],
      run: (String, ActorSystem[?], ExecutionContext, Timeout) => Future[Loop.StatusReply]): Future[Unit] = {
    implicit val t: Timeout = Timeout(30.seconds)
    implicit def ec: ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    // The goal itself is discarded; this ask only checks that the goal exists before the loop is
    // touched.
    MetaShard.ref(system, tid, aid).ask[Either[String, GoalItem]](r => MetaEntity.Cmd.GoalStatus(goalId, r))
      .flatMap {
        case Left(err) =>
          writer.commandResult(name, err, "error")
          Future.unit
        // runGated recovers its own failures, so the recover below only sees failures of the
        // existence check.
        case Right(_) => runGated(name, goalId, run)
      }
      .recover {
        case e =>
          writer.commandResult(name, message = e.getMessage, status = "error")
          ()
      }
  }

  def runGated(name: String, goalId: String,
      run: (String, ActorSystem[?], ExecutionContext, Timeout) => Future[Loop.StatusReply]): Future[Unit] = {
    implicit val t: Timeout = Timeout(30.seconds)
    implicit def ec: ExecutionContext = bridgeCommands
    // run is a function value and cannot take implicits, so the context and the 30-second timeout
    // are passed to it explicitly.
    run(goalId, system, ec, t).map { r =>
      if (r.ok) writer.commandResult(name, r.detail, "accepted")
      else writer.commandResult(name, r.detail, "error")
    }.recover {
      case e =>
        writer.commandResult(name, message = e.getMessage, status = "error")
        ()
    }
  }

  /** Sends `cmd` to the goal's meta shard; when the reply is ok, re-reads the
   *  goal and reports it together with the reply's detail. */
  def goalEscalateCmd(name: String, goalId: String,
      tenantId: Option[String], appId: Option[String],
      cmd: ActorRef[MetaEntity.StatusResult] => MetaEntity.Cmd): Future[Unit] = {
    implicit val t: Timeout = Timeout(15.seconds)
    implicit def ec: ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid).ask[MetaEntity.StatusResult](cmd).flatMap { r =>
      if (r.ok)
        // The goal is re-read after an ok reply so the reported snapshot reflects the command. If
        // this read returns Left, the result is reported as an error even though the command was
        // applied.
        MetaShard.ref(system, tid, aid).ask[Either[String, GoalItem]](rr => MetaEntity.Cmd.GoalStatus(goalId, rr)).map {
          case Right(g) =>
            writer.commandResult(name, r.detail, "accepted", goal = Some(goalJson(g)))
          case Left(err) =>
            writer.commandResult(name, err, "error")
        }
      else Future(writer.commandResult(name, r.detail, "error"))(bridgeCommands)
    }.recover {
      case e => writer.commandResult(name, message = e.getMessage, status = "error")
    }
  }

  // --- session attach --------------------------------------------------------

  /** Find the goal whose `originSessionId == sessionId` and which is paused on
   *  `AwaitingConfirm`. Multiple goals may match; we return the most recently
   *  updated one. */
  def resolveAwaitingGoalId(sessionId: String)(implicit ec: ExecutionContext): Future[Option[String]] =
    resolveGoalIdByStatuses(sessionId, Set(GoalStatus.AwaitingConfirm.text))

  /** Like [[resolveAwaitingGoalId]] but matches over an arbitrary status set. */
  def resolveGoalIdByStatuses(sessionId: String, statuses: Set[String])
      (implicit ec: ExecutionContext): Future[Option[String]] =
    // An empty session id returns None without querying the goals table.
    if (sessionId.isEmpty) Future.successful(None) else
      tables.read(_.goals.byOriginSession(sessionId)).map { rows =>
        // Rows with no updatedAt sort as EPOCH, so they lose to any dated row. sortBy is stable,
        // so among equal timestamps the row read last wins. No matching rows gives None.
        rows.filter(r => statuses.contains(r.status))
          .sortBy(_.updatedAt.getOrElse(Instant.EPOCH)).lastOption.map(_.id)
      }

  /** Latest goal whose `originSessionId == sessionId`, any status. Used by
   *  [[hydrateGoalOnAttach]]. */
  def resolveLatestGoal(sessionId: String)(implicit ec: ExecutionContext): Future[Option[ai.fenvatra.agent.storage.rel.table.Goal]] =
    if (sessionId.isEmpty) Future.successful(None) else
      tables.read(_.goals.byOriginSession(sessionId)).map { rows =>
        // Same ordering as resolveGoalIdByStatuses, but with no status filter, so a finished goal
        // can be returned.
        rows.sortBy(_.updatedAt.getOrElse(Instant.EPOCH)).lastOption
      }

  /** Push a goal-updated snapshot for the most recent goal on this session
   *  (if any) and start watching it when it still needs watching. Failures
   *  are ignored. */
  def hydrateGoalOnAttach(sessionId: String): Future[Unit] = {
    implicit def ec: ExecutionContext = bridgeCommands
    // Any failure here, including the members lookup, is swallowed by the recover below. The
    // caller's future always succeeds.
    resolveLatestGoal(sessionId).flatMap {
      case None => Future.unit
      case Some(row) =>
        ai.fenvatra.agent.loop.GoalMembers.json(ai.fenvatra.agent.shard.RuntimeDb.tables(system), row.teamId).map { members =>
          val phase = GoalWatch.uiPhase(row.status)
          val evt = ai.fenvatra.agent.loop.GoalNotify.event(row, phase, members = members)
          // The event is scoped to the attaching session rather than to whatever session is
          // current on the writer.
          writer.withSessionId(sessionId) {
            writer.goalUpdated(
              evt.goalId, evt.phase, evt.status, evt.name, evt.statement, evt.acceptance,
              evt.workflowJson, evt.membersJson, evt.budgetJson, evt.loopAgentId,
              evt.resultSummary, evt.escalateActions, evt.reason, evt.currentStepIds,
              evt.activeRunIds, evt.progressJson, evt.escalateKind)
          }
          // Watching starts only after the snapshot has been written, and only for statuses that
          // GoalWatch.shouldWatch accepts.
          if (GoalWatch.shouldWatch(row.status)) watchGoal(row.id, sessionId)
        }
    }.recover { case _ => () }
  }
end GoalControl
