package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.{ChannelMessageWindow, ClientCommand}
import ai.fenvatra.agent.engine.*
import ai.fenvatra.agent.workload.*
import ai.fenvatra.agent.FaultInfo
import io.circe.Json
import io.circe.syntax.*

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

private final class CommandLoop:

  private def dispatchProtocolAnonfun8(sessionId: String, stored: Option[String]): Future[Unit] =
    bindAfterKind(sessionId, stored)

  private def dispatchProtocolAnonfun9(cmd: Command.FollowUpRemove): Unit = routeSessionFollowUp(cmd.sessionId, "FollowUpRemove", cmd)
  private def dispatchProtocolAnonfun10(cmd: Command.FollowUpUpdate): Unit = routeSessionFollowUp(cmd.sessionId, "FollowUpUpdate", cmd)
  private def dispatchProtocolAnonfun11(cmd: Command.FollowUpReorder): Unit = routeSessionFollowUp(cmd.sessionId, "FollowUpReorder", cmd)
  private def dispatchProtocolAnonfun12(cmd: Command.FollowUpPause): Unit = routeSessionFollowUp(cmd.sessionId, "FollowUpPause", cmd)

  // The forwarded command carries the bridge's hard-cancel timeout.
  private def dispatchProtocolAnonfun13(cmd: Command.InterruptWithMessage): Unit =
    // Any timeout the client put in the command is overwritten here.
    routeSessionFollowUp(
      cmd.sessionId,
      "InterruptWithMessage",
      cmd.copy(hardCancelTimeoutMs = CancelHardTimeout.toMillis),
    )

  private def dispatchProtocolAnonfun14(cmd: Command.CancelAssociated, u: Unit): Future[Unit] =
    liveRunBound(cmd.sessionId)(using ec).flatMap { live =>
      EngineIds.stopCancel(cmd.sessionId, cmd.reason, turnFor(cmd.sessionId).runId, live) match
        case None =>
          writer.withSessionId(cmd.sessionId) {
            writer.commandResult("CancelAssociated", "no live run", "rejected")
          }
          // Unlike CancelSession, a missing live run still requests cancel settlement, so a
          // pending cancel on the turn is not left waiting.
          turnFor(cmd.sessionId).requestCancelSettlement()
          Future.unit
        case Some(run) => cancelRun(run, "CancelAssociated")
    }(using ec)

  private def dispatchProtocolAnonfun15(cmd: Command.SteerMsg): Unit =
    routeSessionFollowUp(cmd.sessionId, "SteerMsg", cmd)

  // Filesystem-bound work runs on the bridge's fs pool.
  private def givenExecutionContext2: ExecutionContext = bridgeFs

  private def givenExecutionContext3: ExecutionContext = bridgeFs

  /**
   * The session is hydrated with refresh and its restored window is emitted before the attach is
   * accepted. The chrome attach then runs separately.
   */
  private def dispatchProtocolAnonfun16(sessionId: String, lim: Int, emitReady: Boolean, replyConnId: Option[String], clientId: String, lastEventSeq: Long): Future[Unit] =
    hydrateKind(sessionId, refresh = true).flatMap { _ =>
      emitSessionRestoredWindow(sessionId, lim, emitReady, replyConnId)
    }(ec).map { _ =>
      replyConnId.foreach(BridgeReply.set)
      writer.attachAccepted(sessionId, clientId, lastEventSeq)
      // A chrome failure only reports an error; the attach has already been accepted and the
      // recover below does not see it.
      attachChrome(sessionId, lastEventSeq).onComplete {
        case scala.util.Success(seq) =>
          subagentCursor.put(sessionId, seq)
          // The cursor is stored first so the immediately armed subagent tail starts from the seq
          // the chrome attach returned.
          if childOpen(sessionId) then armSubagentTail(sessionId, immediate = true)
        case scala.util.Failure(ex) =>
          writer.error(s"Attach chrome failed: ${ex.getMessage}")
      }(bridgeCommands)
    }(ec).recover {
      case ex =>
        val msg = Option(ex.getMessage).getOrElse(ex.getClass.getSimpleName)
        replyConnId.foreach(BridgeReply.set)
        writer.withSessionId(sessionId) { writer.error(s"Session attach failed: $msg") }
    }(bridgeCommands)

  private def dispatchProtocolAnonfun17(sessionId: String, beforeTurnId: String, lim: Int, u: Unit): Future[ChannelMessageWindow] =
    opened.session(sessionId).restore(Some(beforeTurnId), lim)

  private def dispatchProtocolAnonfun18(sessionId: String, beforeTurnId: String, page: ChannelMessageWindow): Unit =
    val turns = sessionsFor(sessionId).turnsFromRows(page.rows)
    writer.sessionHistoryPage(sessionId, turns, page.hasMoreOlder, page.totalExchangeCount, beforeTurnId)

  /** Flush the session's store on detach; a non-fatal failure is only logged. */
  private def dispatchProtocolAnonfun19(sessionId: String): Unit =
    try { sessionsFor(sessionId).flush() } catch { case NonFatal(e) => log.warn(s"session flush on detach failed: ${e.getMessage}") }

  private def dispatchProtocolAnonfun20(sessionId: String, text: String, clientMessageId: String, generateTitle: Boolean, useModel: Option[String], mode: Option[String], effort: Option[String], thinking: Option[String], mentions: List[String], planBuild: Option[String], images: List[String], u: Unit): Unit =
    handleUserMessage(sessionId, text, clientMessageId, generateTitle, useModel, mode, effort, thinking, mentions, planBuild, images)

  private def dispatchProtocolAnonfun21(cmd: Command.DshSteer, u: Unit): Unit = sessionSteer(cmd)
  private def dispatchProtocolAnonfun22(cmd: Command.DshQueue, u: Unit): Unit = sessionQueue(cmd)
  private def dispatchProtocolAnonfun23(cmd: Command.DecideApproval, u: Unit): Unit =
    routeApproval(cmd)
  private def dispatchProtocolAnonfun24(cmd: Command.AnswerQuestionBatch, u: Unit): Unit =
    routeAnswer(cmd)
  private def dispatchProtocolAnonfun25(cmd: Command.CancelRun, u: Unit): Future[Unit] =
    cancelRun(cmd, "CancelRun")
  private def dispatchProtocolAnonfun26(cmd: Command.FailRun): Unit =
    routeCommand(cmd)
  private def dispatchProtocolAnonfun27(cmd: Command.RerunRun): Unit =
    routeRerun(cmd)
  private def dispatchProtocolAnonfun28(cmd: Command.CancelSession, u: Unit): Future[Unit] =
    liveRunBound(cmd.sessionId)(using ec).flatMap { live =>
      // With no live run, the command is rejected and nothing else happens.
      EngineIds.stopCancel(cmd.sessionId, "CancelSession", turnFor(cmd.sessionId).runId, live) match
        case Some(run) => cancelRun(run, "CancelSession")
        case None =>
          writer.withSessionId(cmd.sessionId) {
            writer.commandResult("CancelSession", "no live run", "rejected")
          }
          Future.unit
    }(using ec)

  private def dispatchProtocolAnonfun29(cmd: Command.KillProc): Unit =
    routeKillProcViaHandle(cmd)

  private def dispatchProtocolAnonfun30(command: ClientCommand & java.io.Serializable): Unit = routeCommand(command)

  // Answers are rejected when the session's engine lacks question support.
  private def dispatchProtocolAnonfun31(cmd: Command.AnswerQuestion, u: Unit): Unit =
    if !opened.session(cmd.sessionId).caps.question then
      writer.withSessionId(cmd.sessionId) {
        writer.commandResult("AnswerQuestion", "dsh_question", "rejected")
      }
    else routeCommand(cmd)

  private def dispatchProtocolAnonfun32(sessionId: String, kind: String, u: Unit): Future[Unit] =
    setEngineKindCmd(sessionId, kind)
  private def dispatchProtocolAnonfun33(cmd: Command.SetModelSettings): Unit =
    routeCommand(cmd)
  private def dispatchProtocolAnonfun34(sessionId: String, clientId: String, lastEventSeq: Long): Unit =
    writer.ackAccepted(sessionId, clientId, lastEventSeq)
  private def dispatchProtocolAnonfun35(sessionId: String, clientId: String, atMillis: Long): Unit =
    writer.heartbeat(sessionId, clientId, atMillis)

  private def dispatchProtocolAnonfun36(cmd: Command.FetchAgentTimeline): Unit =
    channel.route(cmd.sessionId, cmd).onComplete {
      // Only a "fetched" result carries a JSON timeline in detail. Any other status is passed back
      // as a plain command result.
      case Success(result) if result.status == "fetched" =>
        io.circe.parser.parse(result.detail) match
          case Right(payload) => writer.agentTimeline(payload)
          case Left(err)      => writer.error(s"agent_timeline payload invalid: ${err.message}")
      case Success(result) =>
        writer.commandResult("FetchAgentTimeline", result.detail, result.status)
      case Failure(error) =>
        writer.commandResult("FetchAgentTimeline", error.getMessage, "error")
    }(using ec)

  /** Fails the session's current run (if any) through the channel, optionally
   *  emitting a RunFailed event with the fault classified from the error text. */
  private def failTurnRun(sessionId: String, error: String, emit: Boolean = true): Unit =
    // A run id that is missing or empty does nothing: no event and no FailRun.
    val turn = turnFor(sessionId)
    turn.runId.filter(_.nonEmpty).foreach { rid =>
      // emit only controls the RunFailed event; FailRun is routed either way.
      if emit then
        // fault is None when the text cannot be classified, and the event then goes out without
        // it.
        val fault = FaultInfo.fromText(error).map { f =>
          Json.obj("kind" -> f.kind.asJson, "remedy" -> f.remedy.asJson)
        }
        writer.withSessionId(sessionId) { writer.runFailed(rid, error, fault) }
      // A routing failure is only logged, and the RunFailed event already written stays.
      channel.route(sessionId, Command.FailRun(sessionId, rid, error)).failed.foreach { e =>
        log.warn("session {}: FailRun {} failed: {}", sessionId, rid, e.getMessage)
      }(using bridgeCommands)
    }

  /**
   * Every path that reaches a cancel control ends in settleCancel: accepted, failed, any other
   * ack, and the recover branch. The channel therefore always records the cancel and the turn is
   * asked to settle, even when the run did not stop cleanly.
   */
  private def cancelRun(cmd: Command.CancelRun, name: String): Future[Unit] =
    def settleCancel(cmd: Command.CancelRun): Unit =
      channel.noteRunCancel(cmd.sessionId, cmd.runId, cmd.reason)
      turnFor(cmd.sessionId).requestCancelSettlement()

    // The given context runs resolve, the ack mapping and the recover below on the command pool.
    given ExecutionContext = bridgeCommands
    Workloads.resolve(WorkId.run(cmd.runId), cmd.sessionId, WorkloadHub.wiring).flatMap {
      case Right(h) =>
        h.control.cancel(cmd.reason).map {
          case ControlAck.Accepted =>
            writer.withSessionId(cmd.sessionId) { writer.commandResult(name, "status=cancelled", "cancelled") }
            settleCancel(cmd)
          case ControlAck.Failed(detail) =>
            writer.withSessionId(cmd.sessionId) { writer.commandResult(name, detail, "error") }
            settleCancel(cmd)
          case other =>
            writer.withSessionId(cmd.sessionId) { writer.commandResult(name, other.toString, "rejected") }
            settleCancel(cmd)
        }
      // When the run cannot be resolved as a workload, cancelling is handed to sessionCancel and
      // no settleCancel runs here.
      case Left(_) =>
        sessionCancel(cmd, name)
    }.recover { case ex =>
      writer.withSessionId(cmd.sessionId) {
        writer.commandResult(name, Option(ex.getMessage).getOrElse(ex.getClass.getSimpleName), "error")
      }
      settleCancel(cmd)
    }
