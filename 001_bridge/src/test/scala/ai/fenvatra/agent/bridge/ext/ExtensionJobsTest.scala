/*
 * Drives the extension install, list, status and uninstall handlers end to end and checks the JSON
 * lines they write. Before the actor system starts and ExtAdmin is bound, user.home is pointed at
 * a temporary home, so every extension is read from and written to that home. One extension is
 * seeded there before start, and it is the only one loaded. Each check runs a handler with a fresh
 * JsonEvents over an in-memory buffer and reads back its command_result line.
 */
package ai.fenvatra.agent.bridge.ext

import ai.fenvatra.agent.bridge.{CliCluster, JsonEvents}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.runtime.ext.{Catalog, ExtAdmin, ExtAdminFault, ExtPrincipal}
import io.circe.ACursor
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

/** The extension jobs, each through its handler with a real writer, on an extension kernel bound over a temporary home. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExtensionJobsTest {
  private var system: ActorSystem[Nothing] = null
  private var savedHome = ""
  /**
   * With the PER_CLASS lifecycle one instance serves both tests, so they share this home.
   */
  private val home = Files.createTempDirectory("fast-home").toRealPath()
  private val source = Files.createTempDirectory("fast-ext-src").toRealPath()
  private def dispatchers: RuntimeDispatchers = AgentRuntimeDispatchers(system)

  @BeforeAll def start(): Unit = {
    // Kept so stop can put the property back.
    savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    // One extension is there before the kernel starts, so it is loaded.
    folder(home.resolve(".fast/extensions/boot-ext"), None)
    system = CliCluster.startSystem("fast-ext-test")
    ExtAdmin.bind()
  }

  @AfterAll def stop(): Unit = {
    system.terminate()
    // Restores user.home only after the system has ended or the 20-second wait ran out.
    Await.ready(system.whenTerminated, 20.seconds)
    System.setProperty("user.home", savedHome)
  }

  /** An extension folder with a file and, if given, an `extension.json`. */
  private def folder(dir: Path, manifest: Option[String]): Path = {
    Files.createDirectories(dir.resolve("lib"))
    // The body names its folder: hello-ext gets "hello-ext body", which the install test reads
    // back from the copy under the home.
    Files.writeString(dir.resolve("lib/main.txt"), s"${dir.getFileName} body")
    manifest.foreach(m => Files.writeString(dir.resolve("extension.json"), m))
    dir
  }

  /** The `command_result` a handler writes. */
  private def result(work: (JsonEvents, RuntimeDispatchers) => Future[Unit]): ACursor = {
    val out = new ByteArrayOutputStream()
    Await.result(work(new JsonEvents(out), dispatchers), 30.seconds)
    // Each line must parse as JSON, or toOption.get throws. The first command_result line is
    // returned, and .get fails the test if there is none.
    out.toString(UTF_8).linesIterator.map(l => parse(l).toOption.get.hcursor: ACursor).toList.find(_.get[String]("type").contains("command_result")).get
  }

  /**
   * A missing or non-string field reads as "", so a failed assertion shows a value mismatch rather
   * than a decode error.
   */
  private def str(c: ACursor, key: String): String = c.get[String](key).getOrElse("")
  private def listed(field: String): List[(String, String)] =
    // Lists afresh and pairs each entry's id with its phase under "extensions" or its mark under
    // any other field. An absent field gives an empty list.
    result((w, d) => listExtensionsCmd(using w, d)).downField(field).values.toList.flatten.map { e =>
      val c = e.hcursor
      (str(c, "id"), str(c, if field == "extensions" then "phase" else "mark"))
    }

  @Test def installListStatusAndUninstall(): Unit = {
    val hello = folder(source.resolve("hello-ext"), Some("""{"hotUnload": true}"""))
    // An accepted install reports the extension id, taken from the folder name, as its message.
    val installed = result((w, d) => installExtensionCmd(hello.toString)(using w, d))
    assertEquals(("accepted", "hello-ext"), (str(installed, "status"), str(installed, "message")))
    assertEquals("hello-ext body", Files.readString(home.resolve(".fast/extensions/hello-ext/lib/main.txt")))

    val status = result((w, d) => extensionStatusCmd("hello-ext")(using w, d)).downField("extensions").downArray
    assertEquals(("Installed", Some(true)), (str(status, "phase"), status.get[Boolean]("hotUnload").toOption))
    assertEquals(List("boot-ext" -> "Active", "hello-ext" -> "Installed"), listed("extensions"))
    assertEquals(List("hello-ext" -> "loads at next start"), listed("ledger"))
    assertEquals(List("boot-ext"), Catalog.current().services.map(_.id).toList)

    // boot-ext is loaded and cannot be unloaded: it is replaced only after a restart, and removed until then.
    val again = folder(source.resolve("boot-ext"), None)
    assertEquals("需重启", str(result((w, d) => installExtensionCmd(again.toString)(using w, d)), "message"))
    // The uninstall is accepted and the folder is deleted, yet the list keeps boot-ext as
    // Uninstalled because it stays loaded.
    assertEquals("accepted", str(result((w, d) => uninstallExtensionCmd("boot-ext")(using w, d)), "status"))
    assertFalse(Files.exists(home.resolve(".fast/extensions/boot-ext")))
    assertEquals(List("boot-ext" -> "Uninstalled", "hello-ext" -> "Installed"), listed("extensions"))
    // hello-ext was never loaded, so uninstalling it drops it from the list entirely.
    assertEquals("accepted", str(result((w, d) => uninstallExtensionCmd("hello-ext")(using w, d)), "status"))
    assertEquals(List("boot-ext" -> "Uninstalled"), listed("extensions"))
    assertEquals("no extension hello-ext", str(result((w, d) => uninstallExtensionCmd("hello-ext")(using w, d)), "message"))
  }

  @Test def onlyLocalFoldersInstallAndOnlyAdministratorsChange(): Unit = {
    assertEquals("remote url forbidden", str(result((w, d) => installExtensionCmd("https://example.com/ext/x")(using w, d)), "message"))
    // The filesystem root is refused with an error status.
    val root = result((w, d) => installExtensionCmd("/")(using w, d))
    assertEquals("error", str(root, "status"))
    assertTrue(str(result((w, d) => installExtensionCmd(source.resolve("absent").toString)(using w, d)), "message").startsWith("not a folder"))
    val dir = folder(source.resolve("guarded-ext"), None)
    // These calls go to ExtAdmin directly. A principal flagged serviceOk is still Denied install,
    // and an unknown principal is Denied even a list.
    assertEquals(Left(ExtAdminFault.Denied), ExtAdmin.current.install(ExtPrincipal("engine", serviceOk = true), dir))
    assertEquals(Left(ExtAdminFault.Denied), ExtAdmin.current.list(ExtPrincipal("stranger")))
  }
}
