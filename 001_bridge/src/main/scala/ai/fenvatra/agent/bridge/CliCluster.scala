package ai.fenvatra.agent.bridge

import org.apache.pekko.actor.Address
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.cluster.typed.Cluster
import org.apache.pekko.cluster.typed.Leave
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.cluster.ClusterEvent
import org.apache.pekko.cluster.typed.Subscribe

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

  /** Relays the cluster's member and leader events, the current members first, to `listener`. */
  def subscribeToEvents(listener: ClusterEventListener): Unit = {
    clusterState.set("up")
    val relay = system.systemActorOf(
      Behaviors.receiveMessage[ClusterEvent.ClusterDomainEvent] {
        case ClusterEvent.MemberUp(m) => listener.onMemberUp(m.address.toString, m.roles); Behaviors.same
        case ClusterEvent.MemberRemoved(m, _) => listener.onMemberRemoved(m.address.toString); Behaviors.same
        case ClusterEvent.LeaderChanged(leader) => listener.onLeaderChanged(leader.map(_.toString)); Behaviors.same
        case _ => Behaviors.same
      },
      "cli-cluster-events"
    )
    cluster.subscriptions ! Subscribe(relay, classOf[ClusterEvent.ClusterDomainEvent])
  }

  def updateNodeInfo(address: String, info: NodeInfo): Unit = {
    nodeCache.put(address, info)
  }

  def removeNode(address: String): Unit = {
    nodeCache.remove(address)
  }
}

object CliCluster {
  import org.apache.pekko.cluster.sharding.typed.scaladsl.ClusterSharding
  import org.apache.pekko.cluster.typed.Join

  import scala.concurrent.{Await, Promise}
  import scala.concurrent.duration._

  /**
   * Starts the host's typed actor system from the bridge's `application.conf`: cluster provider,
   * artery on 127.0.0.1 with a free port, logs through slf4j to stderr. The node joins itself and
   * the call returns once it is Up, with Cluster Sharding started; the runtime database opens with
   * the system. Fails (and terminates the system) when the node is not Up within `upWithin`.
   */
  def startSystem(name: String = "fast", upWithin: FiniteDuration = 20.seconds): ActorSystem[Nothing] = {
    val system = ActorSystem[Nothing](Behaviors.empty[Nothing], name)
    val up = Promise[Unit]()
    org.apache.pekko.cluster.Cluster(system.classicSystem).registerOnMemberUp(up.trySuccess(()))
    val cluster = Cluster(system)
    cluster.manager ! Join(cluster.selfMember.address)
    ClusterSharding(system)
    try Await.result(up.future, upWithin)
    catch {
      case e: Exception =>
        system.terminate()
        throw new IllegalStateException(s"cluster node did not come up within $upWithin", e)
    }
    system
  }
}
