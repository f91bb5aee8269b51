package ai.fenvatra.agent.shard

import org.apache.pekko.actor.typed.{ActorSystem, Extension, ExtensionId}
import org.h2.jdbcx.JdbcConnectionPool
import org.slf4j.LoggerFactory

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.sql.Connection
import scala.concurrent.ExecutionContext.parasitic
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try, Using}

/**
 * The runtime database of one actor system: the embedded H2 file `~/.fast/runtime` (`user.home`
 * read when the system starts), opened with the schema resource run on it when the system loads
 * this extension (it is listed in `pekko.actor.typed.extensions`). A database that fails to open
 * leaves the store not ready and every query failed with the cause. The pool is disposed when the
 * system terminates.
 */
private[shard] final class RuntimeStore(system: ActorSystem[?]) extends Extension:
  private val log = LoggerFactory.getLogger(classOf[RuntimeStore])

  private val file = RuntimeStore.dbFile
  private val opened: Try[JdbcConnectionPool] = Try(open())

  opened match
    case Success(_) => log.info("runtime db open: {}", file)
    case Failure(e) => log.error("runtime db failed to open: {}", e.getMessage)
  system.whenTerminated.onComplete(_ => opened.foreach(_.dispose()))(using parasitic)

  /** True when the database is open and its schema created. */
  def isReady: Boolean = opened.isSuccess

  /** Runs `f` on `ec` with a connection in auto-commit mode; fails when the database is not open. */
  def withConnection[A](ec: ExecutionContext)(f: Connection => A): Future[A] =
    opened match
      case Success(pool) => Future(Using.resource(pool.getConnection)(f))(using ec)
      case Failure(e)    => Future.failed(e)

  /** Runs `f` on `ec` in one transaction: committed when `f` returns, rolled back when it throws. */
  def inTransaction[A](ec: ExecutionContext)(f: Connection => A): Future[A] =
    withConnection(ec) { c =>
      c.setAutoCommit(false)
      try
        val result = f(c)
        c.commit()
        result
      catch
        case e: Throwable =>
          c.rollback()
          throw e
      finally c.setAutoCommit(true)
    }

  private def open(): JdbcConnectionPool =
    Files.createDirectories(file.getParent)
    val pool = JdbcConnectionPool.create(s"jdbc:h2:file:$file", "fast", "")
    try
      Using.resource(pool.getConnection)(RuntimeStore.createSchema)
      pool
    catch
      case e: Throwable =>
        pool.dispose()
        throw e

private[shard] object RuntimeStore extends ExtensionId[RuntimeStore]:
  private val SchemaResource = "/ai/fenvatra/agent/shard/runtime.sql"

  def createExtension(system: ActorSystem[?]): RuntimeStore = new RuntimeStore(system)

  /** The database file without H2's `.mv.db` suffix: `~/.fast/runtime`. */
  private def dbFile = Paths.get(System.getProperty("user.home"), ".fast", "runtime").toAbsolutePath.normalize

  /** Runs every statement of the schema resource (statements end with `;`, `--` starts a comment line). */
  private def createSchema(c: Connection): Unit =
    val in = Option(getClass.getResourceAsStream(SchemaResource))
      .getOrElse(throw new IllegalStateException(s"missing schema resource $SchemaResource"))
    val text = Using.resource(in)(s => new String(s.readAllBytes(), StandardCharsets.UTF_8))
    val statements = text.linesIterator
      .filterNot(_.trim.startsWith("--"))
      .mkString("\n")
      .split(';')
      .map(_.trim)
      .filter(_.nonEmpty)
    Using.resource(c.createStatement()) { st =>
      statements.foreach(st.execute)
    }
