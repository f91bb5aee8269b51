/*
 * Tests SessionCommandQueue, which runs jobs given as functions that return a Future, in lanes
 * keyed by session id. Jobs on the same lane run one after another, jobs on different lanes don't
 * wait for each other, and enqueueHost uses a lane of its own. Each enqueue returns a Future that
 * completes with its job's outcome, even when the job throws before returning its Future.
 */
package ai.fenvatra.agent.bridge

import java.util.concurrent.{ConcurrentLinkedQueue, Executors}
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Per-session ordering of commands: one lane a session, lanes in parallel, a failure never wedges a lane. */
class SessionCommandQueueTest {
  /**
   * Runs the Futures the jobs create.
   */
  private given ExecutionContext = ExecutionContext.global
  private val queue = new SessionCommandQueue

  /**
   * s1-a holds its lane until `gate` completes. s2 finishes in the meantime, while s1-b stays
   * pending, so the recorded order must be s1-a, s2, s1-b.
   */
  @Test def sameSessionWaitsOtherSessionDoesNot(): Unit = {
    val order = new ConcurrentLinkedQueue[String]()
    val gate = Promise[Unit]()
    val started = Promise[Unit]()
    val first = queue.enqueue("s1", () => { order.add("s1-a"); started.success(()); gate.future })
    val second = queue.enqueue("s1", () => Future(order.add("s1-b")).map(_ => ()))
    Await.result(started.future, 5.seconds)
    Await.result(queue.enqueue("s2", () => Future(order.add("s2")).map(_ => ())), 5.seconds)
    assertFalse(second.isCompleted)
    gate.success(())
    Await.result(second, 5.seconds)
    assertEquals(List("s1-a", "s2", "s1-b"), order.asScala.toList)
    assertTrue(first.isCompleted)
  }

  @Test def failingJobIsReportedAndTheLaneGoesOn(): Unit = {
    // A job that throws directly, instead of returning a failed Future, still yields a failed
    // Future. Both lanes then go on to run new jobs.
    val failed = queue.enqueue("s1", () => throw new IllegalStateException("boom"))
    val next = queue.enqueueHost(() => Future.failed(new RuntimeException("host")))
    assertThrows(classOf[IllegalStateException], () => Await.result(failed, 5.seconds))
    assertThrows(classOf[RuntimeException], () => Await.result(next, 5.seconds))
    Await.result(queue.enqueue("s1", () => Future.unit), 5.seconds)
    Await.result(queue.enqueueHost(() => Future.unit), 5.seconds)
  }

  /**
   * 8 threads each enqueue 300 jobs on one lane. A count of exactly 2400 shows that no job was
   * lost and none ran twice.
   */
  @Test def concurrentEnqueuesRunEachJobOnce(): Unit = {
    val runs = new AtomicInteger()
    val pool = Executors.newFixedThreadPool(8)
    val all = (1 to 8).map(_ => pool.submit(() =>
      (1 to 300).map(_ => queue.enqueue("s1", () => Future(runs.incrementAndGet()).map(_ => ()))))).flatMap(_.get())
    Await.result(Future.sequence(all), 30.seconds)
    pool.shutdown()
    assertEquals(2400, runs.get())
  }
}
