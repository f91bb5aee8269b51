/*
 * Persistence sink to which CliContext appends mutation and event records.
 */
package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.session.SessionLine

trait ContextSession:
  /**
   * CliContext catches non-fatal throws here, skips the record, and warns once.
   */
  def appendRecord(record: SessionLine): Unit
