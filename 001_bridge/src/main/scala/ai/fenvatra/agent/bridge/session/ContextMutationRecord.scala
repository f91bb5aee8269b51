/*
 * Wraps a batch of ContextMutation values under one shared timestamp as a SessionLine.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.context._

import java.time.Instant

case class ContextMutationRecord(
  mutations: List[ContextMutation],
  ts: Instant = Instant.now(),
) extends SessionLine
