/*
 * Registry of live bridge connections keyed by a random UUID, plus a map from session id to the
 * set of connection ids attached to it. Both maps are concurrent, so hosts can add, attach and
 * remove from different threads. Removing a connection closes it and strips its id from every
 * session set, but the emptied sets stay in the map.
 */
package ai.fenvatra.agent.bridge.host

import java.io.*
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters.*

/** Shared connection / attachment bookkeeping for active bridge hosts. */
final class Connections:
  private val connections  = new ConcurrentHashMap[String, BridgeConnection]()
  private val attachments  = new ConcurrentHashMap[String, java.util.Set[String]]() // sessionId → connIds

  def add(in: InputStream, out: OutputStream, closeable: java.io.Closeable): BridgeConnection =
    val c = BridgeConnection(
      id = java.util.UUID.randomUUID().toString,
      in = in,
      outStream = out,
      closeable = closeable
    )
    connections.put(c.id, c)
    c

  def get(id: String): Option[BridgeConnection] = Option(connections.get(id))

  def all: List[BridgeConnection] = connections.values().asScala.toList

  def helloed: List[BridgeConnection] = all.filter(_.helloOk)

  /**
   * Returns the count of connections still registered, even when the id was unknown.
   */
  def remove(id: String): Int =
    Option(connections.remove(id)).foreach { c =>
      c.closeQuietly()
      attachments.values().forEach(_.remove(id))
      detachAll(id)
    }
    connections.size

  /** Number of helloed connections. */
  def activeLeaseCount(): Int = helloed.size

  def markHello(id: String, clientId: String, clientKind: String): Unit =
    get(id).foreach { c =>
      c.clientId = Some(clientId)
      c.clientKind = Some(clientKind)
      c.helloOk = true
      c.touch()
    }

  def attach(sessionId: String, connectionId: String): Unit =
    attachments.computeIfAbsent(sessionId, _ => ConcurrentHashMap.newKeySet[String]()).add(connectionId)

  def detach(sessionId: String, connectionId: String): Unit =
    Option(attachments.get(sessionId)).foreach(_.remove(connectionId))

  def detachAll(connectionId: String): Unit =
    attachments.values().forEach(_.remove(connectionId))

  def attached(sessionId: String): List[BridgeConnection] =
    // Ids left in a session set after their connection is gone are filtered out by the get lookup.
    Option(attachments.get(sessionId)).toList.flatMap(_.asScala.toList).flatMap(get)

  def attachedSessions(connectionId: String): List[String] =
    attachments.asScala.collect:
      case (sid, set) if set.contains(connectionId) => sid
    .toList

  /** Update heartbeat timestamp. */
  def touch(connectionId: String): Unit = get(connectionId).foreach(_.touch())

  /** Ids of helloed clients that have gone quiet for longer than `timeoutMs`. */
  def dropStale(timeoutMs: Long): List[String] =
    val now = System.currentTimeMillis()
    // With timeoutMs 30000, a heartbeat 30001 ms old is stale but one exactly 30000 ms old is not;
    // connections without hello are never reported.
    all.filter(c => c.helloOk && (now - c.lastHeartbeatAt) > timeoutMs).map(_.id)
