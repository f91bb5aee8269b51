package ai.fenvatra.agent.loop

import ai.fenvatra.agent.channel.AgentAttachProtocol
import ai.fenvatra.agent.runtime.engine.RunEvents
import ai.fenvatra.agent.shard.session.{SessionEntity, SessionShard}
import ai.fenvatra.agent.storage.rel.table.Goal
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/** Goal snapshots for the clients of a goal's session. */
object GoalNotify:
  private given Timeout = Timeout(15.seconds)

  /** The snapshot of `row` in the client's `phase`, with its team's `members` (JSON text). */
  def event(row: Goal, phase: String, members: Option[String]): AgentAttachProtocol.Event.GoalUpdated =
    AgentAttachProtocol.Event.GoalUpdated(row.originSessionId, row.id, phase, row.status, row.name, row.statement,
      row.acceptance, row.workflowSnapshot, members, row.budgetJson, row.loopAgentId,
      resultSummary = row.resultSummary.filter(_.nonEmpty), escalateActions = row.escalateActions,
      reason = row.reason.filter(_.nonEmpty), currentStepIds = row.currentStepIds, activeRunIds = row.activeRunIds,
      progressJson = row.progressJson.filter(_.nonEmpty),
      escalateKind = Some(GoalProgress.read(row.progressJson).escalateKind).filter(_.nonEmpty))

  /**
   * Appends the event to its session's event log, which every client following the session reads;
   * an event without a session is dropped. Fails when the log could not store it.
   */
  def live(system: ActorSystem[?], ev: AgentAttachProtocol.Event): Future[Unit] =
    given ExecutionContext = system.executionContext
    ev match
      case g: AgentAttachProtocol.Event.GoalUpdated if g.sessionId.nonEmpty =>
        SessionShard.ref(system, g.sessionId).ask[SessionEntity.AppendReply](SessionEntity.Cmd.Live(RunEvents.goalUpdated(g), None, None, _))
          .flatMap(_.error.fold(Future.unit)(e => Future.failed(IllegalStateException(s"goal ${g.goalId} update not stored: $e"))))
      case _ => Future.unit
