package ai.fenvatra.agent.runtime.bus

import ai.fenvatra.agent.engine.BridgeEngineHost

import java.util.concurrent.{ConcurrentHashMap, CopyOnWriteArrayList}
import scala.util.control.NonFatal

/** A named channel of the in-process bus whose messages are of type `P`. */
final class Topic[P](val name: String):
  override def toString: String = s"Topic($name)"

/**
 * In-process publish/subscribe: handlers subscribe to a [[Topic]] and receive every payload
 * published to it afterwards, on the publishing thread, in the order they subscribed.
 */
final class Bus:
  private val handlers = new ConcurrentHashMap[Topic[?], CopyOnWriteArrayList[Any => Unit]]()

  /**
   * Delivers `payload` to every current subscriber of `topic`. A handler that throws is skipped;
   * the others still receive the payload and the publisher never sees the failure.
   */
  def publish[P](topic: Topic[P], payload: P): Unit =
    Option(handlers.get(topic)).foreach { hs =>
      hs.forEach { h =>
        try h(payload)
        catch case NonFatal(e) => System.err.println(s"[bus] ${topic.name} handler failed: ${e.getMessage}")
      }
    }

  /** Subscribes `handler` to `topic`; the returned function unsubscribes it. */
  def subscribe[P](topic: Topic[P])(handler: P => Unit): () => Unit =
    val h: Any => Unit = p => handler(p.asInstanceOf[P])
    handlers.computeIfAbsent(topic, _ => new CopyOnWriteArrayList[Any => Unit]()).add(h)
    () => { Option(handlers.get(topic)).foreach(_.remove(h)); () }

/** The bus of this process. */
object Bus:
  /** The one bus that publishers and subscribers of this process share. */
  val current: Bus = new Bus

  /**
   * Makes the host's services available to the subscribers of the bus once every one of them is
   * set: the host is published on [[Topics.HostPinned]].
   */
  def pin(host: BridgeEngineHost): Unit = current.publish(Topics.HostPinned, host)

/** The topics of the bus and the payloads they carry. */
object Topics:
  /**
   * A workspace slot changed its binding.
   *
   * @param slotId      the slot, `workspace:<hash>`
   * @param workspaceId the workspace's meta id, or its path hash when it has none
   * @param state       the binding's new state, e.g. `bound`
   */
  final case class WorkspaceBinding(slotId: String, workspaceId: String, state: String)

  /** Published when the bridge pins the host whose services engines reach. */
  val HostPinned: Topic[BridgeEngineHost] = Topic("host.pinned")

  /** Published when a workspace slot is bound to a workspace. */
  val WorkspaceBound: Topic[WorkspaceBinding] = Topic("workspace.bound")

  /** The payload of [[WorkspaceBound]]. */
  def workspaceBound(slotId: String, workspaceId: String, state: String): WorkspaceBinding =
    WorkspaceBinding(slotId, workspaceId, state)
