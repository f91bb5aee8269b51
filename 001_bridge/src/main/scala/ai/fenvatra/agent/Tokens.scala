package ai.fenvatra.agent

/** Token counts estimated without a tokenizer. */
object Tokens:
  /**
   * Approximate token count of `text`: one token per Han, kana or Hangul character and one per
   * four other characters, rounded up.
   */
  def estimate(text: String): Int =
    var wide  = 0
    var other = 0
    text.codePoints().forEach { cp =>
      if isWide(cp) then wide += 1 else other += 1
    }
    wide + (other + 3) / 4

  private def isWide(cp: Int): Boolean =
    Character.UnicodeScript.of(cp) match
      case Character.UnicodeScript.HAN | Character.UnicodeScript.HIRAGANA |
          Character.UnicodeScript.KATAKANA | Character.UnicodeScript.HANGUL => true
      case _ => false
