package ai.fenvatra.agent.loop

import ai.fenvatra.agent.goal.WorkflowSnapshot
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.MetaEntity
import ai.fenvatra.agent.workload.{FireLanded, WorkId, WorkloadHub}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout

import java.util.UUID
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}

/** Starts goal loops. */
object LoopHub:
  /** How often a blocked goal's loop looks whether its escalation was answered. */
  private[loop] val EscalationPoll: FiniteDuration = 1.second

  /**
   * Answers the escalation of blocked goal `goalId` with `fail` through the goal's loop, which ends
   * the goal as `failed` and pushes that last change to its session; `None` when no loop runs it.
   */
  def failEscalated(goalId: String): Option[Future[MetaEntity.StatusResult]] =
    WorkloadHub.live(WorkId.goal(goalId)).collect { case loop: GoalLoop.Handle => loop.fail() }

  /**
   * Starts the loop of confirmed goal `goalId`: it runs the goal's workflow steps in order in the
   * goal's origin session and moves the goal to `running`, `paused`, `blocked`, `passed`,
   * `failed` or `cancelled` (see [[GoalLoop]]). Answers once the goal is `running`, or with
   * `ok = false` and the reason when it cannot start: the goal is unknown, not confirmed, already
   * running, has no origin session or no steps, or its workflow cannot be read.
   */
  def startGoalAsk(goalId: String)(using system: ActorSystem[?], timeout: Timeout, ec: ExecutionContext): Future[Loop.StatusReply] =
    def no(detail: String) = Future.successful(Loop.StatusReply(false, detail))
    val tables = RuntimeDb.tables(system, AgentRuntimeDispatchers(system))
    tables.read(r => (r.goals.byId(goalId), r.goals.owner(goalId))).flatMap {
      case (None, _) => no(s"goal $goalId not found")
      case (Some(_), None) => no(s"goal $goalId belongs to no tenant")
      case (Some(goal), Some((tenantId, appId))) =>
        val steps = goal.workflowSnapshot.filter(_.trim.nonEmpty).toRight(s"goal $goalId has no workflow").flatMap(WorkflowSnapshot.parse)
        if goal.status != "confirmed" then no(s"goal $goalId is ${goal.status}; only a confirmed goal starts")
        else if goal.originSessionId.isEmpty then no(s"goal $goalId has no origin session")
        else steps match
          case Left(err) => no(s"goal $goalId: $err")
          case Right(workflow) if workflow.nodes.isEmpty => no(s"goal $goalId has no steps")
          case Right(workflow) =>
            tables.read(_.teams.members(goal.teamId)).flatMap { members =>
              val started = Promise[Loop.StatusReply]()
              val ref = system.systemActorOf(GoalLoop(goal, tenantId, appId, workflow.nodes, members, started),
                s"goal-loop-$goalId-${UUID.randomUUID()}")
              if !WorkloadHub.claim(WorkId.goal(goalId), GoalLoop.Handle(ref, system)) then
                ref ! GoalLoop.Stop
                no(s"goal $goalId already runs")
              else
                ref ! GoalLoop.Begin
                started.future.map { reply =>
                  if reply.ok then WorkloadHub.landed(FireLanded(WorkId.goal(goalId), goal.originSessionId, None, goal.statement))
                  reply
                }
            }
    }
