package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.engine.*
import ai.fenvatra.agent.runtime.engine.AgentLoopSession

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/**
 * The single owner of "which engine is this session pinned to, and is its
 * runtime currently open".
 *
 * Two maps, kept separately: a session can be pinned without being opened,
 * and the peek* methods read "is it actually open" without ever opening.
 *
 * idOf defaults to fast (never fails) rather than resolving through the
 * registry, so a session whose engine is not installed can still be looked
 * up; opening it fails with a typed EngineUnavailable.
 */
final class OpenedSessions(engines: EngineRegistry) {

  private val ids    = new ConcurrentHashMap[String, String]()        // sessionId -> engineId
  private val opened = new ConcurrentHashMap[String, EngineSession]() // sessionId -> open session

  /** True when the session has been pinned (resolvable through [[idOf]]). */
  def known(sessionId: String): Boolean = ids.containsKey(sessionId)

  /** Every pinned session id. */
  def knownIds: Iterable[String] = ids.keySet().asScala

  /** Pin a session to the engine recorded in `stored` (or the default engine). */
  def pin(sessionId: String, stored: Option[String]): Unit =
    // This overwrites any earlier pin but leaves an already open session as it is.
    ids.put(sessionId, EngineIds.read(stored))

  /** The pinned engine id; defaults to fast for a session not yet bound. Never throws. */
  def idOf(sessionId: String): String =
    Option(ids.get(sessionId)).getOrElse(EngineId.Fast)

  // peek* and busyOf are pure, non-blocking looks at the current state: they
  // only read a ConcurrentHashMap and never open a session.
  /** The open session if one exists — single get, never opens. */
  def peek(sessionId: String): Option[EngineSession] =
    Option(opened.get(sessionId))

  def busyOf(sessionId: String): Boolean = peek(sessionId).exists(_.busy)
  def liveRunOf(sessionId: String): Option[String] = peek(sessionId).flatMap(_.liveRun)

  /** The runtime for the session's pinned engine, or None when that engine is not installed. */
  def runtime(sessionId: String): Option[EngineRuntime] = engines.get(idOf(sessionId))

  /**
   * Return the open session for sessionId, opening it if needed.
   * The failure is structured rather than thrown: a missing pinned engine is a
   * typed `EngineUnavailable` in the Future, never a raw runtime exception.
   *
   * If another open for the same session finished first, the freshly created
   * session is closed and the already registered one is returned.
   */
  def open(sessionId: String)(using ExecutionContext): Future[EngineSession] =
    opened.get(sessionId) match {
      case null =>
        val id = idOf(sessionId)
        engines.get(id) match {
          case None     => Future.failed(new EngineUnavailable(id))
          case Some(rt) =>
            rt.open(EngineSessionContext(sessionId)).map { created =>
              // Two concurrent opens can both pass the null check. Only the first putIfAbsent
              // registers its session, and the loser closes its own copy and returns the winner's,
              // so at most one open session is ever registered per id.
              val existing = opened.putIfAbsent(sessionId, created)
              if existing != null then { created.close(); existing } else created
            }: Future[EngineSession]
        }
      case existing => Future.successful(existing)
    }

  /**
   * Blocking full open (waits up to 8 seconds for the runtime/engine start);
   * a NON-blocking look uses [[peek]].
   */
  def session(sessionId: String): EngineSession =
    // Await.result rethrows the Future's failure, so EngineUnavailable is thrown here. Once 8
    // seconds pass it throws a TimeoutException, but the open already started keeps running.
    Await.result(open(sessionId)(using ExecutionContext.parasitic), 8.seconds)

  /**
   * End the live session: remove it and close it. An AgentLoopSession is
   * closed with the given reason. No-op if none is live.
   */
  def closeSession(sessionId: String, reason: String = "completed")(using ExecutionContext): Future[Unit] =
    // The session is removed before it is closed, so peek and open never hand out a session that
    // is closing.
    Option(opened.remove(sessionId)) match {
      // This case must stay before the general one, or the reason would be dropped.
      case Some(s: AgentLoopSession) => s.close(reason)
      case Some(s)                   => s.close()
      case None                      => Future.unit
    }

  /**
   * Switch the session's engine: close the running session, pin the new
   * engine, and open it.
   */
  def rebind(sessionId: String, stored: Option[String])(using ExecutionContext): Future[EngineSession] =
    // The pin happens only after the old session is closed, and open runs after the pin, so idOf
    // resolves to the new engine.
    closeSession(sessionId).flatMap { _ => pin(sessionId, stored); open(sessionId) }
}
