package ai.fenvatra.agent.shard.checkpoint

import org.apache.pekko.actor.typed.{ActorSystem, DispatcherSelector}
import org.apache.pekko.cluster.sharding.typed.scaladsl.{ClusterSharding, Entity, EntityRef, EntityTypeKey}

/**
 * The checkpoint entities: one Cluster Sharding entity per workspace slot, with the slot id
 * (`workspace:<hash>`) as its id. The entity type is started on a system with its first ref. The
 * entities run on the file-system dispatcher, since each command reads or writes files.
 */
object CheckpointShard:
  val TypeKey: EntityTypeKey[CheckpointEntity.Cmd] = EntityTypeKey[CheckpointEntity.Cmd]("checkpoint")

  /** The checkpoint entity of workspace slot `slotId`. */
  def ref(system: ActorSystem[?], slotId: String): EntityRef[CheckpointEntity.Cmd] =
    val sharding = ClusterSharding(system)
    // `init` starts the entity type once per system and is a lookup after that.
    sharding.init(Entity(TypeKey)(ctx => CheckpointEntity(ctx.entityId))
      .withEntityProps(DispatcherSelector.fromConfig("fast.dispatch.fs")))
    sharding.entityRefFor(TypeKey, slotId)
