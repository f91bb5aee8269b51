package ai.fenvatra.agent.bridge

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success}
import scala.util.control.NonFatal

import org.apache.pekko.actor.typed.Scheduler
import org.apache.pekko.util.Timeout

import io.circe.Json

import ai.fenvatra.agent.actor.SessionTitle
import ai.fenvatra.agent.channel.{Admit, RunSampling, cwdBusy}
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.AgentAttachProtocol
import ai.fenvatra.agent.engine.{EngineCallResult, EngineId, EngineUnavailable}
import ai.fenvatra.agent.message.PlanBuild
import ai.fenvatra.agent.shard.RuntimeDb

private[bridge] final class CommandLoop {

  /**
   * Submits a chat message to the session's engine and, when a new run is
   * admitted, streams that run back onto the attach wire.
   */
  private def submitUserMessageChat(
    sessionId: String,
    text: String,
    clientMessageId: String,
    generateTitle: Boolean,
    useModel: Option[String],
    mode: Option[String],
    effort: Option[String],
    thinking: Option[Int],
    mentions: List[AgentAttachProtocol.MentionChip],
    planBuild: Option[AgentAttachProtocol.PlanBuildPayload],
    images: List[AgentAttachProtocol.SubmitImage]): Unit = {
    // If the engine is unavailable, the submit is rejected before any trace or writer turn id is
    // set.
    val session =
      try opened.session(sessionId)
      catch {
        case e: EngineUnavailable =>
          writer.withSessionId(sessionId)(writer.inputRejected(Some(clientMessageId), e.getMessage))
          return
      }
    log.info(s"submit run session=$sessionId loop=${EngineId.value(opened.idOf(sessionId))} cwd=${workspaces.sessionsFor(sessionId).workspacePath}")
    val turn = turnFor(sessionId)
    val mgr = sessionsFor(sessionId)

    val uiText = planBuild match {
      case Some(pb) => PlanBuild.displayContent(pb.name, pb.planId)
      case None => text
    }
    val titleText = planBuild match {
      // A blank plan name falls back to the plan id for the title source.
      case Some(pb) => if (pb.name.trim.nonEmpty) pb.name.trim else pb.planId
      case None => text
    }

    writer.withTurnId(clientMessageId)
    channel.trace("bridge.submit", Some(s"sessionId=$sessionId clientMessageId=$clientMessageId"))

    given ExecutionContext = bridgeCommands

    // Empty mode and effort strings are sent as None. The model falls back from the requested one
    // to the current model.
    val submit = Command.SubmitUserMessage(
      sessionId,
      clientMessageId,
      text,
      None,
      RunSampling.explicitModel(useModel)
        .orElse(RunSampling.explicitModel(Some(currentModel.get))),
      generateTitle,
      mode.filter(_.nonEmpty),
      effort = effort.filter(_.nonEmpty),
      thinking = thinking,
      mentions = mentions,
      planBuild = planBuild,
      images = images)

    // The sequence cursor is read before the submit is sent, so the stream starts from the log
    // position just before this run. Events the run appends after admission are then streamed
    // rather than skipped.
    val pipeline = currentMaxSeq(sessionId).flatMap { fromSeq =>
      session.submit(submit).map { admit => channel.trace("bridge.route", Some(s"status=${admit.status} targetId=${admit.targetId}")); (admit, ()) }.flatMap { case (admit, _) =>
        val accept: Future[(Option[BegunTurn], StreamResult)] = admit match {
          case Admit.Queued(detail) =>
            writer.withSessionId(sessionId)(writer.commandResult("SubmitUserMessage", detail, "queued"))
            emitLatestFollowUpProjection(sessionId)
            Future.successful(None -> StreamResult(success = false, runId = None))
          case Admit.Steered(runId) =>
            writer.withSessionId(sessionId)(writer.commandResult("SubmitUserMessage", runId, "steered"))
            Future.successful(None -> StreamResult(success = false, runId = None))
          case Admit.Accepted(runId) =>
            claimTurn(turn) match {
              case Some(begun @ BegunTurn(abort, _)) =>
              if (generateTitle) maybeAutoTitle(sessionId, titleText, useModel)
              // The abort was already completed when the slot was claimed. The client still gets
              // accepted, turn-started and thinking frames, but no stream is opened and the turn
              // run id stays unset. The result is marked cancelled so that settling treats it as
              // an abort.
              if (abort.isCompleted) {
                writer.withSessionId(sessionId) {
                  writer.inputAccepted(Some(clientMessageId), clientMessageId)
                  writer.turnStarted(clientMessageId, Some(clientMessageId), uiText,
                    planBuild.map(_ => "plan_build"), planBuild.map(_.planId), planBuild.map(_.name))
                  writer.thinkingStarted(1, config.maxTurns)
                }
                Future.successful(Some(begun) -> StreamResult(success = false, runId = None, cancelled = true))
              } else {
                turn.setTurnRunId(Some(runId))
                writer.withSessionId(sessionId) {
                  writer.inputAccepted(Some(clientMessageId), clientMessageId)
                  writer.turnStarted(clientMessageId, Some(clientMessageId), uiText,
                    planBuild.map(_ => "plan_build"), planBuild.map(_.planId), planBuild.map(_.name))
                  writer.thinkingStarted(1, config.maxTurns)
                  // The writer's turn id moves from the client message id to the engine run id.
                  // Input is then accepted again under the run id, so later frames carry the run
                  // id.
                  writer.withTurnId(runId)
                  writer.inputAccepted(Some(clientMessageId), runId)
                }
                channel.trace("bridge.stream_start", runId = Some(runId))
                mgr.appendMessage(CliMessage("user", uiText))
                stream.streamRun(sessionId, runId, fromSeq, abort.future)
                  .map(sr => Some(begun) -> sr)
              }
              // Another turn holds the slot. The submit is rejected and the running turn is
              // untouched.
              case None =>
                writer.withSessionId(sessionId)(
                  writer.inputRejected(Some(clientMessageId), "A turn is already running"))
                Future.successful(None -> StreamResult(success = false, runId = None))
            }
          case Admit.Rejected(detail) =>
            writer.withSessionId(sessionId)(writer.inputRejected(Some(clientMessageId), detail))
            Future.successful(None -> StreamResult(success = false, runId = None))
        }
        accept.map(admit -> _)
      }
    }

    pipeline.onComplete {
      case Success((admit, (begunOpt, outcome))) =>
        admit match {
          // Queued and steered submits never claimed the turn slot, so there is nothing to settle.
          case Admit.Queued(_) | Admit.Steered(_) => ()
          case Admit.Accepted(runId) =>
            begunOpt match {
              // Settle only while the claimed generation is current. If a newer turn has taken the
              // slot since, this result must not settle it.
              case Some(BegunTurn(abort, generation)) if turn.generationMatches(generation) =>
                channel.trace("bridge.stream_done", Some(s"success=${outcome.success} cancelled=${outcome.cancelled}"))
                outcome.runCancelledReason.foreach(r => runCancelledReasons.update(runId, r))
                // An abort that completes after streaming began still counts as a cancellation,
                // even if the stream itself did not report one.
                val cancelled = outcome.cancelled || abort.isCompleted
                val settleReason = if (cancelled) outcome.runCancelledReason else outcome.failureReason
                if (!outcome.success && !cancelled)
                  // Only a failure that is not a cancellation fails the run. The last argument is
                  // true only when the stream did not already put a failure on the wire.
                  failTurnRun(sessionId, settleReason.getOrElse("stream failed"), !outcome.hasWiredFail)
                turn.settle(cancelled, outcome.success, settleReason)
                flushPendingFollowUpAttach(sessionId)
                resolveGoalIdByStatuses(sessionId, goal.GoalWatch.WatchStatuses)
                  .foreach(_.foreach(gid => watchGoal(gid, sessionId, fromSeqOpt = Some(outcome.lastSeq))))
                // The subagent tail resumes from where this run's stream ended.
                subagentCursor.put(sessionId, outcome.lastSeq)
                if (childOpen(sessionId)) armSubagentTail(sessionId, immediate = true)
              case _ =>
                log.warn("session {}: stream completed but turn generation mismatch or missing BegunTurn", sessionId)
            }
          case Admit.Rejected(detail) =>
            channel.trace("bridge.stream_done", Some(s"rejected=$detail"))
        }
      case Failure(error) =>
        // A null or empty error message falls back to "stream failed".
        val detail = Option(error.getMessage).filter(_.nonEmpty).getOrElse("stream failed")
        writer.withSessionId(sessionId)(writer.error(detail))
        // Only a turn still in routing is failed and settled here. A turn that was never claimed,
        // or is already settled, is left as it is.
        if (turn.isRouting) {
          failTurnRun(sessionId, detail)
          turn.settle(cancelled = false, success = false, detail = Some(detail))
        }
        resolveGoalIdByStatuses(sessionId, goal.GoalWatch.WatchStatuses)
          .foreach(_.foreach(goalId => watchGoalIfActive(goalId)))
    }
  }

  /** Claims the session's turn slot; None when a turn is already running. */
  private def claimTurn(turn: SessionTurn): Option[BegunTurn] = turn.tryBegin()

  private def maybeAutoTitle(sessionId: String, text: String, useModel: Option[String]): Unit = {
    given ExecutionContext = bridgeCommands
    val model = RunSampling.explicitModel(useModel)
      .orElse(RunSampling.explicitModel(Some(currentModel.get)))
      .getOrElse(currentModel.get)
    val mgr = sessionsFor(sessionId)
    val snapshotF = mgr.titleAsync(sessionId)
    // Reading the title snapshot and generating the candidate run concurrently.
    val genF = channel.generateSessionTitle(SessionTitle.sourceText(text), model)
    (snapshotF zip genF).flatMap { case (snapshot, generated) =>
      val candidate = generated.getOrElse(SessionTitle.fallbackFromUserText(text))
      // With an empty candidate, nothing is written.
      if (candidate.isEmpty) Future.unit
      else {
        mgr.titleAsync(sessionId).flatMap { current =>
          // The title read before generation is compared with the one read now. The title is
          // written only if the guard accepts that pair.
          if (!CommandLoop.titleRaceGuard(snapshot, current)) Future.unit
          else workspaces.setSessionTitleAsync(sessionId, candidate)
        }
      }
    }.recover { case NonFatal(error) =>
      log.warn(s"auto session title failed: ${error.getMessage}")
    }
  }

  /** Clears the writer's active turn id, if there is one. */
  private def clearActiveTurn(): Unit =
    writer.activeTurnId.foreach { turnId =>
      writer.clearTurnId(turnId)
    }

  /**
   * Replay missed frames since `lastEventSeq`, or paint the chrome when
   * the client is new.
   */
  private def attachChrome(sessionId: String, lastEventSeq: Long): Future[Long] = {
    given ExecutionContext = bridgeCommands
    given Timeout = Timeout(15.seconds)
    given Scheduler = system.scheduler
    // A positive sequence replays missed frames. Zero or a negative value paints the full chrome,
    // then the dsh live state, and returns the paint cursor.
    if (lastEventSeq > 0) stream.replay(sessionId, lastEventSeq)
    else {
      AttachChrome.paint(sessionId, system, writer, sid => goalControl.hydrateGoalOnAttach(sid))(
        using summon[ExecutionContext], summon[Timeout], summon[Scheduler], dispatchers)
        .flatMap(cursor => emitCurrentDsh(sessionId).map(_ => cursor))
    }
  }

  /**
   * Push the session's current dsh live state to the client.
   * No-op for sessions whose engine is not dsh.
   */
  private def emitCurrentDsh(sessionId: String): Future[Unit] = {
    if (EngineId.value(opened.idOf(sessionId)) != "dsh") return Future.unit
    // Any failure here is swallowed, so attaching never fails because of dsh live state.
    opened.open(sessionId)(using ec).flatMap(_.events(Long.MaxValue))(ec).map { rows =>
      writer.withSessionId(sessionId)(AttachChrome.emitDshLive(rows, writer))
    }(ec).recover { case _ => () }(ec)
  }

  private def currentMaxSeq(sessionId: String): Future[Long] =
    RuntimeDb.appendLog(system).sessionEvents.maxSeq(sessionId)

  /**
   * Canonical absolute path of a session's working directory, or "" when
   * it cannot be resolved.
   */
  private def cwdPathOf(sessionId: String): String =
    // Any non-fatal resolution error yields "" rather than failing the check.
    try workspaces.sessionsFor(sessionId).workspacePath.toAbsolutePath.normalize.toString
    catch { case NonFatal(_) => "" }

  /**
   * Cwd-exclusivity check for a session, weighed against every known
   * session's cwd, engine label and busy state. Some(detail) means the
   * session must not proceed.
   */
  private def cwdBusyDetail(sessionId: String): Option[String] = {
    val path = cwdPathOf(sessionId)
    // Every opened session and every session with a turn entry is weighed.
    cwdBusy(sessionId, path, EngineId.value(opened.idOf(sessionId)),
      (opened.knownIds ++ turns.keySet().asScala).map { id =>
        (id, cwdPathOf(id), EngineId.value(opened.idOf(id)), sessionBusy(id))
      })
  }

  private def sessionSteer(cmd: Command.DshSteer): Unit = {
    given ExecutionContext = bridgeCommands
    // A busy cwd rejects the steer before the engine is opened.
    cwdBusyDetail(cmd.sessionId) match {
      case Some(detail) =>
        writer.withSessionId(cmd.sessionId)(writer.commandResult("DshSteer", detail, "rejected"))
      case None =>
        opened.open(cmd.sessionId)
          .flatMap(_.call("steer", CommandLoop.steerPayload(cmd)))
          .recover { case NonFatal(error) =>
            // Failures become a Failed result carrying the message, or the class name when the
            // message is null. This way every steer gets a reply.
            EngineCallResult.Failed(
              Json.obj("message" -> Json.fromString(Option(error.getMessage).getOrElse(error.getClass.getName))))
          }
          .foreach {
            case EngineCallResult.Admitted(admit) =>
              writer.withSessionId(cmd.sessionId)(writer.commandResult("DshSteer", admit.targetId, admit.status))
            case EngineCallResult.Failed(err) =>
              writer.withSessionId(cmd.sessionId)(writer.commandResult("DshSteer", err.noSpaces, "error"))
            case EngineCallResult.Value(value) =>
              writer.withSessionId(cmd.sessionId)(writer.commandResult("DshSteer", value.noSpaces, "success"))
          }
    }
  }

}
