/*
 * Checks the JSON lines that JsonEvents writes: the ready announcement, session stamping of
 * command results, ids on turn and tool events, and question requests with missing texts filled
 * in.
 */
package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.observe.AgentEvents.*
import io.circe.Json
import io.circe.parser.parse
import java.io.ByteArrayOutputStream
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The event lines the bridge writes, with their stamps and field rules. */
class JsonEventsTest {
  /**
   * Runs emit against a writer on an in-memory stream, then parses each output line as JSON; a
   * line that is not JSON fails the test at get.
   */
  private def lines(emit: JsonEvents => Unit): List[Json] = {
    val out = new ByteArrayOutputStream()
    emit(new JsonEvents(out))
    out.toString("UTF-8").linesIterator.map(l => parse(l).toOption.get).toList
  }

  @Test def readyAnnouncesProtocolAndCheckpoint(): Unit = {
    val ready = lines(_.ready("m", "M", 50, false, "/w", sessionId = Some("s1"))).head
    assertEquals(Some("ready"), ready.hcursor.get[String]("type").toOption)
    assertEquals(Some(2), ready.hcursor.get[Int]("protocolVersion").toOption)
    assertEquals(Some("git"), ready.hcursor.downField("checkpoint").get[String]("backend").toOption)
    assertEquals(Some(true), ready.hcursor.downField("checkpoint").get[Boolean]("available").toOption)
    assertEquals(Some("s1"), ready.hcursor.get[String]("sessionId").toOption)
    // With no title given, the sessionTitle field is left out instead of being written as null.
    assertFalse(ready.hcursor.downField("sessionTitle").succeeded)
  }

  @Test def commandResultTakesTheAmbientSessionUnlessTurnedOff(): Unit = {
    val out = lines { w =>
      w.withSessionId("s1") {
        w.commandResult("title", "ok", requestId = Some("q1"))
        w.commandResult("title", "ok", stampSession = false)
      }
    }
    // Only the stamped line carries the session, and it also carries the requestId; the status
    // defaults to success.
    assertEquals(parse("""{"type":"command_result","name":"title","message":"ok","status":"success","sessionId":"s1","requestId":"q1"}""").toOption.get, out(0))
    assertEquals(parse("""{"type":"command_result","name":"title","message":"ok","status":"success"}""").toOption.get, out(1))
  }

  @Test def turnAndToolEventsCarryTheirIds(): Unit = {
    val out = lines { w =>
      w.withSessionId("s1") {
        // planId Some("") appears nowhere in the expected line, while the absent clientMessageId
        // is written as an empty string.
        w.turnStarted("t1", None, "hi", planId = Some(""))
        w.toolStarted("bash", Map("cmd" -> "ls"))
        w.toolStarted("bash", Map("cmd" -> "pwd"))
        w.toolFinished("bash", true, Map.empty)
      }
    }
    assertEquals(parse("""{"type":"turn_started","sessionId":"s1","turnId":"t1","clientMessageId":"","text":"hi"}""").toOption.get, out(0))
    // Each bash start gets the next number, bash_1 and then bash_2, and the finish pairs with
    // bash_1, the first one started.
    assertEquals(List("bash_1", "bash_2", "bash_1"), out.drop(1).map(_.hcursor.get[String]("toolCallId").toOption.get))
    assertEquals(Some(true), out(3).hcursor.get[Boolean]("success").toOption)
  }

  @Test def questionRequestedFillsMissingTexts(): Unit = {
    // The question has no title and its option has no description, so both come out as empty
    // strings.
    val q = lines(_.agentEvent(QuestionRequested("r1", "t1", "q1",
      AskUserQuestionInput(None, "Which?", List(QuestionOption("a", "A", None, true)), allowCustom = false)))).head
    assertEquals(parse("""{"type":"question_requested","turnId":"t1","runId":"r1","id":"q1","title":"","question":"Which?",
      "options":[{"id":"a","label":"A","description":"","recommended":true}],"allowCustom":false}""").toOption.get, q)
  }
}
