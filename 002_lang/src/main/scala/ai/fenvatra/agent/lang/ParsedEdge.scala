/*
 * A calls or extends link from an enclosing def to site text.
 */
package ai.fenvatra.agent.lang

final case class ParsedEdge(srcFqn: String, dstFqn: String, edgeType: String, confidence: Double)
