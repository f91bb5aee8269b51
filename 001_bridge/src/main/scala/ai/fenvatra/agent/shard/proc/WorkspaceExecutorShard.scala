package ai.fenvatra.agent.shard.proc

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.cluster.sharding.typed.ClusterShardingSettings
import org.apache.pekko.cluster.sharding.typed.scaladsl.{ClusterSharding, Entity, EntityRef, EntityTypeKey}

/**
 * The workspace executors: one Cluster Sharding entity per workspace slot (see
 * `WorkspaceTools.slotId`), started on a system with its first ref. An executor holds live
 * processes, so it is never passivated for being idle.
 */
object WorkspaceExecutorShard:
  val TypeKey: EntityTypeKey[WorkspaceExecutorEntity.Cmd] = EntityTypeKey[WorkspaceExecutorEntity.Cmd]("workspace-executor")

  /** The executor of the workspace slot `slotId`. */
  def ref(system: ActorSystem[?], slotId: String): EntityRef[WorkspaceExecutorEntity.Cmd] =
    val sharding = ClusterSharding(system)
    // `init` starts the entity type once per system and is a lookup after that.
    sharding.init(Entity(TypeKey)(ctx => WorkspaceExecutorEntity(ctx.entityId))
      .withSettings(ClusterShardingSettings(system).withNoPassivationStrategy()))
    sharding.entityRefFor(TypeKey, slotId)
