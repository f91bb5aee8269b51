/*
 * Splits source files with no dedicated parser into line-based windowed chunks, each tagged with
 * the identifiers it contains. The extension-to-language registry is read lazily from a bundled
 * resource on first use. `langOf` resolves a path through it, and `parse` turns the bytes into
 * `fragment` chunks without extracting any symbols.
 */
package ai.fenvatra.agent.lang

import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.mutable.ArrayBuffer

/** 词法兜底器：无语法分析器的语言走这里。
  *
  * 它不抽取符号，只把全文切成定长滑窗，每个窗口附带窗口内的标识符。 */
object Lexical {
  val Version: String = "lexical-1"

  /** 扩展名 → lang 的注册表，从资源 `lexical.conf` 读取；空行和 `#` 开头的行被忽略。 */
  lazy val registry: Map[String, String] =
    // `toMap` forces the lazy `getLines` iterator inside `Using.resource`, so the whole file is
    // read before the source is closed.
    scala.util.Using.resource(resource("/codeindex/langs/lexical.conf")) { src =>
      src
        .getLines()
        .map(_.trim)
        .filter(l => l.nonEmpty && !l.startsWith("#"))
        .flatMap { line =>
          val parts = line.split("\\s+").toSeq
          // A line such as `scala .scala .sc` maps both extensions to `scala`; if an extension
          // repeats, the later line wins.
          parts.tail.map(ext => ext -> parts.head)
        }
        .toMap
    }

  /** 注册表里每个 lang → 本兜底器的版本。 */
  lazy val versions: Map[String, String] =
    registry.values.toSet[String].map(l => l -> Version).toMap

  def langOf(path: String): Option[String] = {
    val dot = path.lastIndexOf('.')
    // The substring keeps the dot, so `a/b.tar.gz` looks up `.gz`; registry keys must include it.
    if (dot < 0) None else registry.get(path.substring(dot))
  }

  def parse(lang: String, bytes: Array[Byte]): Parsed = {
    val src      = new String(bytes, UTF_8)
    // Limit `-1` keeps trailing empty lines, so `"a\n"` gives two lines.
    val srcLines = src.split("\n", -1)

    def slice(start: Int, end: Int): String =
      // Spans are 1-based and inclusive, so `start - 1` converts them to array indices.
      srcLines.slice(start - 1, end).mkString("\n")

    // 只数行判不出空白——`"\n\n"` 数得 3 行；全是空白的文本不切块。
    val chunks =
      if (!src.linesIterator.exists(_.trim.nonEmpty)) Vector.empty[ParsedChunk]
      else {
        windows(LineSpan(1, srcLines.length), src.length).zipWithIndex.map { case (span, i) =>
          val body = slice(span.start, span.end)
          ParsedChunk(
            chunkNo = i,
            kind = "fragment",
            startLine = span.start,
            endLine = span.end,
            symbolFqn = None,
            content = body,
            idents = chunkIdents(identifierTokens(body))
          )
        }
      }

    Parsed(lang, chunks, Vector.empty, Vector.empty, errorNodes = 0)
  }

  /** 按 Java 标识符规则切出的全部 token，保持出现顺序。 */
  def identifierTokens(src: String): Seq[String] = {
    val out = ArrayBuffer.empty[String]
    var i   = 0
    while (i < src.length) {
      val c = src.charAt(i)
      if (Character.isJavaIdentifierStart(c)) {
        var j = i + 1
        // A leading digit is skipped, so `9x+y1` yields `x` and `y1`.
        while (j < src.length && Character.isJavaIdentifierPart(src.charAt(j))) j += 1
        out += src.substring(i, j)
        i = j
      } else i += 1
    }
    out.toSeq
  }

  private def resource(path: String): scala.io.Source = {
    val in = getClass.getResourceAsStream(path)
    if (in == null) throw new IllegalStateException(s"词法注册表缺失: $path")
    scala.io.Source.fromInputStream(in, "UTF-8")
  }
}
