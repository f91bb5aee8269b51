/*
 * Records session title and status changes by asking a meta shard entity for the configured tenant
 * and app, and returns a Future. Both setters use the same ask pattern with a 15-second timeout
 * and the system scheduler, and pass the reply through okOrFail.
 */
package ai.fenvatra.agent.bridge.meta

import ai.fenvatra.agent.bridge.session.SessionMeta
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.*

// ===========================================================================
// SessionMeta → MetaShard：会话元数据（标题/状态）经显式分片实体持久化
//   setTitle/setStatus → MetaShard(tenant, appId)
// ===========================================================================

/** 由 [[ai.fenvatra.agent.shard.meta.MetaShard]] 支撑的 [[SessionMeta]]。 */
final class MetaSessionMeta(
  system: ActorSystem[?],
  tenantId: String = Tenancy.DefaultTenant,
  appId: String = Tenancy.DefaultAppId
)(using ExecutionContext) extends SessionMeta:

  /**
   * If the entity does not reply within 15 seconds, the returned Future fails with a timeout.
   */
  private given Timeout = Timeout(15.seconds)
  private given org.apache.pekko.actor.typed.Scheduler = system.scheduler

  override def setTitle(sessionId: String, title: String): Future[Unit] =
    // The entity is addressed by tenant and app only, and the session id travels inside the
    // command.
    MetaShard.ref(system, tenantId, appId).ask[MetaEntity.StatusResult] { reply =>
      MetaEntity.Cmd.SetSessionTitle(sessionId, title, reply)
    }.flatMap(okOrFail)

  override def setStatus(sessionId: String, status: String): Future[Unit] =
    MetaShard.ref(system, tenantId, appId).ask[MetaEntity.StatusResult] { reply =>
      MetaEntity.Cmd.UpdateSessionStatus(sessionId, status, reply)
    }.flatMap(okOrFail)

  /**
   * A reply whose ok is false becomes a failed Future, with detail as the exception message, so
   * callers see rejections as failures.
   */
  private def okOrFail(r: MetaEntity.StatusResult): Future[Unit] =
    if r.ok then Future.unit
    else Future.failed(new IllegalStateException(r.detail))
