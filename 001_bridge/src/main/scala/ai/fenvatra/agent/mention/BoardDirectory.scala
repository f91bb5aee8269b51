package ai.fenvatra.agent.mention

import ai.fenvatra.agent.shard.meta.{AgentListItem, MetaEntity, MetaShard, TeamListItem}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.slf4j.LoggerFactory

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/** The Meta rows a session's mentions can name, as read at the last refresh.
  *
  * @param projects the ids of the projects in the scope: the scope's project, the project whose workspace
  *                 has the scope's path hash, and the project that holds the session
  */
final case class BoardSnapshot(
    projects: Set[String],
    teams: Vector[TeamListItem],
    agents: Vector[AgentListItem],
    meta: MetaEntity.WorkspaceMeta
)

/** The Board directory: one [[BoardSnapshot]] per session, read from the Meta entity of the default tenant
  * and app. A session whose last refresh failed has none.
  */
object BoardDirectory:

  private val log       = LoggerFactory.getLogger(getClass)
  private val snapshots = TrieMap.empty[String, BoardSnapshot]

  /** The snapshot of session `sessionId`, if its last refresh succeeded. */
  def of(sessionId: String): Option[BoardSnapshot] = snapshots.get(sessionId)

  /** Every snapshot held, for lookups that know no session. */
  def all: Iterable[BoardSnapshot] = snapshots.values

  private[mention] def put(sessionId: String, snap: BoardSnapshot): Unit = snapshots.put(sessionId, snap)

  private[mention] def drop(sessionId: String, why: String): Unit =
    log.warn(s"Board directory of $sessionId unavailable: $why")
    snapshots.remove(sessionId)

/** Reads the teams, agents, projects and sessions of the Meta entity into the Board directory of session
  * `sessionId`, with the projects of scope `s`. A failed read leaves the session without a snapshot (its
  * Meta mentions then resolve as `Disconnected`); the returned future succeeds either way.
  */
def refreshBD(sessionId: String, s: ScopeIds)(using system: ActorSystem[?], ec: ExecutionContext): Future[Unit] =
  given Timeout = Timeout(10.seconds)
  val meta = MetaShard.ref(system)
  def rows[A](f: Future[Either[String, A]]): Future[A] = f.flatMap {
    case Right(v)  => Future.successful(v)
    case Left(err) => Future.failed(new IllegalStateException(err))
  }
  val teams  = rows(meta.ask[Either[String, Seq[TeamListItem]]](r => MetaEntity.Cmd.ListTeams(None, None, r)))
  val agents = rows(meta.ask[Either[String, Vector[AgentListItem]]](r => MetaEntity.Cmd.ListAgents(None, false, r)))
  val wm     = rows(meta.ask[Either[String, MetaEntity.WorkspaceMeta]](r => MetaEntity.Cmd.GetWorkspaceMeta(r)))
  (for t <- teams; a <- agents; w <- wm yield
    val byHash    = w.projects.filter(p => s.projectHash.nonEmpty && p.workspace.flatMap(_.pathHash) == s.projectHash).map(_.id)
    val bySession = w.sessionsByProjectId.collect { case (pid, ss) if ss.exists(x => x.id == sessionId || s.sessionId.contains(x.id)) => pid }
    val projects  = s.projectId.toSet ++ byHash ++ bySession
    BoardDirectory.put(sessionId, BoardSnapshot(projects, t.toVector, a, w))
  ).recover { case e => BoardDirectory.drop(sessionId, Option(e.getMessage).getOrElse(e.toString)) }
