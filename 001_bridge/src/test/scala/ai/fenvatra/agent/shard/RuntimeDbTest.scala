/*
 * Starts an actor system with `user.home` set to a fresh directory and checks the runtime database
 * on an empty store. Queries on sessions, runs and goals, an update and the append log's max seq
 * all succeed, `RuntimeDb.ready` holds and `runtime.mv.db` exists under `.fast`. The finally
 * terminates the system and restores `user.home` even after a failed assertion.
 */
package ai.fenvatra.agent.shard

import ai.fenvatra.agent.bridge.CliCluster
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.time.Instant
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

/** The runtime database opens with the actor system: its file under `~/.fast`, its schema in place. */
class RuntimeDbTest {
  private def await[A](f: Future[A]): A = Await.result(f, 20.seconds)

  @Test def databaseFileAndSchemaAppearWhenTheSystemStarts(): Unit = {
    val home = Files.createTempDirectory("fast-home")
    val savedHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    val system = CliCluster.startSystem("fast-test")
    try {
      val tables = RuntimeDb.tables(system, AgentRuntimeDispatchers(system))
      // Each query fails unless its table exists.
      assertEquals(None, await(tables.read(_.sessions.byId("s1"))))
      assertEquals(Vector.empty, await(tables.read(_.runs.openBySession("s1"))))
      assertEquals(Nil, await(tables.read(_.goals.byOriginSession("s1"))))
      // Updating an unknown session touches no rows, so 0.
      assertEquals(0, await(tables.write(_.sessions.setEngineKind("s1", Some("fast"), Instant.now))))
      // A session with no events has max seq 0.
      assertEquals(0L, await(RuntimeDb.appendLog(system).sessionEvents.maxSeq("s1")))
      assertTrue(RuntimeDb.ready(system))
      assertTrue(Files.isRegularFile(home.resolve(".fast").resolve("runtime.mv.db")))
    } finally {
      system.terminate()
      Await.ready(system.whenTerminated, 20.seconds)
      System.setProperty("user.home", savedHome)
    }
  }
}
