/*
 * Records per-session titles and status strings behind a Future-returning interface, with an
 * in-memory implementation. Memory keeps one concurrent map for each kind, keyed by session id.
 * Each setter replaces the previous value and returns an already-completed Future.
 */
package ai.fenvatra.agent.bridge.session

import scala.collection.concurrent.TrieMap
import scala.concurrent.Future

trait SessionMeta:
  /** Sets the title for a session. */
  def setTitle(sessionId: String, title: String): Future[Unit]

  /** Sets the latest free-form status string for a session. */
  def setStatus(sessionId: String, status: String): Future[Unit]

object SessionMeta:
  /** In-memory implementation. */
  final class Memory extends SessionMeta:
    private val titles = TrieMap.empty[String, String]
    private val statuses = TrieMap.empty[String, String]

    override def setTitle(sessionId: String, title: String): Future[Unit] =
      titles.update(sessionId, title)
      Future.successful(())

    override def setStatus(sessionId: String, status: String): Future[Unit] =
      statuses.update(sessionId, status)
      Future.successful(())

    /**
     * These readers are not on the trait, so they need a Memory reference; an id never set yields
     * None.
     */
    def title(sessionId: String): Option[String] = titles.get(sessionId)
    def status(sessionId: String): Option[String] = statuses.get(sessionId)
