package ai.fenvatra.agent.shard.session

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.cluster.sharding.typed.ClusterShardingSettings
import org.apache.pekko.cluster.sharding.typed.scaladsl.{ClusterSharding, Entity, EntityRef, EntityTypeKey}

/**
 * The session entities: one Cluster Sharding entity per chat session, started on a system with its
 * first ref. An entity holds its live run, the run's pending approvals and questions and the
 * follow-up queue in memory, so it is never passivated for being idle.
 */
object SessionShard:
  val TypeKey: EntityTypeKey[SessionEntity.Cmd] = EntityTypeKey[SessionEntity.Cmd]("session")

  def ref(system: ActorSystem[?], sessionId: String): EntityRef[SessionEntity.Cmd] =
    val sharding = ClusterSharding(system)
    sharding.init(Entity(TypeKey)(ctx => SessionEntity(ctx.entityId))
      .withSettings(ClusterShardingSettings(system).withNoPassivationStrategy()))
    sharding.entityRefFor(TypeKey, sessionId)
