/*
 * Measures how long a synchronous block or a future takes and reports the elapsed whole
 * milliseconds, tagged with a stage name, to a sink.
 */
package ai.fenvatra.agent.bridge

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

trait CliTimingSink {
  def record(stage: String, elapsedMs: Long): Unit
}

object CliTimingSink {
  val noop: CliTimingSink = (_: String, _: Long) => ()

  def timed[A](sink: CliTimingSink, stage: String)(body: => A): A = {
    val started = System.nanoTime()
    try body
    finally sink.record(stage, elapsedMs(started))
  }

  def timedFuture[A](sink: CliTimingSink, stage: String)(future: => Future[A])(implicit
      ec: ExecutionContext,
  ): Future[A] = {
    val started = System.nanoTime()
    // The clock starts before the by-name future is built, and the time is recorded whether it
    // succeeds or fails.
    future.andThen { case _ => sink.record(stage, elapsedMs(started)) }
  }

  private def elapsedMs(started: Long): Long =
    (System.nanoTime() - started) / 1000000L
}
