package ai.fenvatra.agent.workload

import ai.fenvatra.agent.bridge.meta.notifyScheduledJobLive
import ai.fenvatra.agent.channel.RouteResult
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard, ScheduledJobItem, ScheduledJobRunItem}
import ai.fenvatra.agent.shard.session.{SessionEntity, SessionShard}
import org.apache.pekko.actor.typed.{ActorSystem, Scheduler}
import org.apache.pekko.cluster.sharding.typed.scaladsl.EntityRef
import org.apache.pekko.util.Timeout
import org.slf4j.LoggerFactory

import java.time.{Clock, Instant}
import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/**
 * Fires scheduled jobs: the scheduler fires each active job once its next firing time has come,
 * and `fireNow` fires one on request. A firing lands the job's prompt as a run of the run loop in
 * the job's session (a `session_loop` job), or in a new session of its project when it has none,
 * by the agent its target names (`targetKind` `agent`, `targetRef` the agent id). The firing is
 * recorded in the job's runs (its session, run, status and end), reported to
 * `WorkloadHub.onFireLanded`, and pushed to the job's session as a task update.
 */
object JobScheduler:
  private val log = LoggerFactory.getLogger("ai.fenvatra.agent.workload.JobScheduler")
  /** How often the scheduler looks for due jobs. */
  private val Tick = 1.second
  private given Timeout = Timeout(20.seconds)
  /** How long a firing waits for its run, and for a live run of its session to end first. */
  private val RunWait = Timeout(6.hours)

  /** Starts firing the due jobs of `system`, as seen on `clock`, until the system terminates. */
  private[workload] def start(system: ActorSystem[?], clock: Clock): Unit =
    given ExecutionContext = system.executionContext
    val busy = AtomicBoolean(false)
    system.scheduler.scheduleWithFixedDelay(Tick, Tick)(() =>
      if busy.compareAndSet(false, true) then
        fireDue(system, clock.instant()).onComplete { outcome =>
          outcome.failed.foreach(e => log.warn("scheduled jobs not fired: {}", e.toString))
          busy.set(false)
        })

  /** Fires job `jobId` of `meta`'s tenant and app now: its run row once the prompt became a run, or why it did not fire. */
  def fireNow(system: ActorSystem[?], meta: EntityRef[MetaEntity.Cmd], jobId: String): Future[Either[String, ScheduledJobRunItem]] =
    given ExecutionContext = system.executionContext
    meta.ask[Either[String, MetaEntity.ScheduledJobFire]](MetaEntity.Cmd.FireScheduledJob(jobId, Instant.now(), due = false, _)).flatMap {
      case Left(err)  => Future.successful(Left(err))
      case Right(fire) => land(system, meta, fire)
    }

  /** Records a firing of each job due at `at`; their runs land on their own. */
  private def fireDue(system: ActorSystem[?], at: Instant): Future[Unit] =
    given ExecutionContext = system.executionContext
    RuntimeDb.tables(system, AgentRuntimeDispatchers(system)).read(_.jobs.due(at)).flatMap { due =>
      Future.traverse(due) { (jobId, tenantId, appId) =>
        val meta = MetaShard.ref(system, tenantId, appId)
        meta.ask[Either[String, MetaEntity.ScheduledJobFire]](MetaEntity.Cmd.FireScheduledJob(jobId, at, due = true, _)).map {
          case Left(err)  => log.debug("scheduled job {} not fired: {}", jobId, err)
          case Right(fire) => land(system, meta, fire)
        }
      }.map(_ => ())
    }

  /** Lands a recorded firing as a run and records the run; its end is recorded when it comes. */
  private def land(system: ActorSystem[?], meta: EntityRef[MetaEntity.Cmd], fire: MetaEntity.ScheduledJobFire): Future[Either[String, ScheduledJobRunItem]] =
    given ExecutionContext = system.executionContext
    given Scheduler = system.scheduler
    given ActorSystem[?] = system
    val job = fire.job
    val prompt = job.promptText.getOrElse("")
    def record(sessionId: Option[String], runId: Option[String], status: String, summary: Option[String], error: Option[String],
        finished: Boolean): Future[Either[String, ScheduledJobRunItem]] =
      meta.ask[Either[String, ScheduledJobRunItem]](MetaEntity.Cmd.UpdateScheduledJobRun(fire.runRowId, sessionId, runId, status,
        summary, error, finished, _))
    val landed = for
      sessionId <- sessionOf(system, meta, job)
      runId <- startRun(system, sessionId, prompt, Option.when(job.targetKind == "agent")(job.targetRef).flatten, s"scheduled:${job.id}")
      row <- record(Some(sessionId), Some(runId), "running", None, None, finished = false)
    yield
      WorkloadHub.landed(FireLanded(WorkId.run(runId), sessionId, None, prompt))
      notifyScheduledJobLive(meta, job.id, job.status).failed.foreach(e => log.warn("task update of job {} not pushed: {}", job.id, e.toString))
      SessionShard.ref(system, sessionId).ask[Either[String, String]](SessionEntity.Cmd.AwaitRun(runId, _))(using RunWait)
        .recover { case e => Left(e.toString) }
        .foreach {
          case Right(text) => record(None, None, "completed", Some(text.take(2000)), None, finished = true)
          case Left(error) => record(None, None, "failed", None, Some(error), finished = true)
        }
      row
    landed.recoverWith { case e =>
      val error = Option(e.getMessage).getOrElse(e.toString)
      record(None, None, "failed", None, Some(error), finished = true).map(_ => Left(error))
    }

  /** The job's session, or a new session of its project for a job that has none. */
  private def sessionOf(system: ActorSystem[?], meta: EntityRef[MetaEntity.Cmd], job: ScheduledJobItem)(using ExecutionContext): Future[String] =
    if job.sessionId.nonEmpty then Future.successful(job.sessionId)
    else
      meta.ask[Either[String, MetaEntity.CreateSessionResult]](MetaEntity.Cmd.CreateSession(
        job.projectId.getOrElse(Tenancy.DefaultProjectId), job.title.orElse(Some(job.cronExpr)), Some("scheduled"), None, _))
        .flatMap(_.fold(e => Future.failed(IllegalStateException(e)), r => Future.successful(r.sessionId)))

  /** Starts a run of `text` in the session, after the session's live run (if any) has ended; its run id. */
  private def startRun(system: ActorSystem[?], sessionId: String, text: String, agentId: Option[String], trigger: String)
      (using ExecutionContext): Future[String] =
    val session = SessionShard.ref(system, sessionId)
    session.ask[RouteResult](SessionEntity.Cmd.StartRun(text, agentId, None, None, Some(trigger), _)).flatMap { r =>
      r.status match
        case "accepted" => Future.successful(r.targetId)
        case "busy" =>
          session.ask[Either[String, String]](SessionEntity.Cmd.AwaitRun(r.targetId, _))(using RunWait)
            .flatMap(_ => startRun(system, sessionId, text, agentId, trigger))
        case _ => Future.failed(IllegalStateException(r.detail))
    }
