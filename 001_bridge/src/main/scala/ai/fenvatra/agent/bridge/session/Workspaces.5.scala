// This excerpt of the Workspaces class holds the session-facing operations: building a
// session's JSON summary, listing sessions for a command, and sending title, summary and
// status updates to the metadata shard. It relies on the following member declared elsewhere:
//   def sessionsByHash(): ConcurrentHashMap[String, Sessions]
package ai.fenvatra.agent.bridge.session

import org.apache.pekko.actor.typed.Scheduler
import org.apache.pekko.util.Timeout
import io.circe._
import io.circe.syntax._
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import ai.fenvatra.agent.runtime.db.Tenancy
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._

final class Workspaces:

  /**
   * Build a `{id, title, status, updatedAt, workspaceId, startupMode}` Json object
   * from a MetaEntity.SessionSummary.
   */
  def sessionSummaryJson(s: MetaEntity.SessionSummary): Json =
    Json.obj(
      "id"          -> s.id.asJson,
      "title"       -> s.title.asJson,
      "status"      -> s.status.asJson,
      "updatedAt"   -> s.updatedAt.asJson,
      "workspaceId" -> s.workspaceId.asJson,
      "startupMode" -> s.startupMode.asJson)

  /**
   * Blank or whitespace-only args list every workspace; anything else is treated as one workspace
   * hash.
   */
  def listSessionsForCommandAsync(args: String): Future[List[Info]] =
    val trimmed = args.trim
    if trimmed.nonEmpty then
      // A single workspace, addressed by its hash with an optional "workspace:" prefix
      val hash = trimmed.stripPrefix("workspace:")
      // ConcurrentHashMap.get returns null for a missing key, hence the Option wrap. An unknown
      // hash yields an empty list rather than a failure.
      Option(sessionsByHash().get(hash)) match
        case Some(s) => s.listInfosAsync()
        case None => Future.successful(Nil)
    else
      given ExecutionContext = bridgeCommands
      // Future.sequence fails the whole listing if any one workspace's listing fails. Entries are
      // concatenated in the map's iteration order, which ConcurrentHashMap does not define.
      Future.sequence(sessionsByHash().values().asScala.toList.map(_.listInfosAsync())).map(_.flatten)

  def setSessionTitleAsync(sessionId: String, title: String, tenantId: Option[String] = None, appId: Option[String] = None, resultName: String = "SetSessionTitle"): Future[Unit] =
    given Timeout = Timeout(15.seconds)
    given scheduler: Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    val t = title.trim
    // A blank title is rejected before the shard is contacted. Only the trimmed title is stored
    // and echoed back.
    if t.isEmpty then
      Future.successful(writer.commandResult(resultName, "title required", status = "error", sessionId = Some(sessionId)))
    else
      // An empty-string tenant or app id falls back to the default, the same as None.
      val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
      val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
      MetaShard.ref(system, tid, aid).ask[MetaEntity.StatusResult](reply =>
        MetaEntity.Cmd.SetSessionTitle(sessionId, t, reply)
      ).map { r =>
        if r.ok then writer.commandResult(resultName, s"""Title -> "$t"""", sessionId = Some(sessionId), title = Some(t))
        else writer.commandResult(resultName, r.detail, status = "error", sessionId = Some(sessionId))
      }.recover { case e =>
        writer.commandResult(resultName, s"title failed: ${e.getMessage}", status = "error", sessionId = Some(sessionId))
      }

  /**
   * Unlike the title, the summary is neither trimmed nor checked for emptiness before it is sent.
   */
  def setSessionSummaryAsync(sessionId: String, summary: String, tenantId: Option[String] = None, appId: Option[String] = None): Future[Unit] =
    given Timeout = Timeout(15.seconds)
    given scheduler: Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid).ask[MetaEntity.StatusResult](reply =>
      MetaEntity.Cmd.SetSessionSummary(sessionId, summary, reply)
    ).map { r =>
      if r.ok then writer.commandResult("SetSessionSummary", "ok", sessionId = Some(sessionId))
      else writer.commandResult("SetSessionSummary", r.detail, status = "error", sessionId = Some(sessionId))
    }.recover { case e =>
      writer.commandResult("SetSessionSummary", s"summary failed: ${e.getMessage}", status = "error", sessionId = Some(sessionId))
    }

  def updateSessionStatusAsync(sessionId: String, status: String, tenantId: Option[String] = None, appId: Option[String] = None): Future[Unit] =
    given Timeout = Timeout(15.seconds)
    given scheduler: Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid).ask[MetaEntity.StatusResult](reply =>
      MetaEntity.Cmd.UpdateSessionStatus(sessionId, status, reply)
    ).map { r =>
      // On success the reply echoes the requested status as its message.
      if r.ok then writer.commandResult("UpdateSessionStatus", status, sessionId = Some(sessionId))
      else writer.commandResult("UpdateSessionStatus", r.detail, status = "error", sessionId = Some(sessionId))
    }.recover { case e =>
      writer.commandResult("UpdateSessionStatus", s"update failed: ${e.getMessage}", status = "error", sessionId = Some(sessionId))
    }

  private def scheduler1: Scheduler = system.scheduler

  private def scheduler2: Scheduler = system.scheduler

  private def scheduler3: Scheduler = system.scheduler

  private def scheduler4: Scheduler = system.scheduler

  private def givenExecutionContext6: ExecutionContext = bridgeCommands

  private def scheduler5: Scheduler = system.scheduler

  private def scheduler6: Scheduler = system.scheduler

  private def scheduler7: Scheduler = system.scheduler

  private def scheduler8: Scheduler = system.scheduler

  private def scheduler9: Scheduler = system.scheduler

  private def scheduler10: Scheduler = system.scheduler

  private def scheduler11: Scheduler = system.scheduler
