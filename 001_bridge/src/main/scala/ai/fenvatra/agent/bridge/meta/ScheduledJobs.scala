/*
 * Pushes a task-update event for a changed scheduled job into its chat session, and turns
 * scheduled-job and job-run records into circe JSON objects. The push first asks the meta entity
 * for the job by id. If the job names a session, it then asks that session's shard entity to
 * append a live event built from the job and the caller's status. Both asks rely on the given
 * Timeout and Scheduler, and the ActorSystem locates the session shard. The two shapers are pure
 * and separate from the push.
 */
package ai.fenvatra.agent.bridge.meta

import ai.fenvatra.agent.shard.meta.MetaEntity
import ai.fenvatra.agent.shard.meta.MetaEntity.Cmd.*
import ai.fenvatra.agent.shard.session.SessionEntity
import ai.fenvatra.agent.shard.session.SessionShard
import ai.fenvatra.agent.shard.session.SessionEntity.Cmd as SessionCmd
import ai.fenvatra.agent.tool.taskUpdatedEvent
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.RecipientRef
import org.apache.pekko.actor.typed.scaladsl.AskPattern.Askable
import org.apache.pekko.util.Timeout
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
/**
 * Top-level lazy logger, created on first use; only the failed-lookup branch writes to it.
 */
lazy val log = LoggerFactory.getLogger("ai.fenvatra.agent.bridge.meta.ScheduledJobs")

/// Reads scheduled-job state from the meta shard and shapes it as JSON,
/// plus the live-event push logic for scheduled-job mutations.

// ============================================================================
// Live-event push
// ============================================================================

/// Fetch the freshly-mutated job and push a `task_updated` event into
/// the originating chat session. No-op for jobs without a `sessionId`.
def notifyScheduledJobLive(
    meta: RecipientRef[MetaEntity.Cmd],
    id: String,
    status: String
)(using ExecutionContext, Timeout, org.apache.pekko.actor.typed.Scheduler, ActorSystem[?]): Future[Unit] =
  // The event carries the status argument, not the stored job's own status, so callers decide what
  // status is reported.
  meta
    .ask[Either[String, ai.fenvatra.agent.shard.meta.ScheduledJobItem]](reply =>
      GetScheduledJob(id, reply)
    )
    .flatMap {
      // Only a Left reply is absorbed here: it is logged and the returned Future still succeeds.
      // An ask timeout or a failed append still fails the Future.
      case Left(err) =>
        log.error("GetScheduledJob after mutation failed id={}: {}", id, err)
        Future.unit
      // An empty sessionId string means no chat session to notify.
      case Right(job) if job.sessionId.isEmpty => Future.unit
      case Right(job) =>
        // The append reply is discarded; callers learn only whether the push completed.
        SessionShard
          .ref(summon[ActorSystem[?]], job.sessionId)
          .ask[SessionEntity.AppendReply](reply => SessionCmd.Live(taskUpdatedEvent(job, status), None, None, reply))
          .map(_ => ())
    }

// ============================================================================
// JSON shapers
// ============================================================================

def scheduledJobJson(j: ai.fenvatra.agent.shard.meta.ScheduledJobItem): io.circe.Json =
  import io.circe.syntax.*
  import io.circe.Json
  // Keys are written literally, so renaming one changes the JSON consumers receive.
  Json.obj(
    "id"         -> j.id.asJson,
    "kind"       -> j.kind.asJson,
    "status"     -> j.status.asJson,
    "sessionId"  -> j.sessionId.asJson,
    "projectId"  -> j.projectId.asJson,
    "cronExpr"   -> j.cronExpr.asJson,
    "timezone"   -> j.timezone.asJson,
    "nextFireAt" -> j.nextFireAt.asJson,
    "title"      -> j.title.asJson,
    "promptText" -> j.promptText.asJson,
    "targetKind" -> j.targetKind.asJson,
    "targetRef"  -> j.targetRef.asJson
  )

def scheduledJobRunJson(r: ai.fenvatra.agent.shard.meta.ScheduledJobRunItem): io.circe.Json =
  import io.circe.syntax.*
  // Run records carry both their own id and a separate runId, each encoded as given.
  io.circe.Json.obj(
    "id"         -> r.id.asJson,
    "jobId"      -> r.jobId.asJson,
    "sessionId"  -> r.sessionId.asJson,
    "status"     -> r.status.asJson,
    "startedAt"  -> r.startedAt.asJson,
    "finishedAt" -> r.finishedAt.asJson,
    "summary"    -> r.summary.asJson,
    "error"      -> r.error.asJson,
    "runId"      -> r.runId.asJson
  )
