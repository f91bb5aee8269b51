package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.ToolCall
import ai.fenvatra.agent.tool.ToolObservation
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext

/** The rules a session's context keeper rests on: what a pin makes of the task, and where a long tool result is kept. */
class ContextRulesTest {
  private given ExecutionContext = ExecutionContext.global

  @Test def aPinStartsNoTaskAndALongToolResultIsKeptUnderItsCall(): Unit = {
    val ctx = new CliContext()
    val pinned = ctx.ingest(ContextEvent.UserMessageReceived("/pin use tabs", "t1"))
    assertEquals((TaskStatus.Idle, Vector("use tabs")), (pinned.activeTask.status, pinned.pinned.constraints.map(_.text)))
    val output = ToolObservation.Success(Map("stdout" -> "x" * 5000), "ran")
    val stored = ctx.ingest(ContextEvent.ToolExecuted("call-1", ToolCall("shell", Map.empty), output, "t1", 0))
    assertEquals(Set("call-1"), stored.artifacts.keySet)
  }
}
