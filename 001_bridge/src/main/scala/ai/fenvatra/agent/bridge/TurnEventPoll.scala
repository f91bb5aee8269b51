package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.channel.*
import ai.fenvatra.agent.dispatch.*
import org.slf4j.LoggerFactory
import scala.concurrent.*
import scala.concurrent.duration.*

/** Shared polling + abort-race primitives for streaming a single turn's events into a
  * frontend's display sink. Owns no state; callers drive the loop and decide what to do with
  * each batch of rows.
  *
  * Construct via [[TurnEventPoll.apply]] (from an [[AgentChannel]]) or [[TurnEventPoll.of]] (from
  * an events closure). Both forms take [[RuntimeDispatchers]] for the bridge and poll pools.
  */
private[bridge] final class TurnEventPoll(
    events: (String, Long) => Future[List[EventRow]],
    private val pollEc: ExecutionContext,
    private val bridge: BridgeDispatchers,
    val EventsSoftTimeout: FiniteDuration = 30.seconds
):
  private lazy val log = LoggerFactory.getLogger(getClass)
  /**
   * Every map and flatMap continuation here, including the loop steps after onRows, runs on the
   * poll pool.
   */
  private given ExecutionContext = pollEc
  val PollInterval: FiniteDuration = 150.millis

  /** Race the channel `events(...)` fetch against `abort`. Logs a warning at the soft timeout
    * but does NOT cancel the in-flight call; after that it keeps waiting on the fetch or
    * `abort`.
    */
  def fetch(sessionId: String, cursor: Long, abort: Future[Unit]): Future[PollFetch] =
    // The fetch starts once, here; after the soft timeout the race reuses this same future, so no
    // second request is issued.
    val eventsF = events(sessionId, cursor).map(rows => PollFetch.Events(rows))
    val abortF = abort.map(_ => PollFetch.Aborted)
    def race(softTimeout: Boolean): Future[PollFetch] =
      if !softTimeout then Future.firstCompletedOf(List(eventsF, abortF))
      else
        // None marks the timer winning, distinguishing it from a real outcome wrapped in Some.
        val timeoutF = bridge.delayed(EventsSoftTimeout).map(_ => Option.empty)
        Future.firstCompletedOf(List(eventsF.map(Some(_)), abortF.map(Some(_)), timeoutF)).flatMap {
          case Some(outcome) => Future.successful(outcome)
          case None =>
            log.warn(
              s"events soft-timeout session=$sessionId afterSeq=$cursor; waiting on in-flight fetch"
            )
            // The second round has no timer, so the warning is logged at most once per fetch. A
            // failed fetch or abort fails the returned future.
            race(false)
        }
    race(true)

  /** Sleep up to `delay`, returning early with `true` if `abort` fires first.
    * Returns `false` if the delay elapsed.
    */
  def raceAbortWithDelay(delay: FiniteDuration, abort: Future[Unit]): Future[Boolean] =
    val delayF = bridge.delayed(delay).map(_ => false)
    val abortF = abort.map(_ => true)
    Future.firstCompletedOf(List(delayF, abortF))

  /** Loop while `shouldContinue()` holds and `abort` has not fired. Each non-empty batch is
    * passed to `onRows` once and the loop continues from the persisted cursor; an empty batch,
    * or one that does not advance the cursor, waits up to `PollInterval` (interruptible by abort)
    * before the next fetch.
    */
  def untilDone(
      sessionId: String,
      fromSeq: Long,
      abort: Future[Unit],
      shouldContinue: () => Boolean,
      onRows: List[EventRow] => Future[Unit]
  ): Future[Unit] =
    def loop(cursor: Long): Future[Unit] =
      // Checked before every fetch, so an already completed abort never starts a request.
      if !shouldContinue() || abort.isCompleted then Future.unit
      else
        fetch(sessionId, cursor, abort).flatMap {
          case PollFetch.Aborted => Future.unit
          case PollFetch.Events(Nil) =>
            raceAbortWithDelay(PollInterval, abort).flatMap {
              case true => Future.unit
              case false => if shouldContinue() then loop(cursor) else Future.unit
            }
          case PollFetch.Events(rows) =>
            onRows(rows).flatMap { _ =>
              val next = persistCursor(rows, cursor)
              // Re-checked because onRows may run long enough for abort or shouldContinue to
              // change.
              if !shouldContinue() || abort.isCompleted then Future.unit
              else if next == cursor then
                raceAbortWithDelay(PollInterval, abort).flatMap {
                  case true => Future.unit
                  case false => if shouldContinue() then loop(cursor) else Future.unit
                }
              else loop(next)
            }
        }
    loop(fromSeq)

object TurnEventPoll:
  def apply(channel: AgentChannel, EventsSoftTimeout: FiniteDuration = 30.seconds)(using d: RuntimeDispatchers): TurnEventPoll =
    new TurnEventPoll((sessionId, afterSeq) => channel.events(sessionId, afterSeq), d.bridge.poll, d.bridge, EventsSoftTimeout)

  def of(
      events: (String, Long) => Future[List[EventRow]],
      EventsSoftTimeout: FiniteDuration = 30.seconds
  )(using d: RuntimeDispatchers): TurnEventPoll =
    new TurnEventPoll(events, d.bridge.poll, d.bridge, EventsSoftTimeout)
