/*
 * Wraps a whole ContextState snapshot with a timestamp as a SessionLine, where ts defaults to the
 * time the record is built.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.context._

import java.time.Instant

case class ContextCheckpointRecord(
  state: ContextState,
  ts: Instant = Instant.now(),
) extends SessionLine
