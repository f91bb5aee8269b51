/*
 * End-to-end tests of Main: parse turning flags into a BridgeConfig, run in stdio mode fed through
 * a pipe that replaces System.in, and run as a daemon on a Unix domain socket. Stdio tests start
 * Main on its own thread through `session`, write JSON command lines to it, and poll its output
 * buffer with `waitFor` until a line matching a predicate appears. Model calls go to a local HTTP
 * provider started by LlmProviderStandIn, whose answers read "You said: " followed by the user's
 * text. Within one test, sessions saved by one `session` call are visible to the next, because
 * both share that test's home folder.
 */
package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.StandInProvider
import ai.fenvatra.agent.bridge.session.Sessions
import ai.fenvatra.agent.stubs.LlmProviderStandIn
import io.circe.{ACursor, Json}
import io.circe.parser.parse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}

import java.io.{ByteArrayOutputStream, InputStream, PipedInputStream, PipedOutputStream, PrintStream}
import java.net.UnixDomainSocketAddress
import java.nio.channels.{Channels, SocketChannel}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

/** The start as `Main` joins it: flags, stdio through piped streams, and the daemon through its socket. */
class StartJobsTest {
  /**
   * Created when the instance is built. Under JUnit's default per-method lifecycle, each test
   * therefore gets its own home folder.
   */
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  private var savedHome = ""
  /**
   * System.in as it was before the test, kept because `session` replaces it.
   */
  private var savedIn: InputStream = null

  @BeforeEach def point(): Unit = { savedHome = System.getProperty("user.home"); System.setProperty("user.home", home.toString); savedIn = System.in }
  @AfterEach def restore(): Unit = { System.setProperty("user.home", savedHome); System.setIn(savedIn) }

  /**
   * Takes the buffer's lock while reading, since Main writes to it from another thread. Lines that
   * don't parse, such as a line still being written, are skipped.
   */
  private def lines(out: ByteArrayOutputStream): List[ACursor] =
    out.synchronized(out.toString(UTF_8)).linesIterator.flatMap(parse(_).toOption).map(_.hcursor: ACursor).toList
  private def str(c: ACursor, key: String): String = c.get[String](key).getOrElse("")
  /**
   * Polls every 50 ms for up to 60 s. If nothing matches, it fails and lists the `type` of every
   * line seen so far.
   */
  private def waitFor(out: ByteArrayOutputStream, what: String)(p: ACursor => Boolean): ACursor = {
    val deadline = System.nanoTime() + 60L * 1000000000L
    var found = lines(out).find(p)
    while found.isEmpty && System.nanoTime() < deadline do { Thread.sleep(50); found = lines(out).find(p) }
    found.getOrElse(fail(s"no $what in ${lines(out).flatMap(_.get[String]("type").toOption)}"))
  }

  @Test def flagsBecomeTheConfigAndBadOnesAreRefused(): Unit = {
    // Needs @unchecked because the Right pattern can't be proven exhaustive. If parse returned a
    // Left, this line would throw a MatchError.
    val Right((config, daemon)) = Main.parse(List("--resume", "s1", "--model", "m", "--max-turns", "7", "--daemon", "--ws", "127.0.0.1:9000")): @unchecked
    assertEquals((Some("s1"), "m", 7, true, Some(HostPort("127.0.0.1", 9000))), (config.resume, config.model, config.maxTurns, daemon, config.ws))
    assertEquals(Left("unknown flag: --bogus"), Main.parse(List("--bogus")))
    assertEquals(Left("--ws needs HOST:PORT, got 'nowhere'"), Main.parse(List("--ws", "nowhere")))
    assertEquals(Left("--max-turns needs a positive number, got '0'"), Main.parse(List("--max-turns", "0")))
    assertEquals(Left("--resume needs a value"), Main.parse(List("--resume")))
  }

  /** Runs `Main` in stdio mode with `config` while `steps` talk to it; answers its output once stdin is closed and it ended. */
  private def session(config: BridgeConfig)(steps: (PrintStream, ByteArrayOutputStream) => Unit): ByteArrayOutputStream = {
    // The test writes into `feed`, and Main reads it as System.in. The swap happens before the
    // thread starts, so Main sees the pipe from its first read.
    val feed = new PipedOutputStream()
    System.setIn(new PipedInputStream(feed))
    val out = new ByteArrayOutputStream()
    val main = Thread(() => Main.run(config, daemon = false, out))
    main.start()
    // Autoflush is on, so each println reaches Main at once.
    val in = new PrintStream(feed, true, UTF_8)
    steps(in, out)
    // Closing stdin is what ends Main. `join` waits up to 60 s, and `out` is returned either way.
    in.close()
    main.join(60000)
    out
  }
  /** Waits for ready, adds the provider stand-in and answers the boot session's id. */
  private def readyWithProvider(provider: com.sun.net.httpserver.HttpServer, in: PrintStream, out: ByteArrayOutputStream): String = {
    // The ready line carries the id of the boot session.
    val sid = str(waitFor(out, "ready")(_.get[String]("type").contains("ready")), "sessionId")
    // Registers the local provider at its actual port, with one seeded model. The inner JSON is
    // escaped inside the seedModelsJson string.
    in.println(s"""{"type":"UpsertProvider","name":"stand-in","baseUrl":"http://127.0.0.1:${provider.getAddress.getPort}/v1","seedModelsJson":"[{\\"id\\":\\"standin-small\\"}]"}""")
    // Waits for the UpsertProvider result, so later messages find the provider registered.
    waitFor(out, "provider")(_.get[String]("name").contains("UpsertProvider"))
    sid
  }

  /**
   * The first run answers a turn, lists the session in /sessions by the first 8 characters of its
   * id, and reports a malformed message as "Invalid command:" without stopping. A second run with
   * `continue_` must emit session_restored for the same id, with the earlier turn's assistant
   * text.
   */
  @Test def stdioAnswersReadyStreamsATurnAndContinuesAfterARestart(): Unit = {
    val provider = LlmProviderStandIn.start(0)
    try {
      var sid = ""
      session(BridgeConfig(newSession = true)) { (in, out) =>
        sid = readyWithProvider(provider, in, out)
        in.println(s"""{"type":"SubmitUserMessage","sessionId":"$sid","clientMessageId":"c1","text":"hello there"}""")
        assertEquals(Right(true), waitFor(out, "turn end")(_.get[String]("type").contains("turn_finished")).get[Boolean]("success"))
        assertTrue(lines(out).exists(l => str(l, "type") == "final_answer" && str(l, "text") == "You said: hello there"))
        in.println("""{"type":"command","name":"sessions","args":""}""")
        assertTrue(str(waitFor(out, "sessions")(_.get[String]("name").contains("sessions")), "message").contains(sid.take(8)))
        in.println("""{"type":"SubmitUserMessage"}""")
        assertTrue(str(waitFor(out, "error")(_.get[String]("type").contains("error")), "message").startsWith("Invalid command:"))
      }
      val again = session(BridgeConfig(continue_ = true)) { (_, out) =>
        waitFor(out, "ready")(_.get[String]("type").contains("ready"))
      }
      // `.get` fails the test if the second run emitted no session_restored line.
      val restored = lines(again).find(_.get[String]("type").contains("session_restored")).get
      assertEquals(sid, str(restored, "sessionId"))
      assertEquals("You said: hello there", restored.downField("turns").downN(0).get[String]("assistantText").getOrElse(""))
    } finally provider.stop(0)
  }

  /**
   * The first run starts in `project` and reads a file there. The second starts in `home`, creates
   * a session for the workspace id that projectHash gives for `project`, and must still read the
   * same file.
   */
  @Test def theStartFolderIsTheBootSessionsWorkspaceAndStaysHostedAfterARestart(): Unit = {
    val provider = LlmProviderStandIn.start(0)
    val project = Files.createTempDirectory("fast-project").toRealPath()
    Files.writeString(project.resolve("notes.txt"), "kept in the start folder")
    val savedDir = System.getProperty("user.dir")
    def readNotes(sid: String, in: PrintStream, out: ByteArrayOutputStream): Unit = {
      in.println(s"""{"type":"SubmitUserMessage","sessionId":"$sid","clientMessageId":"r","text":"read: notes.txt"}""")
      assertTrue(str(waitFor(out, "answer")(_.get[String]("type").contains("final_answer")), "text").contains("kept in the start folder"))
    }
    try {
      // Set before `session` starts Main, so Main takes `project` as its start folder.
      System.setProperty("user.dir", project.toString)
      session(BridgeConfig(newSession = true)) { (in, out) => readNotes(readyWithProvider(provider, in, out), in, out) }
      // Started elsewhere, the host still hosts the start folder's workspace, and a new session there runs in it.
      System.setProperty("user.dir", home.toString)
      session(BridgeConfig()) { (in, out) =>
        waitFor(out, "ready")(_.get[String]("type").contains("ready"))
        in.println(s"""{"type":"NewSession","workspaceId":"${Sessions.projectHash(project)}"}""")
        val created = waitFor(out, "new session")(_.get[String]("name").contains("NewSession"))
        assertEquals("accepted", str(created, "status"))
        readNotes(str(created, "sessionId"), in, out)
      }
    } finally { System.setProperty("user.dir", savedDir); provider.stop(0) }
  }

  /**
   * `recording` gives a proxy in front of the provider and a collection of the request bodies it
   * forwarded. The session is bound to a new workspace, and its model is set to standin-large. A
   * message that mentions a file must then send that model name and the file's content to the
   * provider.
   */
  @Test def aMessagesMentionedFileAndTheSessionsModelReachTheProvider(): Unit = {
    val provider = LlmProviderStandIn.start(0)
    val (proxy, seen) = StandInProvider.recording(provider)
    val ws = Files.createDirectories(home.resolve("ws")).toRealPath()
    Files.writeString(ws.resolve("notes_alpha.md"), "the sky is green")
    try session(BridgeConfig(newSession = true)) { (in, out) =>
      def result(name: String) = waitFor(out, name)(_.get[String]("name").contains(name))
      val sid = str(waitFor(out, "ready")(_.get[String]("type").contains("ready")), "sessionId")
      in.println(s"""{"type":"UpsertProvider","name":"stand-in","baseUrl":"http://127.0.0.1:${proxy.getAddress.getPort}/v1","seedModelsJson":"[{\\"id\\":\\"standin-small\\"},{\\"id\\":\\"standin-large\\"}]"}""")
      result("UpsertProvider")
      in.println(s"""{"type":"RegisterWorkspace","path":"$ws"}""")
      // The binding uses "workspace:" followed by the message of the RegisterWorkspace result.
      in.println(s"""{"type":"BindSessionWorkspace","sessionId":"$sid","workspaceId":"workspace:${str(result("RegisterWorkspace"), "message")}"}""")
      result("BindSessionWorkspace")
      in.println(s"""{"type":"SetModelSettings","sessionId":"$sid","platform":"","model":"standin-large"}""")
      result("SetModelSettings")
      in.println(s"""{"type":"SubmitUserMessage","sessionId":"$sid","clientMessageId":"c1","text":"what is in this file?","mentions":[{"kind":"file","locator":"notes_alpha.md"}]}""")
      waitFor(out, "turn end")(_.get[String]("type").contains("turn_finished"))
      // Takes the last recorded request that contains the question, so any earlier request with
      // the same text is ignored.
      val request = parse(seen.toArray.map(_.toString).filter(_.contains("what is in this file?")).last).toOption.get.hcursor
      assertEquals(Right("standin-large"), request.get[String]("model"))
      val messages = request.downField("messages").focus.get.noSpaces
      assertTrue(messages.contains("the sky is green"), messages)
    }
    finally { proxy.stop(0); provider.stop(0) }
  }

  /**
   * Mode is set to "yolo" first. c1 starts a shell that sleeps 2 s, and c2 and c3 arrive while it
   * runs; each must get its own answer. Rerunning c3's turn must produce an answer under a new
   * turn id, and c4 must still be answered afterwards.
   */
  @Test def followUpsAndRerunsThatTheSessionStartsItselfReachTheClient(): Unit = {
    val provider = LlmProviderStandIn.start(0)
    try session(BridgeConfig(newSession = true)) { (in, out) =>
      val sid = readyWithProvider(provider, in, out)
      def submit(id: String, text: String) =
        in.println(s"""{"type":"SubmitUserMessage","sessionId":"$sid","clientMessageId":"$id","text":"$text"}""")
      // Matches a final_answer whose text starts with "You said: " plus `text` and whose turnId
      // differs from `notTurn`. The empty default excludes no real turn.
      def answer(text: String, notTurn: String = "") = waitFor(out, s"the answer to '$text'")(l =>
        str(l, "type") == "final_answer" && str(l, "text").startsWith(s"You said: $text") && str(l, "turnId") != notTurn)
      in.println("""{"type":"command","name":"mode","args":"yolo"}""")
      waitFor(out, "the mode")(_.get[String]("name").contains("mode"))
      submit("c1", "run: sleep 2")
      waitFor(out, "the shell")(_.get[String]("type").contains("tool_started"))
      submit("c2", "first follow")
      submit("c3", "second follow")
      answer("first follow")
      val second = str(answer("second follow"), "turnId")
      // Each run ends under its own turn.
      waitFor(out, "the second follow-up's end")(l => str(l, "type") == "turn_finished" && str(l, "turnId") == second)
      in.println(s"""{"type":"RerunRun","sessionId":"$sid","runId":"$second"}""")
      // `notTurn` makes this match only the rerun's answer, not the original one already in the
      // buffer.
      answer("second follow", notTurn = second)
      submit("c4", "after all")
      answer("after all")
    } finally provider.stop(0)
  }

  /**
   * Waits for the socket and the token file, then checks their permissions. A wrong token gets
   * HelloReject UNAUTHORIZED, and the right one gets HelloOk and then ready. The status names the
   * socket as its only listener. A second client's unforced Shutdown is refused, and a forced
   * Shutdown from the first client ends Main.
   */
  @Test def theDaemonAuthenticatesClientsReportsItsStatusAndShutsDown(): Unit = {
    val socket = home.resolve("b.sock")
    val main = Thread(() => Main.run(BridgeConfig(socketPath = Some(socket.toString)), daemon = true))
    main.start()
    val tokenFile = home.resolve(".fast/run/bridge.token")
    val deadline = System.nanoTime() + 60L * 1000000000L
    // Polls every 100 ms for up to 60 s. If the deadline passes first, readString below fails.
    while !(Files.exists(socket) && Files.exists(tokenFile)) && System.nanoTime() < deadline do Thread.sleep(100)
    val token = Files.readString(tokenFile).trim
    // The run folder and the socket are their owner's alone.
    def perms(p: Path) = java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(p))
    // The run folder is owner-only rwx, and the socket is owner-only rw.
    assertEquals(("rwx------", "rw-------"), (perms(tokenFile.getParent), perms(socket)))
    def connect(): (PrintStream, java.io.BufferedReader) = {
      val ch = SocketChannel.open(UnixDomainSocketAddress.of(socket))
      (new PrintStream(Channels.newOutputStream(ch), true, UTF_8), java.io.BufferedReader(java.io.InputStreamReader(Channels.newInputStream(ch), UTF_8)))
    }
    def hello(t: String) = s"""{"type":"Hello","protocolVersion":1,"clientId":"c-$t","clientKind":"test","clientVersion":"1","authToken":"$t"}"""
    // Blocks until the daemon sends a full line, with no timeout of its own.
    def next(r: java.io.BufferedReader): ACursor = parse(r.readLine()).toOption.get.hcursor
    val (badOut, badIn) = connect()
    badOut.println(hello("wrong"))
    assertEquals(("HelloReject", "UNAUTHORIZED"), { val r = next(badIn); (str(r, "type"), str(r, "code")) })
    val (out, in) = connect()
    out.println(hello(token))
    assertEquals("HelloOk", str(next(in), "type"))
    assertEquals("ready", str(next(in), "type"))
    out.println("""{"type":"GetDaemonStatus"}""")
    var status = next(in)
    // Skips event lines until the result named GetDaemonStatus arrives.
    while str(status, "name") != "GetDaemonStatus" do status = next(in)
    assertEquals(Right(List(socket.toString)), status.downField("value").get[List[String]]("listeners"))
    // Another client's Shutdown is refused while this one is connected, and the answer goes to its sender.
    val (otherOut, otherIn) = connect()
    // Same token, but a different clientId, so the daemon counts it as another client.
    otherOut.println(hello(token).replace("c-", "d-"))
    otherOut.println("""{"type":"Shutdown","force":false}""")
    // Sent after the Shutdown. The loop takes the first command_result, and the assertion requires
    // it to be the Shutdown's answer.
    otherOut.println("""{"type":"GetDaemonStatus"}""")
    var answer = next(otherIn)
    while str(answer, "type") != "command_result" do answer = next(otherIn)
    assertEquals(("Shutdown", "OTHER_CLIENTS_ACTIVE: 1"), (str(answer, "name"), str(answer, "message")))
    // A forced Shutdown from the connected client; Main's thread must end within 60 s.
    out.println("""{"type":"Shutdown","force":true}""")
    main.join(60000)
    assertFalse(main.isAlive)
  }
}
