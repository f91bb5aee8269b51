package ai.fenvatra.agent.shard.meta

import ai.fenvatra.agent.runtime.db.Tenancy
import org.apache.pekko.actor.typed.{ActorSystem, DispatcherSelector}
import org.apache.pekko.cluster.sharding.typed.scaladsl.{ClusterSharding, Entity, EntityRef, EntityTypeKey}
import scala.annotation.targetName

/**
 * The Meta entities: one Cluster Sharding entity per tenant and app, with the id `<tenant>/<app>`.
 * The entity type is started on a system with its first ref. The entities run on
 * the DB dispatcher, since each command is a database transaction.
 */
object MetaShard:
  val TypeKey: EntityTypeKey[MetaEntity.Cmd] = EntityTypeKey[MetaEntity.Cmd]("meta")

  /** The Meta entity of `tenantId`/`appId`. */
  def ref(system: ActorSystem[?], tenantId: String, appId: String): EntityRef[MetaEntity.Cmd] =
    val sharding = ClusterSharding(system)
    // `init` starts the entity type once per system and is a lookup after that.
    sharding.init(Entity(TypeKey) { ctx =>
      val (tenant, app) = ctx.entityId.span(_ != '/')
      MetaEntity(tenant, app.drop(1))
    }.withEntityProps(DispatcherSelector.fromConfig("fast.dispatch.db")))
    sharding.entityRefFor(TypeKey, s"$tenantId/$appId")

  /** The Meta entity of the default tenant and app. */
  def ref(system: ActorSystem[?]): EntityRef[MetaEntity.Cmd] = ref(system, Tenancy.DefaultTenant, Tenancy.DefaultAppId)

  /** The Meta entity of `tenantId`/`appId` on the given system. */
  @targetName("refUsing")
  def ref(using system: ActorSystem[?])(tenantId: String, appId: String): EntityRef[MetaEntity.Cmd] = ref(system, tenantId, appId)
