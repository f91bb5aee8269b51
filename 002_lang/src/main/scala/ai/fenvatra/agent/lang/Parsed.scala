/*
 * Result of one parse: language, chunks, symbols, edges, error-node count.
 */
package ai.fenvatra.agent.lang

final case class Parsed(
    lang: String,
    chunks: Vector[ParsedChunk],
    symbols: Vector[ParsedSymbol],
    edges: Vector[ParsedEdge],
    errorNodes: Int)
