package ai.fenvatra.agent.channel

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The rules an engine switch and a submit rest on: the pin after the kind write, and working-directory exclusivity. */
class ChannelRulesTest {
  @Test def pinAfterWriteNeedsOneRow(): Unit = {
    assertEquals(Right(Some("dsh")), pinAfterWrite(1, Some("dsh")))
    assertEquals(Right(None), pinAfterWrite(1, None))
    assertTrue(pinAfterWrite(0, Some("dsh")).isLeft)
    assertTrue(pinAfterWrite(2, None).isLeft)
  }

  @Test def cwdBusyOnlyForAnotherBusySessionInTheSameDir(): Unit = {
    val sessions = List(("a", "/p", "fast", true), ("b", "/q", "fast", true), ("c", "/p", "dsh", false))
    assertEquals(None, cwdBusy("a", "/p", "fast", sessions))
    assertEquals(None, cwdBusy("c", "/r", "dsh", sessions))
    assertTrue(cwdBusy("c", "/p", "dsh", sessions).exists(_.contains("/p")))
    assertEquals(None, cwdBusy("c", "", "dsh", List(("a", "", "fast", true))))
  }
}
