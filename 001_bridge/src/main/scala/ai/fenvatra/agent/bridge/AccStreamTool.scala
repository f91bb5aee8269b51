/*
 * Mutable tool-call record: output grows with deltas, status changes on finish.
 */
package ai.fenvatra.agent.bridge

import scala.collection.mutable

private final case class AccStreamTool(
    id: String,
    name: String,
    args: Map[String, String],
    output: mutable.StringBuilder,
    var status: String
)
