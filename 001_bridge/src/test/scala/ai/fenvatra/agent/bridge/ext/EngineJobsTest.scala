/*
 * Tests the engine handlers by calling each one with a JsonEvents writer over a byte buffer and
 * reading the JSON lines it writes. Once for the class, a Pekko ActorSystem starts, a FastEngine
 * is registered in an EngineRegistry, and that registry is bound into EngineAdmin. The registry
 * property points at ../stubs/engines, which supplies the dsh engine. `user.home` points at a
 * temporary folder, so installs land under `.fast/engines/dsh`. The PER_CLASS lifecycle lets
 * BeforeAll and AfterAll be instance methods and share this state across all tests.
 */
package ai.fenvatra.agent.bridge.ext

import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents}
import ai.fenvatra.agent.channel.RuntimeAgentChannel
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.engine.{BridgeEngineHost, EngineId, EngineIds, EngineRegistry, EngineSwitch}
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.runtime.engine.{EngineAdmin, EngineAdminFault, FastEngine}
import ai.fenvatra.agent.runtime.ext.ExtPrincipal
import io.circe.ACursor
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

/** The engine jobs, each through its handler with a real writer, against the engine registry stand-in (`stubs/engines`, engine `dsh`). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EngineJobsTest {
  /**
   * Null until `start` runs, and then shared by every test.
   */
  private var system: ActorSystem[Nothing] = null
  private var savedHome = ""
  /**
   * One folder for the whole class, because the instance is shared.
   */
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  private var admin: EngineAdmin = null
  /**
   * A def, so it reads `system` at each call and only works after `start`.
   */
  private def dispatchers: RuntimeDispatchers = AgentRuntimeDispatchers(system)

  @BeforeAll def start(): Unit = {
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    // Set before any handler runs, so they look up installers in ../stubs/engines, resolved to an
    // absolute path.
    System.setProperty(EngineAdmin.RegistryProperty, Paths.get("../stubs/engines").toAbsolutePath.normalize.toString)
    system = CliCluster.startSystem("fast-engines-test")
    val engines = new EngineRegistry
    // Waits up to 3 s for FastEngine to start, then registers it so it shows as the builtin
    // engine.
    engines.register(Await.result(FastEngine(RuntimeAgentChannel(system, dispatchers)).start(new BridgeEngineHost), 3.seconds))
    admin = EngineAdmin.bind(engines)
  }

  @AfterAll def stop(): Unit = {
    // Waits up to 20 s for the actor system to end, then clears the registry property and restores
    // `user.home`.
    system.terminate()
    Await.ready(system.whenTerminated, 20.seconds)
    System.clearProperty(EngineAdmin.RegistryProperty)
    System.setProperty("user.home", savedHome)
  }

  /** The writer's lines so far. */
  private def lines(out: ByteArrayOutputStream): List[ACursor] =
    // Every line must be complete JSON; `.get` throws on any line that isn't.
    out.synchronized(out.toString(UTF_8)).linesIterator.map(l => parse(l).toOption.get.hcursor: ACursor).toList

  /** The `command_result` of a handler, waiting for it when the handler answers in the background. */
  private def result(work: JsonEvents => Future[Unit]): (ACursor, List[ACursor]) = {
    val out = new ByteArrayOutputStream()
    // Waits up to 30 s for the handler's Future. The command_result can be written after that
    // Future completes, so the buffer is polled as well.
    Await.result(work(new JsonEvents(out)), 30.seconds)
    waitFor(out, _.exists(str(_, "type") == "command_result"))
    val all = lines(out)
    (all.find(str(_, "type") == "command_result").get, all)
  }

  /**
   * Polls every 20 ms. After 30 s it fails, showing every line written so far.
   */
  private def waitFor(out: ByteArrayOutputStream, done: List[ACursor] => Boolean): Unit = {
    val deadline = System.nanoTime() + 30.seconds.toNanos
    while !done(lines(out)) do {
      assertTrue(System.nanoTime() < deadline, s"no answer: ${lines(out).map(_.focus.get.noSpaces)}")
      Thread.sleep(20)
    }
  }

  private def str(c: ACursor, key: String): String = c.get[String](key).getOrElse("")
  /**
   * The entries of the result's `engines` array, or an empty list if it has none.
   */
  private def rows(r: ACursor): List[ACursor] = r.downField("engines").values.toList.flatten.map(_.hcursor: ACursor)
  /**
   * `.get` fails the test if no row has the given id.
   */
  private def row(r: ACursor, id: String): ACursor = rows(r).find(str(_, "id") == id).get
  private def engineDir: Path = home.resolve(".fast/engines/dsh")

  private def install(): ACursor = result(w => installEngineCmd("dsh", w, dispatchers))._1

  /**
   * The list must hold exactly two engines. fast is builtin, ready and the default. dsh is an
   * extension that is known to the registry but not installed, so install is its only action.
   */
  @Test def listsTheBuiltinEngineAndTheRegistrysEngines(): Unit = {
    val (r, _) = result(w => listEnginesCmd(w, dispatchers))
    assertEquals("2 engines", str(r, "message"))
    val fast = row(r, "fast")
    assertEquals(List("builtin", "ready", "builtin", "none"), List("kind", "adapter", "program", "process").map(str(fast, _)))
    assertEquals(Some(true), fast.get[Boolean]("isDefault").toOption)
    val dsh = row(r, "dsh")
    assertEquals(List("extension", "missing", "none"), List("kind", "program", "process").map(str(dsh, _)))
    assertEquals(Some(true), dsh.get[Boolean]("inRegistry").toOption)
    assertEquals(Some(List("install")), dsh.get[List[String]]("actions").toOption)
  }

  /**
   * The default engine can't be disabled, and dsh can't be enabled before it is installed or made
   * default while it has no runtime. An unknown id is reported as missing. Making fast the default
   * is accepted. EngineAdmin denies both the "engine" principal, even with serviceOk, and a
   * "stranger".
   */
  @Test def enableDisableAndSetDefaultFollowTheRules(): Unit = {
    val notDisabled = result(w => disableEngineCmd("fast", w, dispatchers))._1
    assertEquals(("error", "engine fast is the default engine; set another default first"), (str(notDisabled, "status"), str(notDisabled, "message")))
    assertEquals("engine dsh is not installed", str(result(w => enableEngineCmd("dsh", w, dispatchers))._1, "message"))
    assertTrue(str(result(w => setDefaultEngineCmd("dsh", w, dispatchers))._1, "message").contains("no runtime"))
    assertEquals("no engine nope", str(result(w => enableEngineCmd("nope", w, dispatchers))._1, "message"))
    val fast = result(w => setDefaultEngineCmd("fast", w, dispatchers))._1
    assertEquals("accepted", str(fast, "status"))
    assertEquals(Some(true), row(fast, "fast").get[Boolean]("isDefault").toOption)
    assertEquals(Left(EngineAdminFault.Denied), admin.enable(ExtPrincipal("engine", serviceOk = true), EngineId("fast")))
    assertEquals(Left(EngineAdminFault.Denied), admin.list(ExtPrincipal("stranger")))
  }

  /**
   * A blank name applies None, and an available name applies that id while idle. A busy session or
   * an unavailable engine is rejected. A new session with no engine reads back as the default
   * "fast".
   */
  @Test def aSessionSwitchesOnlyToAnAvailableEngineWhileIdle(): Unit = {
    assertEquals(EngineSwitch.Apply(None), EngineIds.switch(" ", busy = false, Set("fast"), "fast"))
    assertEquals(EngineSwitch.Apply(Some("dsh")), EngineIds.switch("dsh", busy = false, Set("fast", "dsh"), "fast"))
    assertTrue(EngineIds.switch("fast", busy = true, Set("fast"), "fast").isInstanceOf[EngineSwitch.Rejected])
    assertEquals(EngineSwitch.Rejected("engine dsh is not available"), EngineIds.switch("dsh", busy = false, Set("fast"), "fast"))
    assertEquals("fast", EngineIds.read(EngineIds.newSession(None, "fast")))
    assertEquals(Some("dsh"), EngineIds.newSession(Some("dsh"), "fast"))
  }

  /**
   * Install streams numbered stdout and stderr log lines, keeps them with the row and leaves an
   * executable bin/dsh. Start reports the pid, which must be alive and match dsh.pid. While busy,
   * stop, disable and uninstall answer "Busy". Stop ends the process and removes the pid file, and
   * a second stop reports "Idle".
   */
  @Test def dshInstallsStartsStopsAndUninstalls(): Unit = {
    val out = new ByteArrayOutputStream()
    Await.result(installEngineCmd("dsh", new JsonEvents(out), dispatchers), 5.seconds)
    waitFor(out, _.exists(str(_, "type") == "command_result"))
    val logged = lines(out).filter(str(_, "type") == "engine_install_log")
    assertTrue(logged.exists(l => str(l, "stream") == "stdout" && str(l, "text") == "dsh: installed"), logged.map(_.focus.get.noSpaces).toString)
    assertTrue(logged.exists(l => str(l, "stream") == "stderr"))
    // Sorted, the seq values must run 1 to n with no gap or repeat.
    assertEquals((1 to logged.size).toList, logged.map(_.get[Long]("seq").toOption.get.toInt).sorted)
    // The last line written is the install's own result.
    val installed = lines(out).last
    assertEquals(("accepted", "installed"), (str(installed, "status"), str(row(installed, "dsh"), "program")))
    assertEquals(logged.size, row(installed, "dsh").downField("installLog").values.get.size)
    assertTrue(Files.isExecutable(engineDir.resolve("bin/dsh")))

    val started = row(result(w => startEngineCmd("dsh", w, dispatchers))._1, "dsh")
    assertEquals("running", str(started, "process"))
    // processDetail holds the process id as text.
    val pid = str(started, "processDetail").toLong
    assertTrue(ProcessHandle.of(pid).map(_.isAlive).orElse(false))
    val deadline = System.nanoTime() + 10.seconds.toNanos
    def pidFile = if Files.exists(engineDir.resolve("dsh.pid")) then Files.readString(engineDir.resolve("dsh.pid")).trim else ""
    // The pid file may appear after the start answer, so it is polled for up to 10 s.
    while pidFile.isEmpty && System.nanoTime() < deadline do Thread.sleep(20)
    assertEquals(pid.toString, pidFile)

    // The predicate marks dsh as busy until it is replaced with one that marks nothing busy.
    admin.attachBusy(_ == "dsh")
    assertEquals("Busy", str(result(w => stopEngineCmd("dsh", w, dispatchers))._1, "message"))
    assertEquals("Busy", str(result(w => disableEngineCmd("dsh", w, dispatchers))._1, "message"))
    assertEquals("Busy", str(result(w => uninstallEngineCmd("dsh", w, dispatchers))._1, "message"))
    admin.attachBusy(_ => false)
    assertEquals("stopped", str(row(result(w => stopEngineCmd("dsh", w, dispatchers))._1, "dsh"), "process"))
    assertFalse(ProcessHandle.of(pid).map(_.isAlive).orElse(false))
    assertFalse(Files.exists(engineDir.resolve("dsh.pid")))
    assertEquals(("error", "Idle"), { val r = result(w => stopEngineCmd("dsh", w, dispatchers))._1; (str(r, "status"), str(r, "message")) })

    // A disabled engine refuses to start, and enabling it brings its adapter back to ready.
    assertEquals("disabled", str(row(result(w => disableEngineCmd("dsh", w, dispatchers))._1, "dsh"), "adapter"))
    assertEquals("engine dsh is disabled", str(result(w => startEngineCmd("dsh", w, dispatchers))._1, "message"))
    assertEquals("ready", str(row(result(w => enableEngineCmd("dsh", w, dispatchers))._1, "dsh"), "adapter"))

    // Uninstall removes the engine folder and resets dsh to missing and none; fast refuses
    // uninstall as a builtin.
    val gone = row(result(w => uninstallEngineCmd("dsh", w, dispatchers))._1, "dsh")
    assertEquals(List("missing", "none"), List("program", "process").map(str(gone, _)))
    assertFalse(Files.exists(engineDir))
    assertEquals("engine fast is built into the host; it cannot be uninstalled", str(result(w => uninstallEngineCmd("fast", w, dispatchers))._1, "message"))
  }

  /**
   * Points the registry at a temporary folder for this test only, and restores the shared one in
   * `finally` even if the checks fail.
   */
  @Test def aCancelledInstallLeavesNothing(): Unit = {
    // A registry whose installer starts writing, then waits, so the cancel always finds it running.
    val registry = Files.createTempDirectory("fast-registry")
    Files.createDirectories(registry.resolve("dsh"))
    // The installer creates bin under its first argument, prints one line and then sleeps 60 s.
    Files.writeString(registry.resolve("dsh/install"), "mkdir -p \"$1/bin\"\necho \"dsh: installing\"\nsleep 60\n")
    System.setProperty(EngineAdmin.RegistryProperty, registry.toString)
    try cancelledInstall()
    finally System.setProperty(EngineAdmin.RegistryProperty, Paths.get("../stubs/engines").toAbsolutePath.normalize.toString)
  }

  private def cancelledInstall(): Unit = {
    val out = new ByteArrayOutputStream()
    Await.result(installEngineCmd("dsh", new JsonEvents(out), dispatchers), 5.seconds)
    // Waits for the first log line, so the installer is running when the cancel arrives.
    waitFor(out, _.exists(str(_, "type") == "engine_install_log"))
    val cancelled = result(w => cancelEngineInstallCmd("dsh", w, dispatchers))._1
    assertEquals("accepted", str(cancelled, "status"))
    waitFor(out, _.exists(str(_, "type") == "command_result"))
    val answer = lines(out).find(str(_, "type") == "command_result").get
    // The original install's result reports "cancelled", dsh is back to missing, and its folder is
    // gone. A second cancel finds nothing running and answers "Idle".
    assertEquals(("cancelled", "cancelled"), (str(answer, "status"), str(answer, "message")))
    assertEquals("missing", str(row(answer, "dsh"), "program"))
    assertFalse(Files.exists(engineDir))
    assertEquals("Idle", str(result(w => cancelEngineInstallCmd("dsh", w, dispatchers))._1, "message"))
  }
}
