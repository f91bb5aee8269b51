package ai.fenvatra.agent.goal

/**
 * The verdict an agent declares at the end of its final text, on a last line of the form
 * `Verdict: <word>` (any case, optionally bold, e.g. `**VERDICT:** passed`).
 */
object GoalVerdict:
  private val Line = """(?i)^\s*\**\s*verdict\s*:\s*\**\s*(.*?)\s*\**\s*$""".r

  /**
   * Separates `text` into its body and the verdict it declares: when the last non-blank line is a
   * verdict line, the body is the text before it (trimmed) and the verdict its value, lower-cased;
   * otherwise the body is the trimmed text and there is no verdict. A verdict line without a value
   * declares none and stays in the body.
   */
  def split(text: String): (String, Option[String]) =
    val lines = text.linesIterator.toVector
    val last = lines.lastIndexWhere(_.trim.nonEmpty)
    if last < 0 then ("", None)
    else
      lines(last) match
        case Line(value) if value.nonEmpty =>
          (lines.take(last).mkString("\n").trim, Some(value.toLowerCase))
        case _ => (text.trim, None)

  /**
   * Whether a declared verdict passes: its first word is `pass` or `passed` (any case), as in
   * `passed` or `PASSED - all checks green`. Any other verdict does not pass.
   */
  def passes(verdict: String): Boolean =
    verdict.trim.toLowerCase.split("[^a-z]+").find(_.nonEmpty).exists(w => w == "pass" || w == "passed")
