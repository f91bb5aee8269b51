package ai.fenvatra.agent.prompt

import scala.util.matching.Regex

/** The environment blocks the prompt builder puts around a user's message before it is stored.
  *
  * A block is a tagged section: it starts a line with an opening tag (`<name>` or `<name key="value">`) and
  * ends a line with the matching closing tag `</name>`, on the same line or a later one. Blocks stand before
  * and after the user's own text, apart from it by line breaks.
  */
object EnvironmentBlocks:

  private val OpenTag: Regex  = """<([A-Za-z][\w.-]*)(?:\s[^<>]*)?>""".r
  private val CloseTag: Regex = """</([A-Za-z][\w.-]*)>$""".r

  /** The user's own text in a stored user message: `content` without the environment blocks at its start
    * and at its end, trimmed. Text inside the user's part is kept as it is, tags included.
    */
  def extractQuery(content: String): String =
    var lines    = trimBlankLines(content.linesIterator.toVector)
    var stripped = true
    while stripped do
      stripped = false
      leadingBlockEnd(lines).foreach: end =>
        lines = trimBlankLines(lines.drop(end + 1))
        stripped = true
      if !stripped then
        trailingBlockStart(lines).foreach: start =>
          lines = trimBlankLines(lines.take(start))
          stripped = true
    lines.mkString("\n").trim

  /** The index of the line that closes a block opened by the first line. */
  private def leadingBlockEnd(lines: Vector[String]): Option[Int] =
    lines.headOption.flatMap(l => OpenTag.findPrefixMatchOf(l.trim)).flatMap: open =>
      val close = s"</${open.group(1)}>"
      Some(lines.indexWhere(_.trim.endsWith(close))).filter(_ >= 0)

  /** The index of the line that opens a block closed by the last line. */
  private def trailingBlockStart(lines: Vector[String]): Option[Int] =
    lines.lastOption.flatMap(l => CloseTag.findFirstMatchIn(l.trim)).flatMap: close =>
      val name = close.group(1)
      Some(lines.lastIndexWhere(l => OpenTag.findPrefixMatchOf(l.trim).exists(_.group(1) == name)))
        .filter(_ >= 0)

  private def trimBlankLines(lines: Vector[String]): Vector[String] =
    lines.dropWhile(_.trim.isEmpty).reverse.dropWhile(_.trim.isEmpty).reverse
