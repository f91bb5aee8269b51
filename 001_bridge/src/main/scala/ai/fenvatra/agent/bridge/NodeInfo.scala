/*
 * Snapshot of one cluster node; load and agent counts default to zero.
 */
package ai.fenvatra.agent.bridge

case class NodeInfo(
  address: String,
  roles: Set[String],
  status: String,
  cpuUsage: Double = 0.0,
  memoryUsage: Double = 0.0,
  agentSlots: Int = 0,
  activeAgents: Int = 0,
)
