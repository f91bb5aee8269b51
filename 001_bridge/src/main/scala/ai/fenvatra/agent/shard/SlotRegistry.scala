package ai.fenvatra.agent.shard

import org.apache.pekko.actor.typed.ActorSystem

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of the workspace slots hosted in this process: each slot id (`workspace:<id>`) maps to
 * the node that hosts it (the actor system's address) and to its on-disk root when it has one. An
 * id given without a `kind:` prefix is taken as a workspace id.
 */
object SlotRegistry:
  private final case class Slot(node: String, root: Option[Path])

  private val slots = new ConcurrentHashMap[String, Slot]()

  /** Registers (or re-registers) the slot as hosted by `system`'s node, with its root. */
  def registerSlot(system: ActorSystem[?], slotId: String, workspacePath: Option[Path]): Unit =
    slots.put(key(slotId), Slot(node(system), workspacePath.map(_.toAbsolutePath.normalize)))

  /** Drops the slot when `system`'s node hosts it. */
  def unregisterSlot(system: ActorSystem[?], slotId: String): Unit =
    val k = key(slotId)
    Option(slots.get(k)).filter(_.node == node(system)).foreach(slots.remove(k, _))

  /** True when `system`'s node hosts the workspace with this bare hash. */
  def hostsWorkspace(system: ActorSystem[?], hash: String): Boolean =
    Option(slots.get(key(hash))).exists(_.node == node(system))

  /** The root path registered for the slot. */
  def slotRoot(slotId: String): Option[String] =
    Option(slots.get(key(slotId))).flatMap(_.root).map(_.toString)

  private def key(slotId: String): String =
    val id = slotId.trim
    if id.contains(':') then id else s"workspace:$id"

  private def node(system: ActorSystem[?]): String = system.address.toString
