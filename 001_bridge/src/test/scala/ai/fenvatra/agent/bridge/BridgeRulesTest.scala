/*
 * Checks the bridge's pure rules: parsing listen addresses, spotting loopback hosts, reading local
 * command lines, and assigning commands to lanes.
 */
package ai.fenvatra.agent.bridge

import io.circe.parser.parse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The rules the start and the slash-command intake rest on: listen addresses and local command lines. */
class BridgeRulesTest {
  @Test def hostPortParsesAndRejects(): Unit = {
    assertEquals(Right(HostPort("127.0.0.1", 1979)), hostPort("127.0.0.1:1979"))
    // The port is taken after the last colon, so an IPv6 host such as ::1 keeps its own colons.
    assertEquals(Right(HostPort("::1", 8443)), hostPort("::1:8443"))
    // A port above 65535, a non-numeric port, a missing port and an empty host each give
    // BadFormat.
    assertEquals(Left(HostPortInvalid.BadFormat), hostPort("localhost:70000"))
    assertEquals(Left(HostPortInvalid.BadFormat), hostPort("localhost:http"))
    assertEquals(Left(HostPortInvalid.BadFormat), hostPort("localhost"))
    assertEquals(Left(HostPortInvalid.BadFormat), hostPort(":80"))
  }

  @Test def loopbackHostsOnly(): Unit = {
    assertTrue(isLoopback(" LocalHost "))
    assertTrue(isLoopback("::1"))
    assertFalse(isLoopback("0.0.0.0"))
  }

  @Test def localCommandLineNeedsCommandType(): Unit = {
    // A blank sessionId reads as None in the parsed tuple.
    val line = parse("""{"type":"command","name":"title","args":"x","sessionId":"  "}""").toOption.get
    assertEquals(Some(("title", "x", None, false)), CommandSession.parseLocalCommand(line))
    assertEquals(None, CommandSession.parseLocalCommand(parse("""{"type":"Ack"}""").toOption.get))
    // A blank explicit id falls back to the default, which is trimmed.
    assertEquals("s1", CommandSession.resolveSessionId(Some(" "), " s1 "))
  }

  @Test def commandsTakeTheirLanes(): Unit = {
    import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
    assertEquals(Lane.Session, lane(Command.SubmitUserMessage("s1", "c1", "hi")))
    assertEquals(Lane.ParallelIo, lane(Command.ListHostDir("r1", None)))
    // A DshCall with its last argument set takes HostParallel; without it, the same call takes
    // HostSerial.
    assertEquals(Lane.HostParallel, lane(Command.DshCall("m", "{}", None, Some("r1"))))
    assertEquals(Lane.HostSerial, lane(Command.DshCall("m", "{}", None, None)))
    assertEquals(Lane.HostSerial, lane(Command.PreviewRevert("kept", 1L, None, Vector.empty, None, None, None)))
    assertTrue(isHostLane(Command.ListReviewChanges(None, None, None, None)))
  }
}
