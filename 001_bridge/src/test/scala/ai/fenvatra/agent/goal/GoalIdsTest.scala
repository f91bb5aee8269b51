/*
 * Tests two goal helpers: `GoalVerdict.split`, which separates a reply from its declared verdict,
 * and `decodeIdList`, which reads a list of ids packed into one string. Each test is a set of
 * direct input-to-result assertions.
 */
package ai.fenvatra.agent.goal

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Goal events rest on the declared verdict and on ids carried as one string. */
class GoalIdsTest {
  @Test def splitTakesTheLastVerdictLine(): Unit = {
    // The verdict is taken from the final line, with its bold markers removed and lower-cased; the
    // text before it is trimmed.
    assertEquals(("Done.\nAll tests pass.", Some("passed")), GoalVerdict.split("Done.\nAll tests pass.\n\n**VERDICT:** Passed\n"))
    assertEquals(("No verdict here.", None), GoalVerdict.split(" No verdict here. "))
    // A verdict-like line followed by more text is not treated as a verdict, so the whole text is
    // kept and no verdict is returned.
    assertEquals(("Verdict: pass\nmore text", None), GoalVerdict.split("Verdict: pass\nmore text"))
  }

  @Test def decodeIdListReadsJsonOrSeparatedText(): Unit = {
    // JSON entries are trimmed, and repeats and empty strings are dropped, keeping first-seen
    // order.
    assertEquals(List("s1", "s2"), decodeIdList("""["s1", " s2 ", "s1", ""]"""))
    assertEquals(List("s1", "s2", "s3"), decodeIdList("s1, s2 s3"))
    // An unterminated JSON array still yields its two ids, without their quotes.
    assertEquals(List("s1", "s2"), decodeIdList("""["s1", "s2""""))
    assertEquals(Nil, decodeIdList("  "))
  }
}
