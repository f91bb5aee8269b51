package ai.fenvatra.agent.tool

import ai.fenvatra.agent.shard.meta.ScheduledJobItem
import io.circe.Json

/** The `TaskUpdated` event that tells a session a scheduled job of it changed to `status`. */
def taskUpdatedEvent(job: ScheduledJobItem, status: String): Json =
  Json.obj(
    "type" -> Json.fromString("TaskUpdated"),
    "taskId" -> Json.fromString(job.id),
    "kind" -> Json.fromString("scheduled_job"),
    "status" -> Json.fromString(status),
    "title" -> Json.fromString(job.title.getOrElse(job.cronExpr)),
    "detail" -> Json.fromString(job.nextFireAt.fold(s"${job.cronExpr} (${job.timezone})")(next => s"next run $next"))
  )
