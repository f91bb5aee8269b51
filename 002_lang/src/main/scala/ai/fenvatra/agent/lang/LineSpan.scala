/*
 * Inclusive line range: lines counts both ends, so 3..5 gives 3.
 */
package ai.fenvatra.agent.lang

case class LineSpan(start: Int, end: Int) { def lines: Int = end - start + 1 }
