package ai.fenvatra.agent.actor

/** Titles of sessions, made from the user's first message. */
object SessionTitle:
  /** Longest source text handed to title generation, in characters. */
  val MaxSourceChars: Int = 2000

  /** Longest fallback title, in characters, the ellipsis included. */
  val MaxTitleChars: Int = 48

  /**
   * The user's first message prepared for title generation: trimmed, runs of blank lines folded
   * to one, and cut to [[MaxSourceChars]] characters.
   */
  def sourceText(text: String): String =
    text.trim.replaceAll("""\n\s*\n(\s*\n)+""", "\n\n").take(MaxSourceChars)

  /**
   * A title derived from the user's text when generation gives none: its first non-blank line with
   * leading markdown marks (`#`, `>`, `-`, `*`) dropped and whitespace folded, cut at a word boundary
   * to [[MaxTitleChars]] characters with an ellipsis. Empty when the text has no words.
   */
  def fallbackFromUserText(text: String): String =
    val line = text.linesIterator
      .map(_.replaceFirst("""^[\s#>*\-]+""", "").replaceAll("""\s+""", " ").trim)
      .find(_.nonEmpty)
      .getOrElse("")
    if line.length <= MaxTitleChars then line
    else
      val cut = line.take(MaxTitleChars - 1)
      val atWord = cut.lastIndexOf(' ') match
        case i if i >= MaxTitleChars / 2 => cut.take(i)
        case _ => cut
      atWord.trim + "…"
