/*
 * Lock-file record of a skill folder's market source, optional id and install time.
 */
package ai.fenvatra.agent.bridge.skills

case class LockEntry(source: String, marketId: Option[String], installedAt: String)
