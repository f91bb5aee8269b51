/*
 * Definition with dotted name, per-name sequence, line span, first-line signature.
 */
package ai.fenvatra.agent.lang

final case class ParsedSymbol(
    fqn: String,
    seq: Int,
    name: String,
    kind: String,
    chunkNo: Option[Int],
    startLine: Int,
    endLine: Int,
    signature: String)
