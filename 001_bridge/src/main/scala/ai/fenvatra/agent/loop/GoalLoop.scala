package ai.fenvatra.agent.loop

import ai.fenvatra.agent.bridge.goal.GoalWatch
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.RouteResult
import ai.fenvatra.agent.goal.{GoalStatus, GoalVerdict, WorkflowSnapshot}
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{GoalItem, MetaEntity, MetaShard, TeamMemberItem}
import ai.fenvatra.agent.shard.session.{SessionEntity, SessionShard}
import ai.fenvatra.agent.storage.rel.table.Goal
import ai.fenvatra.agent.workload.*
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior}
import org.apache.pekko.util.Timeout
import org.slf4j.LoggerFactory

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

/**
 * The loop of one goal, an actor. It runs the goal's workflow steps in order, each as a run of the
 * run loop in the goal's origin session (by the team member the step names, if any), and reads
 * each step's verdict from the last line of the run's answer (`Verdict: passed`):
 *  - a passing step moves the goal to the next step; after the last one the goal is `passed`, its
 *    result summary the last step's answer;
 *  - a step whose run fails, or whose verdict does not pass or is missing, blocks the goal
 *    (`blocked`, escalation actions `resume` and `fail`) until the escalation is answered:
 *    `EscalateResume` runs the step again, `EscalateFail` ends the goal as `failed`;
 *  - pause and resume take effect at the next step boundary (the live step run goes on), cancel at
 *    once (the live step run is cancelled); steering notes go into the next step's prompt.
 * Each change is stored through the Meta entity and pushed to the goal's session with `GoalNotify`.
 * A step waits for a live run of the session to end before it starts.
 */
private[loop] object GoalLoop:
  sealed trait Msg
  case object Begin extends Msg
  case object Stop extends Msg
  private final case class Landed(index: Int, result: Try[RouteResult]) extends Msg
  private case object Freed extends Msg
  private final case class Ended(runId: String, result: Try[Either[String, String]]) extends Msg
  private case object Poll extends Msg
  private final case class Polled(status: Try[Either[String, GoalItem]]) extends Msg
  private final case class Gone(error: String) extends Msg
  private final case class Control(op: Op, replyTo: ActorRef[ControlAck]) extends Msg
  private final case class Steer(note: String, replyTo: ActorRef[SteerAck]) extends Msg
  private final case class Fail(replyTo: ActorRef[MetaEntity.StatusResult]) extends Msg

  private enum Op:
    case Pause, Resume
    case Cancel(reason: String)

  /** How long a step's run may take. */
  private val RunWait = Timeout(6.hours)

  /** The loop's handle for `Workloads.resolve`: steering notes and control go to the actor. */
  final class Handle(ref: ActorRef[Msg], system: ActorSystem[?]) extends WorkHandle:
    private given Timeout = Timeout(15.seconds)
    private given org.apache.pekko.actor.typed.Scheduler = system.scheduler
    import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
    val steer: Option[SteerPort] = Some(note => ref.ask[SteerAck](Steer(note, _)))
    val control: WorkControl = new WorkControl:
      def pause(): Future[ControlAck] = ref.ask[ControlAck](Control(Op.Pause, _))
      def resume(): Future[ControlAck] = ref.ask[ControlAck](Control(Op.Resume, _))
      def cancel(reason: String): Future[ControlAck] = ref.ask[ControlAck](Control(Op.Cancel(reason), _))

    /** Ends the blocked goal as `failed` (its escalation answered `fail`); answered once that change is stored and pushed. */
    def fail(): Future[MetaEntity.StatusResult] = ref.ask[MetaEntity.StatusResult](Fail(_))

  def apply(goal: Goal, tenantId: String, appId: String, steps: Vector[WorkflowSnapshot.Node], members: Vector[TeamMemberItem],
      started: Promise[Loop.StatusReply]): Behavior[Msg] =
    Behaviors.setup(ctx => new Run(ctx, goal, tenantId, appId, steps, members, started).behavior)

  private final class Run(ctx: ActorContext[Msg], goal: Goal, tenantId: String, appId: String, steps: Vector[WorkflowSnapshot.Node],
      members: Vector[TeamMemberItem], started: Promise[Loop.StatusReply]):
    private val log = LoggerFactory.getLogger("ai.fenvatra.agent.loop.GoalLoop")
    private given ExecutionContext = ctx.executionContext
    private given Timeout = Timeout(20.seconds)
    private val self = ctx.self
    private val goalId = goal.id
    private val sessionId = goal.originSessionId
    private val session = SessionShard.ref(ctx.system, sessionId)
    private val meta = MetaShard.ref(ctx.system, tenantId, appId)
    private val tables = RuntimeDb.tables(ctx.system, AgentRuntimeDispatchers(ctx.system))

    private var status = goal.status
    private var index = 0
    private var liveRun = Option.empty[String]
    /** True while the loop stands at a step boundary because the goal is paused. */
    private var waiting = false
    private var paused = false
    private var blocked = false
    private var ended = false
    private var notes = Vector.empty[String]
    private var passed = Vector.empty[String]
    private var lastAnswer = ""
    /** The stores and pushes of the goal's changes, one after another. */
    private var writes: Future[Unit] = Future.unit

    def behavior: Behavior[Msg] =
      Behaviors.receiveMessage {
        case Begin =>
          save(GoalUpdate(status = Some(GoalStatus.Running.text), currentStepIds = Some(List(steps.head.id)), activeRunIds = Some(Nil),
            progressJson = Some(progress("")), escalateActions = Some(Nil), reason = Some("")))
          writes.foreach(_ => started.trySuccess(Loop.StatusReply(true, s"started $goalId")))
          next()
          Behaviors.same
        case Landed(i, Success(r)) if r.status == "accepted" =>
          if ended then cancelRun(r.targetId, "goal ended")
          else
            liveRun = Some(r.targetId)
            notes = Vector.empty
            save(GoalUpdate(currentStepIds = Some(List(steps(i).id)), activeRunIds = Some(List(r.targetId))))
            child(r.targetId, "running", None)
            ctx.pipeToSelf(session.ask[Either[String, String]](SessionEntity.Cmd.AwaitRun(r.targetId, _))(using RunWait))(Ended(r.targetId, _))
          Behaviors.same
        case Landed(_, Success(r)) if r.status == "busy" =>
          ctx.pipeToSelf(session.ask[Either[String, String]](SessionEntity.Cmd.AwaitRun(r.targetId, _))(using RunWait))(_ => Freed)
          Behaviors.same
        case Landed(i, outcome) =>
          block("run_failed", s"step ${steps(i).id} did not start: ${outcome.fold(_.toString, _.detail)}")
          Behaviors.same
        case Freed =>
          next()
          Behaviors.same
        case Ended(runId, result) =>
          liveRun = None
          if !ended then stepEnded(runId, result)
          Behaviors.same
        case Poll =>
          ctx.pipeToSelf(meta.ask[Either[String, GoalItem]](MetaEntity.Cmd.GoalStatus(goalId, _)))(Polled(_))
          Behaviors.same
        case Polled(outcome) =>
          if blocked && !ended then escalationAnswer(outcome)
          Behaviors.same
        case Control(op, replyTo) =>
          replyTo ! control(op)
          Behaviors.same
        case Steer(note, replyTo) =>
          replyTo ! (
            if ended then SteerAck.Rejected(s"goal $goalId is $status")
            else if note.trim.isEmpty then SteerAck.Rejected("the note is empty")
            else
              notes = notes :+ note.trim
              SteerAck.Accepted)
          Behaviors.same
        case Fail(replyTo) =>
          if !blocked || ended then replyTo ! MetaEntity.StatusResult(false, s"goal $goalId is not blocked")
          else
            ended = true
            save(GoalUpdate(status = Some(GoalStatus.Failed.text), escalateActions = Some(Nil)))
            writes.foreach(_ => replyTo ! MetaEntity.StatusResult(true, s"goal $goalId failed"))
            stop()
          Behaviors.same
        case Gone(error) =>
          // The goal was deleted, or ended by someone else: the loop ends with it.
          if !ended then
            ended = true
            liveRun.foreach(cancelRun(_, "goal gone"))
          started.trySuccess(Loop.StatusReply(false, error))
          stop()
          Behaviors.same
        case Stop =>
          WorkloadHub.release(WorkId.goal(goalId))
          Behaviors.stopped
      }

    // ── Steps ───────────────────────────────────────────────────────────────

    /** At a step boundary: waits while paused, else starts the current step, or ends the goal after the last. */
    private def next(): Unit =
      if ended || blocked then ()
      else if paused then waiting = true
      else if index >= steps.size then
        ended = true
        save(GoalUpdate(status = Some(GoalStatus.Passed.text), currentStepIds = Some(Nil), activeRunIds = Some(Nil),
          progressJson = Some(progress("")), resultSummary = Some(lastAnswer)))
        stop()
      else
        waiting = false
        val step = steps(index)
        val i = index
        ctx.pipeToSelf(session.ask[RouteResult](SessionEntity.Cmd.StartRun(prompt(step, i), agentOf(step), Some(goalId), Some(step.id), None, _)))(
          Landed(i, _))

    private def stepEnded(runId: String, result: Try[Either[String, String]]): Unit =
      val step = steps(index)
      result match
        case Success(Right(text)) =>
          val (body, verdict) = GoalVerdict.split(text)
          child(runId, "completed", Some(body))
          verdict match
            case Some(v) if GoalVerdict.passes(v) =>
              passed = passed :+ step.id
              lastAnswer = body
              index += 1
              if index < steps.size then
                save(GoalUpdate(currentStepIds = Some(List(steps(index).id)), activeRunIds = Some(Nil), progressJson = Some(progress(""))))
              next()
            case Some(v) => block("verdict", s"step ${step.id} did not pass: $v")
            case None    => block("no_verdict", s"step ${step.id} ended without a verdict")
        case Success(Left(error)) =>
          child(runId, "failed", Some(error))
          block("run_failed", s"step ${step.id} failed: $error")
        case Failure(e) =>
          block("run_failed", s"step ${step.id} failed: $e")

    /** Blocks the goal with an escalation and waits for its answer. */
    private def block(kind: String, reason: String): Unit =
      blocked = true
      paused = false
      waiting = false
      save(GoalUpdate(status = Some(GoalStatus.Blocked.text), activeRunIds = Some(Nil), escalateActions = Some(List("resume", "fail")),
        reason = Some(reason), progressJson = Some(progress(kind))))
      writes.foreach(_ => ctx.system.scheduler.scheduleOnce(LoopHub.EscalationPoll, () => self ! Poll))

    /** `running` (EscalateResume) runs the blocked step again; `failed` or `cancelled` ends the loop. */
    private def escalationAnswer(outcome: Try[Either[String, GoalItem]]): Unit =
      outcome match
        case Success(Right(g)) if g.status == GoalStatus.Running.text =>
          blocked = false
          save(GoalUpdate(progressJson = Some(progress("")), reason = Some("")))
          next()
        case Success(Right(g)) if GoalWatch.isTerminal(g.status) =>
          ended = true
          status = g.status
          push()
          stop()
        case Success(Left(error)) => ctx.self ! Gone(error)
        case _ => ctx.scheduleOnce(LoopHub.EscalationPoll, ctx.self, Poll)

    private def control(op: Op): ControlAck =
      op match
        case _ if ended => ControlAck.Failed(s"goal $goalId is $status")
        case Op.Cancel(reason) =>
          ended = true
          liveRun.foreach(cancelRun(_, reason))
          save(GoalUpdate(status = Some(GoalStatus.Cancelled.text), activeRunIds = Some(Nil), reason = Some(reason)))
          stop()
          ControlAck.Accepted
        case _ if blocked => ControlAck.Failed(s"goal $goalId is blocked: answer its escalation first")
        case Op.Pause if paused => ControlAck.Failed(s"goal $goalId is already paused")
        case Op.Pause =>
          paused = true
          save(GoalUpdate(status = Some(GoalStatus.Paused.text)))
          ControlAck.Accepted
        case Op.Resume if !paused => ControlAck.Failed(s"goal $goalId is not paused")
        case Op.Resume =>
          paused = false
          save(GoalUpdate(status = Some(GoalStatus.Running.text)))
          if waiting then next()
          ControlAck.Accepted

    // ── The step's run ──────────────────────────────────────────────────────

    /**
     * What a step run is asked: the goal, the step and its task on lines of their own, the user's
     * notes, and how to end the answer with a verdict line.
     */
    private def prompt(step: WorkflowSnapshot.Node, i: Int): String =
      (Vector(s"Goal \"${goal.name}\": ${goal.statement}") ++ goal.acceptance.map(a => s"Acceptance: $a") ++
        Vector(s"Step ${i + 1} of ${steps.size} (${step.use}):", step.task.getOrElse(step.use)) ++
        notes.map(n => s"Note from the user: $n") ++
        Vector("Do this step now. If it cannot be done, or its result does not meet the acceptance, say why and end your answer " +
          "with the line `Verdict: failed`. Otherwise end your answer with this line:", "Verdict: passed")).mkString("\n")

    /** The team member that does the step: the one its `agent` names (by name or role), else the one whose role is its `use`. */
    private def agentOf(step: WorkflowSnapshot.Node): Option[String] =
      step.agent.flatMap(a => members.find(m => m.name.equalsIgnoreCase(a) || m.teamRole.equalsIgnoreCase(a)))
        .orElse(members.find(_.teamRole.equalsIgnoreCase(step.use)))
        .map(_.agentId)

    private def cancelRun(runId: String, reason: String): Unit =
      session.ask[RouteResult](SessionEntity.Cmd.Route(Command.CancelRun(sessionId, runId, reason), _)).failed
        .foreach(e => log.warn("goal {}: run {} not cancelled: {}", goalId, runId, e.toString))

    private def child(runId: String, runStatus: String, summary: Option[String]): Unit =
      val step = steps(index)
      WorkloadHub.childWork(ChildWork(sessionId, ChildWorkRow(WorkKind.Step, WorkId.run(runId), Some(WorkId.goal(goalId)), step.use,
        runStatus, summary.map(_.linesIterator.take(1).mkString.take(200)), summary.map(_.take(2000)), Some(goalId), Some(step.id))))

    // ── Storing and pushing ─────────────────────────────────────────────────

    private def progress(escalateKind: String): String = GoalProgress(passed.toList, steps.size, escalateKind).json

    /** Stores the change, then pushes the goal's snapshot; a goal that is gone ends the loop. */
    private def save(update: GoalUpdate): Unit =
      update.status.foreach(status = _)
      writes = writes.flatMap { _ =>
        meta.ask[Either[String, GoalItem]](MetaEntity.Cmd.UpdateGoal(goalId, update, _)).flatMap {
          case Left(error) =>
            started.trySuccess(Loop.StatusReply(false, error))
            self ! Gone(error)
            Future.unit
          case Right(_) => snapshot()
        }
      }.recover { case e => log.warn("goal {}: change not stored: {}", goalId, e.toString) }

    /** Pushes the goal's stored snapshot. */
    private def push(): Unit =
      writes = writes.flatMap(_ => snapshot()).recover { case e => log.warn("goal {}: snapshot not pushed: {}", goalId, e.toString) }

    private def snapshot(): Future[Unit] =
      tables.read(_.goals.byId(goalId)).flatMap {
        case None => Future.unit
        case Some(row) =>
          GoalMembers.json(tables, row.teamId).flatMap(members =>
            GoalNotify.live(ctx.system, GoalNotify.event(row, GoalWatch.uiPhase(row.status), members)))
      }

    /** Stops the loop once its last change is stored and pushed. */
    private def stop(): Unit = writes.onComplete(_ => self ! Stop)

  private type GoalUpdate = MetaEntity.GoalUpdate
  private val GoalUpdate = MetaEntity.GoalUpdate
