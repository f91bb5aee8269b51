/*
 * Checks `settleWorkspaceBind` against a hook from `Hooks.onWorkspaceBind` that refuses one slot:
 * there the body is skipped and the refusal comes back as `Left`, while another slot gets `Right`
 * of the body's value.
 */
package ai.fenvatra.agent.runtime.hook

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

/** A workspace bind runs its body only when every bind hook accepts. */
class HooksTest {
  private given ExecutionContext = ExecutionContext.global

  @Test def refusalSkipsTheBody(): Unit = {
    var ran = 0
    // The finally unregisters the hook so it cannot reach other code.
    val remove = Hooks.onWorkspaceBind((slot, _) => Future.successful(Option.when(slot == "workspace:x")("slot taken")))
    try {
      val refused = Await.result(settleWorkspaceBind("workspace:x", "w1") { ran += 1; "h" }, 5.seconds)
      assertEquals(Left("slot taken"), refused)
      assertEquals(0, ran)
      val accepted = Await.result(settleWorkspaceBind("workspace:y", "w2")(() => { ran += 1; "h" }), 5.seconds)
      assertEquals(Right("h"), accepted)
      assertEquals(1, ran)
    } finally remove()
  }
}
