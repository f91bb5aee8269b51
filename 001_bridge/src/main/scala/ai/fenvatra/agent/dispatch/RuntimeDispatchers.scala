package ai.fenvatra.agent.dispatch

import org.apache.pekko.actor.typed.Scheduler

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future, Promise}

/**
 * The thread pools the runtime runs its work on: the bridge's pools and the pool that runs
 * database queries.
 */
final class RuntimeDispatchers(val bridge: BridgeDispatchers, val db: ExecutionContext)

/**
 * The bridge's pools. `commands` runs command handling, `fs` runs blocking file-system work and
 * `poll` runs the event-polling loops.
 */
final class BridgeDispatchers(
  val commands: ExecutionContext,
  val fs: ExecutionContext,
  val poll: ExecutionContext,
  scheduler: Scheduler
):
  /** A future that completes after `d` without holding a thread while it waits. */
  def delayed(d: FiniteDuration): Future[Unit] =
    val done = Promise[Unit]()
    scheduler.scheduleOnce(d, () => done.trySuccess(()))(using ExecutionContext.parasitic)
    done.future
