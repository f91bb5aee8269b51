/*
 * Immutable final view of one tool call inside StreamResult.
 */
package ai.fenvatra.agent.bridge

final case class StreamedTool(
    id: String,
    name: String,
    args: Map[String, String],
    status: String,
    summary: Option[String]
)
