/*
 * One numbered span of source lines with kind, content, identifiers.
 */
package ai.fenvatra.agent.lang

final case class ParsedChunk(
    chunkNo: Int,
    kind: String,
    startLine: Int,
    endLine: Int,
    symbolFqn: Option[String],
    content: String,
    idents: Seq[String])
