/*
 * Wraps a single ContextEvent with a timestamp as a SessionLine.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.context._

import java.time.Instant

case class ContextEventRecord(
  event: ContextEvent,
  ts: Instant = Instant.now(),
) extends SessionLine
