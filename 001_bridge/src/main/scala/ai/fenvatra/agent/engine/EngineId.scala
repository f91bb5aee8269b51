package ai.fenvatra.agent.engine

import ai.fenvatra.agent.channel.AgentAttachProtocol.Command

/** The id of an engine, e.g. `fast`; it is a `String` wherever one is expected. */
opaque type EngineId <: String = String

object EngineId:
  /** The built-in engine. */
  val Fast: EngineId = "fast"

  def apply(id: String): EngineId = id

  /** The text of an engine id. */
  def value(id: String): String = id

/** What becomes of a request to switch a session to another engine. */
enum EngineSwitch:
  /** Refused, for the reason in `detail`. */
  case Rejected(detail: String)
  /** Done: `stored` is the session's new stored engine kind. */
  case Apply(stored: Option[String])

/**
 * The rules of engine ids as sessions store them: the built-in engine is stored as no kind (`None`,
 * also the kind of a session stored before it had one), any other engine by its id.
 */
object EngineIds:
  /** The stored kind of a new session: the requested engine, or the default one when none (or a blank one) is asked. */
  def newSession(requested: Option[String], defaultId: String): Option[String] =
    persist(requested.map(_.trim).filter(_.nonEmpty).getOrElse(defaultId))

  /**
   * The cancel of the session's live run: the engine's live run, or else the run the bridge's turn
   * streams (for an engine that does not report its live run); `None` when there is neither.
   */
  def stopCancel(sessionId: String, reason: String, turnRunId: Option[String], liveRun: Option[String]): Option[Command.CancelRun] =
    liveRun.orElse(turnRunId).filter(_.nonEmpty).map(Command.CancelRun(sessionId, _, reason))

  /**
   * Whether a session may switch to engine `kind` (a blank kind is the default engine): refused
   * while the session is busy or when the engine is not available, else the kind to store.
   */
  def switch(kind: String, busy: Boolean, available: Set[String], defaultId: String): EngineSwitch =
    val id = Option(kind).map(_.trim).filter(_.nonEmpty).getOrElse(defaultId)
    if busy then EngineSwitch.Rejected("the session is running; wait for its run to end before switching engine")
    else if !available.contains(id) then EngineSwitch.Rejected(s"engine $id is not available")
    else EngineSwitch.Apply(persist(id))

  /** The stored form of engine `id`. */
  def persist(id: String): Option[String] =
    Option(id).map(_.trim).filter(id => id.nonEmpty && id != EngineId.Fast)

  /** The engine id of a stored kind. */
  def read(stored: Option[String]): String =
    stored.map(_.trim).filter(_.nonEmpty).getOrElse(EngineId.Fast)
