/*
 * Describes a session's identity, working directory, model and start and update times, with
 * messageCount defaulting to zero.
 */
package ai.fenvatra.agent.bridge.session

import java.time.Instant

case class MetadataRecord(
  sessionId: String,
  projectHash: String,
  cwd: String,
  model: String,
  startTime: Instant,
  lastUpdated: Instant,
  messageCount: Int = 0,
) extends SessionLine
