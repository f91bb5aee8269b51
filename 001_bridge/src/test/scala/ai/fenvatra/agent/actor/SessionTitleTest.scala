/*
 * Checks the fallback title that SessionTitle takes from the user's text.
 */
package ai.fenvatra.agent.actor

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The fallback title when title generation gives none. */
class SessionTitleTest {
  @Test def fallbackTakesTheFirstLineCutAtAWord(): Unit = {
    // Blank lines, heading marks and repeated spaces are dropped, and only the first line with
    // text is kept.
    assertEquals("Fix the login bug", SessionTitle.fallbackFromUserText("\n  ## Fix   the login bug\nsecond line"))
    assertEquals("", SessionTitle.fallbackFromUserText(" \n\t"))
    // The 150-character input is cut at a word boundary and ends with an ellipsis, staying within
    // MaxTitleChars.
    val long = SessionTitle.fallbackFromUserText("word " * 30)
    assertTrue(long.length <= SessionTitle.MaxTitleChars && long.endsWith("word…"), long)
  }
}
