package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.bridge.goal.GoalWatch

import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.ClientCommand
import ai.fenvatra.agent.engine.EngineCallResult

import scala.concurrent.{ExecutionContext, Promise}
import scala.util.{Failure, Success}

final class CommandLoop {

  /** Forwards a `DshQueue` command to the session's `queue` call and reports the outcome as a command result. */
  private def sessionQueue(cmd: Command.DshQueue): Unit = {
    given ExecutionContext = bridgeCommands
    opened.open(cmd.sessionId).flatMap(_.call("queue", CommandLoop.queuePayload(cmd)))
      .recover[EngineCallResult] { case t =>
        // getMessage may be null, so toString is used instead. recover turns every failure into
        // Failed, which lets the foreach below report all three outcomes.
        EngineCallResult.Failed(io.circe.Json.fromString(Option(t.getMessage).getOrElse(t.toString)))
      }.foreach {
        case EngineCallResult.Admitted(a) =>
          writer.withSessionId(cmd.sessionId) { writer.commandResult("DshQueue", a.targetId, a.status) }
        case EngineCallResult.Failed(e) =>
          writer.withSessionId(cmd.sessionId) { writer.commandResult("DshQueue", e.noSpaces, "error") }
        case EngineCallResult.Value(v) =>
          writer.withSessionId(cmd.sessionId) { writer.commandResult("DshQueue", v.noSpaces, "success") }
      }
  }

  /** Whether the child of `sessionId` is still open. A session that is not cached is only opened when its engine is
   *  registered; an unknown or unavailable engine counts as closed. */
  private def childOpen(sessionId: String): Boolean =
    // peek uses a session that is already cached and never opens one; opening is tried only for an
    // engine found in engines.
    opened.peek(sessionId).map(_.childOpen()).getOrElse {
      if (engines.get(opened.idOf(sessionId)).isEmpty) false
      else try opened.session(sessionId).childOpen() catch { case _: ai.fenvatra.agent.engine.EngineUnavailable => false }
    }

  /** Drops the arming mark for `sessionId` and completes its abort promise, if any, so the running tail stops. */
  private def abortSubagentTail(sessionId: String): Unit = {
    // Removing the mark first makes a launch still waiting on the backoff skip itself, not just
    // the tail that is already running.
    subagentArming.remove(sessionId)
    Option(subagentAborts.remove(sessionId)).foreach(_.trySuccess(()))
  }

  /** Starts the subagent event tail for `sessionId` unless one is already running or being armed. Without `immediate`
   *  the launch waits [[GoalWatch.RestartBackoff]] and only happens if the session is still armed by then. */
  private def armSubagentTail(sessionId: String, immediate: Boolean = false): Unit = {
    given ExecutionContext = bridgeCommands

    /** Launches one tail generation, resuming from the last saved cursor, while the child is open. */
    def launch(): Unit =
      // launch is also reached from the scheduled task, so a running tail is checked for again
      // here rather than relying on the caller.
      if (Option(subagentTails.get(sessionId)).exists(!_.isCompleted)) ()
      else if (!childOpen(sessionId)) subagentArming.remove(sessionId)
      else {
        // With no saved cursor the tail starts from 0; after a generation ends, its result becomes
        // the next start point.
        val from = Option(subagentCursor.get(sessionId)).map(_.longValue).getOrElse(0L)
        val abort = Promise[Unit]()
        // The abort promise is stored before the stream starts, so an abort issued at any point
        // during this generation can find and complete it.
        subagentAborts.put(sessionId, abort)
        val fut = stream.streamSubagent(sessionId, from, abort.future, () => childOpen(sessionId))
        subagentTails.put(sessionId, fut)

        /** Retire only the completed tail that owns this logical slot. The identity check is essential: a stale cleanup
         *  cannot evict a newer generation or its abort promise. */
        def finishArm(): Unit = {
          subagentTails.remove(sessionId, fut)
          subagentAborts.remove(sessionId, abort)
          subagentArming.remove(sessionId)
          // The child is still open: arm the next generation after the backoff.
          if (childOpen(sessionId)) armSubagentTail(sessionId)
        }

        fut.onComplete {
          case Success(seq) =>
            // Remember where the tail stopped so the next generation resumes from there.
            subagentCursor.put(sessionId, seq)
            finishArm()
          case Failure(e) =>
            log.warn(s"subagent tail failed session=$sessionId: ${e.getMessage}", e)
            finishArm()
        }
      }

    // An empty session id never arms a tail.
    if (sessionId.isEmpty) ()
    else if (Option(subagentTails.get(sessionId)).exists(!_.isCompleted)) ()
    else if (!immediate && subagentArming.putIfAbsent(sessionId, java.lang.Boolean.TRUE) != null) ()
    else {
      // An immediate call skips the putIfAbsent guard and sets the mark itself, because launch and
      // finishArm treat the mark as the session's arming state.
      if (immediate) subagentArming.put(sessionId, java.lang.Boolean.TRUE)
      if (immediate) launch()
      else
        system.scheduler.scheduleOnce(GoalWatch.RestartBackoff, () => {
          // Runs after the backoff, so both conditions are checked again: a tail may have started
          // meanwhile, and abortSubagentTail may have dropped the mark, which cancels this launch.
          if (!Option(subagentTails.get(sessionId)).exists(!_.isCompleted)) {
            if (subagentArming.get(sessionId) != null) launch()
          }
        })
    }
  }

  /** `AnswerQuestionBatch` goes to the session's `answer`; the outcome is reported and logged. */
  private def routeAnswer(cmd: Command.AnswerQuestionBatch): Unit =
    opened.session(cmd.sessionId).answer(cmd).onComplete {
      case Success(r) =>
        writer.withSessionId(cmd.sessionId) { writer.commandResult("AnswerQuestionBatch", r.detail, r.status) }
        logHitlCommandResult(
          "AnswerQuestionBatch",
          cmd.sessionId,
          None,
          Some(cmd.rpcId),
          r.status,
          r.detail
        )
      case Failure(t) =>
        writer.withSessionId(cmd.sessionId) { writer.commandResult("AnswerQuestionBatch", t.getMessage, "error") }
        log.warn(s"AnswerQuestionBatch failed session=${cmd.sessionId} rpcId=${cmd.rpcId}: ${t.getMessage}")
    }(ec)

  /** `DecideApproval` goes to the session's `decide` + emits `approval_resolved` through the writer. */
  private def routeApproval(cmd: Command.DecideApproval): Unit = {
    val session = opened.session(cmd.sessionId)
    session.decide(cmd).onComplete {
      case Success(r) =>
        writer.withSessionId(cmd.sessionId) {
          writer.approvalResolved(cmd.runId, cmd.runId, cmd.approvalId, cmd.approved)
          writer.commandResult("DecideApproval", r.detail, r.status)
        }
        logHitlCommandResult(
          "DecideApproval",
          cmd.sessionId,
          Some(cmd.runId),
          Some(cmd.approvalId),
          r.status,
          r.detail
        )
      case Failure(t) =>
        writer.withSessionId(cmd.sessionId) { writer.commandResult("DecideApproval", t.getMessage, "error") }
        log.warn(s"DecideApproval failed session=${cmd.sessionId} runId=${cmd.runId} approvalId=${cmd.approvalId}: ${t.getMessage}")
    }(ec)
  }

  /** `KillProc` routes through the channel + emits a `killed` proc update, only when the kill was `accepted` and carries
   * a real `proc_id`. */
  private def routeKillProc(cmd: Command.KillProc): Unit =
    channel.route(cmd.sessionId, cmd).onComplete {
      case Success(r) =>
        writer.withSessionId(cmd.sessionId) {
          writer.commandResult("KillProc", r.detail, r.status)
          // A killed proc update is written only when the kill was accepted and a proc id is
          // present; any other status leaves the proc untouched.
          if (r.status == "accepted" && cmd.procId.nonEmpty)
            // An empty reason is sent as None, not as an empty string.
            writer.procUpdated(cmd.procId, "killed", reason = Some(cmd.reason).filter(_.nonEmpty))
        }
      case Failure(t) =>
        writer.withSessionId(cmd.sessionId) { writer.commandResult("KillProc", t.getMessage, "error") }
    }(ec)

  /** `RerunRun` goes to the session's `rerun` only when its engine advertises the `rerun` capability; otherwise it is
   * routed through the channel like any other command. */
  private def routeRerun(cmd: Command.RerunRun): Unit =
    opened.peek(cmd.sessionId) match {
      case Some(s) if s.caps.rerun =>
        s.rerun(cmd).onComplete {
          case Success(r) => writer.withSessionId(cmd.sessionId) { writer.commandResult("RerunRun", r.detail, r.status) }
          case Failure(t) =>
            writer.withSessionId(cmd.sessionId) { writer.commandResult("RerunRun", t.getMessage, "error") }
            log.warn(s"RerunRun failed session=${cmd.sessionId} runId=${cmd.runId}: ${t.getMessage}")
        }(ec)
      case _ => routeCommand(cmd) // rerun not advertised: fall back to the generic channel route
    }

  private def routeCommand(command: ClientCommand): Unit =
    channel.route(commandSessionId(command), command).onComplete {
      case Success(r) =>
        // getSimpleName of a case object's class ends in "$", which is stripped so the name
        // matches the command's declared name.
        val name = command.getClass.getSimpleName.stripSuffix("$")
        // Unlike the per-session routes, this result is not wrapped in withSessionId.
        writer.commandResult(name, r.detail, r.status)
        command match {
          case cmd: Command.AnswerQuestion =>
            logHitlCommandResult("AnswerQuestion", cmd.sessionId, Some(cmd.runId), Some(cmd.questionId), r.status, r.detail)
          case _ => ()
        }
      case Failure(t) =>
        val name = command.getClass.getSimpleName.stripSuffix("$")
        writer.commandResult(name, t.getMessage, "error")
        command match {
          case cmd: Command.AnswerQuestion =>
            log.warn(s"AnswerQuestion failed session=${cmd.sessionId} runId=${cmd.runId} questionId=${cmd.questionId}: ${t.getMessage}")
          case _ => ()
        }
    }(ec)

  private def logHitlCommandResult(
    name: String,
    sessionId: String,
    runId: Option[String],
    hitlId: Option[String],
    status: String,
    detail: String
  ): Unit = {
    // A rejected or error status, or a detail with an unknown, stale or failed decision, is logged
    // as a warning; anything else is logged as info.
    val bad = status == "rejected" || status == "error" ||
      detail.contains("decision=unknown") ||
      detail.contains("decision=stale") ||
      detail.contains("decision=failed")
    val msg = s"$name session=$sessionId runId=${runId.getOrElse("-")} id=${hitlId.getOrElse("-")} status=$status detail=$detail"
    if (bad) log.warn(msg) else log.info(msg)
  }

}
