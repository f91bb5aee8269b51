/*
 * Breaks identifier text into lowercase subwords of at least three characters, plus the whole
 * string flattened, and chunkIdents caps a chunk's merged list at 256 by frequency.
 */
package ai.fenvatra.agent.lang

/** 词法切分(纯逻辑,可单测)。 */
val IdentsVersion = "1"

/** 标识符词法子词切分:驼峰/蛇形/数字边界拆分,保留原串小写命中串 + 长度≥3 过滤。 */
def idents(text: String): Seq[String] = {
  val boundary = text
    .replaceAll("([a-z0-9])([A-Z])", "$1 $2") // camelCase
    .replaceAll("([A-Z]+)([A-Z][a-z])", "$1 $2") // HTTPServer → HTTP Server
    .replaceAll("([A-Za-z])([0-9])", "$1 $2") // letter↔digit
    .replaceAll("([0-9])([A-Za-z])", "$1 $2")
  val sub = boundary.toLowerCase.split("[^a-z0-9]+").toSeq.filter(_.nonEmpty)
  val original = text.toLowerCase.replaceAll("[^a-z0-9]", "")
  // Example: "parseHTTPServer2" splits to parse, http, server, 2; the digit-only 2 is dropped and
  // parsehttpserver2 is appended.
  val subWords = sub.filter(w => w.length >= 3 && !w.forall(_.isDigit))
  val withOriginal = if (original.length >= 3) subWords :+ original else subWords
  withOriginal.distinct
}

/** chunk 级聚合上限:频次降序、同频字典序升,靠前保留(确定性)。 */
def chunkIdents(tokens: Seq[String]): Seq[String] = {
  val split = tokens.flatMap(idents)
  if (split.distinct.size <= 256) split.distinct
  else split.groupBy(identity).toSeq.sortBy(x => (-x._2.size, x._1)).take(256).map(_._1)
}
