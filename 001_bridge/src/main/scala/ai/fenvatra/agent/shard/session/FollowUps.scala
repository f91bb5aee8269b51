package ai.fenvatra.agent.shard.session

import io.circe.Json
import org.slf4j.LoggerFactory

import java.util.concurrent.CopyOnWriteArrayList
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

/** A queued follow-up message that became run `runId` of its session. */
final case class FollowUpLanded(sessionId: String, runId: String, text: String, clientMessageId: Option[String])

/** The client's view of a session's follow-up queue: `itemsJson` is a JSON array of `{id, text}`. */
final case class FollowUpSurface(sessionId: String, paused: Boolean, itemsJson: String, notice: Option[String])

object FollowUpSurface:
  def from(state: SessionEntity.State): FollowUpSurface =
    FollowUpSurface(state.sessionId, state.followUpsPaused,
      Json.fromValues(state.followUps.map(f => Json.obj("id" -> Json.fromString(f.id), "text" -> Json.fromString(f.text)))).noSpaces,
      None)

/** Listeners of every session's follow-up queue, in this process. */
object FollowUpHub:
  private val log = LoggerFactory.getLogger("ai.fenvatra.agent.shard.session.FollowUpHub")
  private val drainedListeners = CopyOnWriteArrayList[FollowUpLanded => Unit]()
  private val changedListeners = CopyOnWriteArrayList[FollowUpSurface => Unit]()

  /** Calls `f` whenever a queued follow-up becomes a run. */
  def onDrained(f: FollowUpLanded => Unit): Unit = drainedListeners.add(f)

  /** Calls `f` whenever a session's queue changes. */
  def onChanged(f: FollowUpSurface => Unit): Unit = changedListeners.add(f)

  private[session] def drained(landed: FollowUpLanded): Unit = tell(drainedListeners.asScala, landed)
  private[session] def changed(surface: FollowUpSurface): Unit = tell(changedListeners.asScala, surface)

  /** Tells each listener in turn; one that fails (e.g. of a bridge whose system has ended) does not keep it from the others. */
  private def tell[A](listeners: Iterable[A => Unit], a: A): Unit =
    listeners.foreach(f => try f(a) catch case NonFatal(e) => log.warn("follow-up listener failed: {}", e.toString))

/** Windows of a session's stored messages. */
object MessageExchangeWindows:
  /** How many messages a restored transcript window holds by default. */
  val DefaultLimit: Int = 50
