/*
 * Tests StdioProtocol.decodeCommand, which turns one JSON line into an AgentAttachProtocol.Command
 * case or into a Left carrying a message. Each test feeds short lines and compares the result with
 * full case values. The expected values spell out the defaults the decoder fills in for absent
 * fields and what it does with empty strings, padded text and incomplete list entries. The last
 * test checks that errors name the command type and the missing field, or the unknown type.
 */
package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.channel.AgentAttachProtocol.*
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** One wire line of each command family decodes into its case, with the decoder's defaults and rules. */
class StdioProtocolTest {
  private def decode(line: String) = StdioProtocol.decodeCommand(line)

  @Test def sessionsAndViews(): Unit = {
    // Absent fields become 0, "cli" and None.
    assertEquals(Right(AttachSession("s1", 0, "cli", None)), decode("""{"type":"AttachSession","sessionId":"s1"}"""))
    // The empty startupMode is decoded as None, not Some("").
    assertEquals(Right(CreateSession("p1", Some("T"), None, None, None, None, None, Some("fast"))),
      decode("""{"type":"CreateSession","projectId":"p1","title":"T","startupMode":"","engineKind":"fast"}"""))
    assertEquals(Right(Ack("s1", "cli", 7)), decode("""{"type":"Ack","sessionId":"s1","lastEventSeq":7}"""))
  }

  @Test def chatAndRunControl(): Unit = {
    // An empty mode is dropped. The image whose mediaType is empty is left out. The padded planId
    // " p1 " is trimmed to "p1".
    val line = """{"type":"SubmitUserMessage","sessionId":"s1","clientMessageId":"m1","text":"hi","mode":"",
      |"thinking":true,"images":[{"mediaType":"image/png","data":"AA=="},{"mediaType":"","data":"x"}],
      |"planBuild":{"planId":" p1 ","name":"Plan"},"mentions":[{"kind":"file","locator":"a.txt"}]}""".stripMargin
    assertEquals(Right(SubmitUserMessage("s1", "m1", "hi", thinking = Some(true),
      mentions = List(MentionChip("file", "a.txt")), planBuild = Some(PlanBuildPayload("p1", "Plan")),
      images = List(SubmitImage("image/png", "AA==")))), decode(line))
    // With no reason given, CancelRun gets "cancelled by client".
    assertEquals(Right(CancelRun("s1", "r1", "cancelled by client")), decode("""{"type":"CancelRun","sessionId":"s1","runId":"r1"}"""))
    // The absent numeric field defaults to 10000.
    assertEquals(Right(InterruptWithMessage("s1", "stop", "m2", 10000, None, None, None, None)),
      decode("""{"type":"InterruptWithMessage","sessionId":"s1","text":"stop","clientMessageId":"m2"}"""))
  }

  @Test def questionsApprovalsAndFollowUps(): Unit = {
    // An answer of "custom:free" loses its "custom:" prefix and lands in the last field, while the
    // field before it stays None.
    assertEquals(Right(AnswerQuestion("s1", "r1", "q1", None, Some("free"))),
      decode("""{"type":"AnswerQuestion","sessionId":"s1","runId":"r1","questionId":"q1","answer":"custom:free"}"""))
    // An empty reason is kept as Some(""), unlike the empty strings that become None above.
    assertEquals(Right(DecideApproval("s1", "r1", "a1", true, Some(""))),
      decode("""{"type":"DecideApproval","sessionId":"s1","runId":"r1","approvalId":"a1","approved":true,"reason":""}"""))
    assertEquals(Right(FollowUpReorder("s1", 2, 0)), decode("""{"type":"FollowUpReorder","sessionId":"s1","fromIndex":2,"toIndex":0}"""))
  }

  @Test def hostAndMetaCommands(): Unit = {
    // The empty status becomes None.
    assertEquals(Right(ListGoals(Some("p1"), None, None, None)), decode("""{"type":"ListGoals","projectId":"p1","status":""}"""))
    assertEquals(Right(ListTeams(None, Some("archived"), None, None)), decode("""{"type":"ListTeams","status":"archived","workspaceId":"w1"}"""))
    // An absent time zone defaults to "UTC", and the Boolean after it defaults to true.
    assertEquals(Right(CreateScheduledJob("platform", "0 * * * *", "UTC", true, "prompt", None, Some("go"), None, None,
      None, false, None, None, None, None)),
      decode("""{"type":"CreateScheduledJob","kind":"platform","cronExpr":"0 * * * *","targetKind":"prompt","promptText":"go"}"""))
    // An empty description is kept as Some(""). The member name " Ann " is trimmed, and the member
    // with an empty name is dropped.
    assertEquals(Right(UpdateTeam("t1", None, Some(""), Some(List(TeamMemberInput("Ann", "lead", None, None))), None, None)),
      decode("""{"type":"UpdateTeam","teamId":"t1","description":"","members":[{"name":" Ann ","teamRole":"lead"},{"name":""}]}"""))
    assertEquals(Right(EnableEngine("e1", None, Some("app"))), decode("""{"type":"EnableEngine","id":"e1","appId":"app"}"""))
    // The numeric mtime is read as Some(5L).
    assertEquals(Right(SaveWorkspaceFile("q1", "w1", "a.txt", "x", Some(5L), None, None)),
      decode("""{"type":"SaveWorkspaceFile","requestId":"q1","workspaceId":"w1","relativePath":"a.txt","content":"x","mtime":5}"""))
    assertEquals(Right(Hello(1, "c1", "cli", None, None, Some("tok"))),
      decode("""{"type":"Hello","protocolVersion":1,"clientId":"c1","clientKind":"cli","authToken":"tok"}"""))
    // force defaults to false when absent.
    assertEquals(Right(Shutdown(false)), decode("""{"type":"Shutdown"}"""))
    assertEquals(Right(GetDaemonStatus()), decode("""{"type":"GetDaemonStatus"}"""))
  }

  /**
   * A missing top-level key and a missing inner field both give messages that start with, or
   * contain, the type name. An unknown type, a line with no type and non-JSON text are all Left.
   */
  @Test def errorsNameTheTypeOrField(): Unit = {
    val missingKey = decode("""{"type":"AttachSession"}""")
    assertTrue(missingKey.left.exists(e => e.contains("AttachSession") && e.contains("sessionId")), missingKey.toString)
    val missingInner = decode("""{"type":"FollowUpUpdate","sessionId":"s1","itemId":"i1"}""")
    assertTrue(missingInner.left.exists(_.startsWith("FollowUpUpdate")), missingInner.toString)
    assertEquals(Left("unknown command type: Nope"), decode("""{"type":"Nope"}"""))
    assertTrue(decode("""{"sessionId":"s1"}""").isLeft)
    assertTrue(decode("not json").isLeft)
  }
}
