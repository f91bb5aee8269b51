package ai.fenvatra.agent.bridge

import org.apache.pekko.actor.Cancellable

import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicReference}
import scala.concurrent.Promise
import scala.concurrent.duration.FiniteDuration

/**
 * Submit-gate and turn-settlement state for a single session actor.
 *
 * Exactly one of (cancel settlement, abort/idle-release, or hard-timeout) wins each turn via
 * [[settle]]'s compare-and-swap; all post-turn cleanup runs only in the winner.
 *
 * @param hardTimeout How long to wait after graceful cancel before force-aborting the stream.
 * @param scheduleOnce Schedules the hard-timeout callback.
 * @param clearActiveTurn Clears per-turn state in the session actor.
 * @param emitIdleCancelled Fast-path settlement when cancel/abort arrives with no active turn.
 * @param emitSettled Exactly-once settlement when a turn winds down.
 * @param onHardTimeoutTrace Trace output when the hard-timeout path fires.
 * @param runCancelledReasonFor Optional per-runId cancel reason lookup (session actor supplies this).
 *
 * Callers can compare [[BegunTurn.generation]] with [[generationMatches]] so post-cancel deltas
 * do not leak.
 */
final private[bridge] class SessionTurn(
    hardTimeout: FiniteDuration,
    scheduleOnce: (FiniteDuration, Runnable) => Cancellable,
    clearActiveTurn: () => Unit,
    emitIdleCancelled: () => Unit,
    emitSettled: (Boolean, Boolean, Option[String]) => Unit,
    onHardTimeoutTrace: () => Unit,
    /** Per-turn cancel reason lookup. */
    runCancelledReasonFor: String => Option[String] = _ => None,
) {
    /**
     * Atomic submit gate: true from [[tryBegin]] until [[releaseSubmitGate]] or [[settle]].
     * Closes RunTurn races with Cancel/AbortActiveTurn.
     */
    private val routing = new AtomicBoolean(false)
    /** True once this turn's [[settle]] winner has run (exactly-once gate). */
    private val turnSettled = new AtomicBoolean(false)
    /**
     * Monotonically increments on each begin/release/settle. The cancel hard-timeout callback captures
     * the value at schedule time and no-ops if it changed.
     */
    private val turnGeneration = new AtomicInteger(0)
    private val streamAbort = new AtomicReference(Promise[Unit]())
    private val cancelHardTimeoutTask = new AtomicReference(Option.empty[Cancellable])
    private val turnRunId = new AtomicReference(Option.empty[String])

    def setTurnRunId(runId: Option[String]): Unit = turnRunId.set(runId)

    def runId: Option[String] = turnRunId.get()

    def currentRunCancelledReason: Option[String] =
        turnRunId.get().flatMap(runCancelledReasonFor)

    /** True from [[tryBegin]] until [[releaseSubmitGate]] or [[settle]]. */
    def isRouting: Boolean = routing.get()

    def tryBegin(): Option[BegunTurn] =
        if (!routing.compareAndSet(false, true)) None
        else {
            turnSettled.set(false)
            // Each begin bumps the generation, so a hard-timeout scheduled for an earlier turn
            // no-ops. Example: a cancel during generation 3 captures 3; settle moves it to 4 and
            // the callback returns without settling.
            val generation = turnGeneration.incrementAndGet()
            val abort = Promise[Unit]()
            // A fresh promise per turn, because the previous one may already be completed.
            streamAbort.set(abort)
            Some(BegunTurn(abort, generation))
        }

    def generationMatches(generation: Int): Boolean = turnGeneration.get() == generation

    /**
     * Release the submit gate without emitting settlement.
     */
    def releaseSubmitGate(): Unit =
        // Shares the settled flag with settle, so once the gate is released a later settle for
        // this turn is a no-op.
        if (turnSettled.compareAndSet(false, true)) {
            cancelHardTimeoutTask.getAndSet(None).foreach(_.cancel())
            turnGeneration.incrementAndGet()
            clearActiveTurn()
            routing.compareAndSet(true, false)
        }

    /**
     * Graceful cancel: signal abort, schedule hard-timeout to win [[settle]] if the stream does not
     * drain.
     */
    def requestCancelSettlement(): Unit =
        // With no turn routing, cancel only emits idle cancellation and schedules nothing.
        if (!routing.get()) emitIdleCancelled()
        else {
            // trySuccess makes repeated abort signals harmless.
            streamAbort.get().trySuccess(())
            val generation = turnGeneration.get()
            // Repeated cancels replace, not stack, the pending timeout, so at most one is
            // scheduled.
            cancelHardTimeoutTask.getAndSet(None).foreach(_.cancel())
            // The callback settles only if the same turn is still routing and unsettled; otherwise
            // it does nothing.
            val scheduled = scheduleOnce(
                hardTimeout,
                () =>
                    if (turnGeneration.get() == generation && routing.get() && !turnSettled.get()) {
                        onHardTimeoutTrace()
                        streamAbort.get().trySuccess(())
                        settle(cancelled = true, success = false, reason = currentRunCancelledReason)
                    }
            )
            cancelHardTimeoutTask.set(Some(scheduled))
            ()
        }

    /**
     * Immediate stop: signals abort and settles the live turn, or emits idle cancellation when
     * there is no live turn.
     */
    def abortAndSettle(reason: String): Unit =
        if (!routing.get()) emitIdleCancelled()
        else {
            streamAbort.get().trySuccess(())
            cancelHardTimeoutTask.getAndSet(None).foreach(_.cancel())
            settle(cancelled = true, success = false, reason = Some(reason))
        }

    /**
     * Wind down the current turn exactly once: cancel any pending hard-timeout, emit settlement,
     * clear per-turn fields, and release the submit gate.
     */
    def settle(cancelled: Boolean, success: Boolean, reason: Option[String] = None): Unit = {
        val effectiveReason =
            // An explicit reason wins; the per-run lookup is used only for cancelled turns.
            if (cancelled) reason.orElse(currentRunCancelledReason) else reason
        // This compare-and-swap decides between settle, releaseSubmitGate and the hard-timeout;
        // losers do nothing.
        if (turnSettled.compareAndSet(false, true)) {
            cancelHardTimeoutTask.getAndSet(None).foreach(_.cancel())
            turnGeneration.incrementAndGet()
            // The gate opens only after settlement is emitted and the turn cleared, so a new turn
            // begun by tryBegin keeps its own active state.
            emitSettled(cancelled, success, effectiveReason)
            clearActiveTurn()
            routing.compareAndSet(true, false)
        }
    }
}
