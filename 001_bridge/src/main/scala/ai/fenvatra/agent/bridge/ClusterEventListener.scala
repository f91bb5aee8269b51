/*
 * Callbacks for cluster member and leader changes, with addresses given as strings.
 */
package ai.fenvatra.agent.bridge

trait ClusterEventListener {
  def onMemberUp(address: String, roles: Set[String]): Unit
  def onMemberRemoved(address: String): Unit
  def onLeaderChanged(leader: Option[String]): Unit
}
