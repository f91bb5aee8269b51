package ai.fenvatra.agent.engine

import ai.fenvatra.agent.runtime.ext.Catalog
import ai.fenvatra.agent.runtime.hook.Hooks

import scala.concurrent.Future

/** The host an engine runs in: what the bridge hands an engine when it starts it. */
trait EngineHost

/**
 * A host whose bridge services are set one by one at start (the bridge assigns each member before
 * it pins the host to the bus): the workspace path of a session, the rename of a session, the run
 * lifecycle callbacks, the error and goal notifications, the cancellation tap, the hook registry and
 * the catalogue of services. Until a member is set it does nothing.
 */
class BridgeEngineHost extends EngineHost:
  /** The absolute workspace path of a session, or "" when it cannot be resolved. */
  var workspace: String => String = _ => ""
  /** Renames a session (session id, title). */
  var sessions: (String, String) => Future[Unit] = (_, _) => Future.unit
  /** The bridge's side of an engine's turns. */
  var runs: RunLifecycle = BridgeEngineHost.NoRuns
  /** Where an engine reports failures and goal changes. */
  var events: EngineEventSink = BridgeEngineHost.NoEvents
  /** True when run `runId` was cancelled from outside the engine. */
  var cancellation: String => Boolean = _ => false
  /** The global hook registry. */
  var hooks: Hooks.type = Hooks
  /** The services handed to engines. */
  var serviceCatalog: Catalog = Catalog.empty

object BridgeEngineHost:
  private object NoRuns extends RunLifecycle:
    def turnBegin(sessionId: String, runId: String): Future[Unit] = Future.unit
    def turnEnd(sessionId: String, runId: String, ids: Vector[String]): Future[Unit] = Future.unit
    def childOpen(sessionId: String): Unit = ()

  private object NoEvents extends EngineEventSink:
    def error(sessionId: String, message: String): Unit = ()
    def goal(sessionId: String, op: String, phase: String, title: String, text: String): Unit = ()

/** The bridge's side of an engine's turns: a turn begins and ends, a child session opens. */
trait RunLifecycle:
  /** Run `runId` of the session began a turn. */
  def turnBegin(sessionId: String, runId: String): Future[Unit]
  /** Run `runId` of the session ended its turn; `ids` are the ids of what the turn produced. */
  def turnEnd(sessionId: String, runId: String, ids: Vector[String]): Future[Unit]
  /** A child (subagent) session of the session opened. */
  def childOpen(sessionId: String): Unit

/** Where an engine reports what the bridge shows outside a run's own events. */
trait EngineEventSink:
  /** An engine failure in the session. */
  def error(sessionId: String, message: String): Unit
  /** A goal of the session changed: the operation, the goal's phase, its title and a text. */
  def goal(sessionId: String, op: String, phase: String, title: String, text: String): Unit
