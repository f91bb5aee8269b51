/*
 * Tests the `/sandbox` jobs in Sandbox and the NetworkConfig switches by checking both the text
 * they render and the JSON files they write. Before each test, `user.home` points at a new
 * temporary folder, and afterwards the earlier value is put back, so everything written under
 * `.fast` lands in that folder and no test sees another's state. Assertions pick values out of the
 * rendered text by key through `line`. They read saved settings through `json`, which parses a
 * whole file into a circe cursor.
 */
package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.guardrail.SandboxModeConfig
import ai.fenvatra.agent.sandbox.NetworkConfig
import io.circe.parser.parse
import io.circe.{ACursor, Json}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}

import java.nio.file.{Files, Path, Paths}

/** The `/sandbox` jobs through [[Sandbox]], each with `user.home` at a fresh temporary folder. */
class SandboxJobsTest {
  /**
   * The `user.home` value from before the test, kept so `restoreHome` can put it back.
   */
  private var savedHome = ""
  private var home: Path = null

  @BeforeEach def pointHome(): Unit = {
    savedHome = System.getProperty("user.home")
    // `toRealPath` resolves any links in the temporary path, so paths built from `home` are
    // already in real form when compared with paths the code reports.
    home = Files.createTempDirectory("fast-home").toRealPath()
    System.setProperty("user.home", home.toString)
  }

  @AfterEach def restoreHome(): Unit = System.setProperty("user.home", savedHome)

  /**
   * The policy file where allowed write paths and the network choice are persisted, as the tests
   * below read it back.
   */
  private def savedFile: Path = home.resolve(".fast/policies/sandbox.json")
  /**
   * Reads and parses the whole file. If the content is not valid JSON, `.get` throws and the test
   * fails there.
   */
  private def json(f: Path): ACursor = parse(Files.readString(f)).toOption.get.hcursor
  /**
   * Returns the rest of the first line that starts with "key: ", or an empty string if none does.
   * For example, "network: open" with key "network" gives "open".
   */
  private def line(text: String, key: String): String =
    text.linesIterator.find(_.startsWith(s"$key: ")).map(_.stripPrefix(s"$key: ")).getOrElse("")

  /**
   * The lookup function passed to renderStatus decides whether srt is found. With None, the status
   * reports "false" and "not found" and ends with an install hint. With a path, it reports "true"
   * and that path, and the hint is dropped. The settings file it names holds only the workspace
   * under filesystem.allowWrite.
   */
  @Test def statusShowsModeProbePolicyAndWritesTheSettingsFile(): Unit = {
    val root = Files.createDirectories(home.resolve("ws"))
    val text = Sandbox.renderStatus(root, _ => None)
    assertTrue(text.startsWith("Sandbox status\n"))
    assertTrue(line(text, "mode").startsWith(s"${SandboxModeConfig.current().id} — "))
    assertEquals("false", line(text, "available"))
    assertEquals("not found", line(text, "srt"))
    assertEquals(root.toString, line(text, "workspace"))
    assertEquals("open", line(text, "network"))
    assertEquals(root.toString, line(text, "allowWrite"))
    // denyRead is a comma-and-space separated list, and the home `.ssh` folder must be one of its
    // entries.
    assertTrue(line(text, "denyRead").split(", ").contains(home.resolve(".ssh").toString))
    assertTrue(text.endsWith("\nfix: npm install -g @anthropic-ai/sandbox-runtime"))
    val settings = Paths.get(line(text, "settings"))
    assertEquals(home.resolve(".fast/sandbox/srt-settings.json"), settings)
    assertEquals(Right(List(root.toString)), json(settings).downField("filesystem").get[List[String]]("allowWrite"))
    val found = Sandbox.renderStatus(root, _ => Some(Paths.get("/opt/bin/srt")))
    assertEquals(("true", "/opt/bin/srt"), (line(found, "available"), line(found, "srt")))
    assertFalse(found.contains("fix:"))
  }

  /**
   * enable() with no domains saves mode "open". Given a list, the status reads "allow …", and the
   * domains also reach network.allowedDomains in the generated srt settings. disable() removes the
   * saved network entry, so the status falls back to "open (default)".
   */
  @Test def networkOnAllowOffArePersistedAndShown(): Unit = {
    val root = home
    // Both are defs, so each use re-renders the status or re-reads the file after the latest
    // change.
    def shown = line(Sandbox.renderStatus(root, _ => None), "network")
    def saved = json(savedFile).downField("network").focus
    NetworkConfig.enable()
    assertEquals(("open (saved)", "open"), (NetworkConfig.status, shown))
    assertEquals(Some("open"), saved.flatMap(_.hcursor.get[String]("mode").toOption))
    NetworkConfig.enable(List("a.example", "b.example"))
    assertEquals(("allow a.example, b.example (saved)", "allow a.example, b.example"), (NetworkConfig.status, shown))
    assertEquals(Right(List("a.example", "b.example")),
      json(home.resolve(".fast/sandbox/srt-settings.json")).downField("network").get[List[String]]("allowedDomains"))
    NetworkConfig.disable()
    assertEquals(("open (default)", "open"), (NetworkConfig.status, shown))
    assertEquals(None, saved)
  }

  /**
   * Allowing an existing folder reports it as permanent. Allowing it again as "~/out" resolves to
   * the same path and still leaves a single saved entry. In the status, allowWrite lists the
   * workspace first and then the saved extras.
   */
  @Test def allowedPathIsSavedOnceAndListed(): Unit = {
    assertEquals("No extra sandbox write paths. Use /sandbox allow <path>.", Sandbox.renderAllows())
    val out = Files.createDirectories(home.resolve("out"))
    assertTrue(Sandbox.renderAllow(out.toString).startsWith(s"Sandbox write allowed permanently: $out\n"))
    Sandbox.renderAllow("~/out")
    assertEquals(s"Extra sandbox write paths (~/.fast/policies/sandbox.json):\n  $out", Sandbox.renderAllows())
    assertEquals(Right(List(out.toString)), json(savedFile).get[List[String]]("allowWrite"))
    val ws = Files.createDirectories(home.resolve("ws"))
    assertEquals(s"$ws, $out", line(Sandbox.renderStatus(ws, _ => None), "allowWrite"))
  }

  /**
   * Four requests are refused: a missing path, `~/.ssh`, `/etc`, and a link whose target is
   * `.ssh`, which is refused once the link is followed. None of them creates the policy file.
   */
  @Test def missingOrSensitivePathIsRefused(): Unit = {
    val missing = home.resolve("nope")
    assertEquals(s"no such path: $missing", Sandbox.renderAllow(missing.toString))
    val ssh = Files.createDirectories(home.resolve(".ssh"))
    assertEquals(s"refusing to allow writes to sensitive path: $ssh", Sandbox.renderAllow("~/.ssh"))
    assertEquals("refusing to allow writes to sensitive path: /etc", Sandbox.renderAllow("/etc"))
    Files.createSymbolicLink(home.resolve("keys"), ssh)
    assertTrue(Sandbox.renderAllow(home.resolve("keys").toString).startsWith("refusing"))
    assertFalse(Files.exists(savedFile))
  }
}
