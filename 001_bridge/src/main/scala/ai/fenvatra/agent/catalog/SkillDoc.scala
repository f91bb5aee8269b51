package ai.fenvatra.agent.catalog

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import scala.util.Try

/** The parts of a `SKILL.md`: the name and description of its header and the instructions below it.
  *
  * The header is a block at the top of the file between two lines `---`, one `key: value` per line.
  * A value may be quoted ('…' or "…"); a value of `>` or `|` (or an empty one) takes the indented lines
  * after it, joined with spaces (`>`, empty) or line breaks (`|`); an indented line after a plain value
  * continues it. Lines starting with `#` are comments. Without a header the whole file is the
  * instructions, and the skill has no name or description of its own.
  */
final case class SkillDoc(name: Option[String], description: String, instructions: String)

object SkillDoc:

  /** The file name of a skill in its folder. */
  val FileName = "SKILL.md"

  /** The parts of a skill file's `text`. */
  def parse(text: String): SkillDoc =
    val lines = text.stripPrefix("\uFEFF").linesIterator.toVector
    val close = if lines.headOption.exists(_.trim == "---") then lines.indexWhere(_.trim == "---", 1) else -1
    if close < 0 then SkillDoc(None, "", text.stripPrefix("\uFEFF").trim)
    else
      val fields = header(lines.slice(1, close))
      SkillDoc(
        fields.get("name").filter(_.nonEmpty),
        fields.getOrElse("description", ""),
        lines.drop(close + 1).mkString("\n").trim
      )

  /** The parts of the skill file `file`, or None when it cannot be read. */
  def read(file: Path): Option[SkillDoc] =
    Try(parse(Files.readString(file, StandardCharsets.UTF_8))).toOption

  private val Field = """^([A-Za-z][\w-]*)\s*:\s?(.*)$""".r

  private def header(lines: Vector[String]): Map[String, String] =
    val out = Map.newBuilder[String, String]
    var i = 0
    while i < lines.length do
      lines(i) match
        case Field(key, raw) if !lines(i).startsWith(" ") && !lines(i).startsWith("\t") =>
          val value = raw.trim
          val more = lines.drop(i + 1).takeWhile(l => l.trim.isEmpty || l.startsWith(" ") || l.startsWith("\t"))
          val cont = more.map(_.trim).filter(l => l.nonEmpty && !l.startsWith("#"))
          val joined =
            if value == "|" || value == "|-" then cont.mkString("\n")
            else if value == ">" || value == ">-" || value.isEmpty then cont.mkString(" ")
            else (unquote(value) +: cont).mkString(" ")
          out += key.toLowerCase -> joined.trim
          i += 1 + more.length
        case _ => i += 1
    out.result()

  private def unquote(v: String): String =
    if v.length >= 2 && (v.head == '"' || v.head == '\'') && v.last == v.head then v.substring(1, v.length - 1)
    else v
