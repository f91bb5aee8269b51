/*
 * Pairs a scheduled due time in milliseconds with an optional mtime.
 */
package ai.fenvatra.agent.bridge.session

final case class Pending(dueAt: Long, mtime: Option[Long])
