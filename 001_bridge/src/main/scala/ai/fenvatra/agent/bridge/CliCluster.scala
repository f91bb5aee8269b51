package ai.fenvatra.agent.bridge

import org.apache.pekko.actor.Address
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.cluster.typed.Cluster
import org.apache.pekko.cluster.typed.Leave

import scala.jdk.CollectionConverters._
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds this node's cluster state as a plain string and a cache of peer nodes keyed by address
 * string. The self address is read once, at construction.
 */
class CliCluster(system: ActorSystem[_]) {
  private val cluster = Cluster(system)
  private val nodeCache = new ConcurrentHashMap[String, NodeInfo]()
  private val selfAddress: Address = cluster.selfMember.address
  private val clusterState: java.util.concurrent.atomic.AtomicReference[String] =
    new java.util.concurrent.atomic.AtomicReference("joining")

  def selfRole: String = "cli"
  def selfAddressStr: String = selfAddress.toString
  def state: String = clusterState.get()
  /**
   * Builds a new list from the concurrent map, so updates made while copying may or may not
   * appear.
   */
  def nodes: List[NodeInfo] = nodeCache.values().asScala.toList
  /**
   * Counts every cached entry, whatever its status.
   */
  def activeNodeCount: Int = nodeCache.size()

  def join(): Unit = {
    clusterState.set("joining")
  }

  def leave(): Unit = {
    clusterState.set("leaving")
    cluster.manager.tell(Leave(selfAddress))
  }

  def subscribeToEvents(listener: ClusterEventListener): Unit = {
    clusterState.set("up")
  }

  def updateNodeInfo(address: String, info: NodeInfo): Unit = {
    nodeCache.put(address, info)
  }

  def removeNode(address: String): Unit = {
    nodeCache.remove(address)
  }
}
