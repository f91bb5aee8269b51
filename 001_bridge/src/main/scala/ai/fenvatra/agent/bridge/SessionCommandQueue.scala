package ai.fenvatra.agent.bridge

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.Failure
import scala.util.control.NonFatal

/**
 * Per-session command lanes : turns on different sessions run in parallel, turns on
 * the same session run in submission order.
 *
 * One [[AtomicReference]] tail per lane id (sessionId, or the shared HostLane for
 * control commands). [[enqueue]] CAS-appends onto its lane's tail, so same-session
 * work is strictly ordered; [[enqueueParallel]] skips the lane entirely.
 *
 * A failing job must not wedge its lane, so the tail the *next* job chains onto
 * swallows the failure. A failing lane job settles its `done` promise exactly once —
 * `tryComplete` keeps whichever of the job's own completion and the synchronous-throw
 * handler gets there first.
 */
final class SessionCommandQueue(using ec: ExecutionContext):

  import java.util.concurrent.ConcurrentHashMap
  import java.util.concurrent.atomic.AtomicReference

  /** Lane tails keyed by lane id. `computeIfAbsent` guarantees each key is created
   * exactly once, so a lane's first `enqueue` and a second concurrent one can never
   * both install their own head `Future.unit` and skip the chain. */
  private val tails = new ConcurrentHashMap[String, AtomicReference[Future[Unit]]]()

  /** Enqueue `work` on `sessionId`'s lane, returning a future that settles once THIS
   * job's work has completed. Same-session jobs run one after another; other sessions
   * and the host lane run concurrently. An empty `sessionId` uses the host lane. */
  def enqueue(sessionId: String, work: () => Future[Unit]): Future[Unit] =
    val key = if sessionId.isEmpty then SessionCommandQueue.HostLane else sessionId
    // Advance the lane only once the work finishes — preserving per-session ordering
    // even across async (Future-returning) work.
    enqueueAt(key, advanceAfterFail = false)(work)

  /** A lane shared by ALL host-scoped (sessionId-less) callers : a control command like
   * `list` enqueued here serialises against other control commands, not against any
   * real session's turn (which have their own session lanes). */
  def enqueueHost(work: () => Future[Unit]): Future[Unit] =
    enqueueAt(SessionCommandQueue.HostLane, advanceAfterFail = true)(work)

  /** Run independent work (cross-session/control) on the supplied `runOn` pool without
   * touching any lane. A synchronous non-fatal throw becomes a failed future. */
  def enqueueParallel(work: () => Future[Unit], runOn: ExecutionContext): Future[Unit] =
    Future.delegate {
      try work()
      catch case NonFatal(e) => Future.failed(e)
    }(runOn)

  /** CAS-append onto `key`'s lane tail. Only CAS-wins mutate the tail; a losing node retries on
   * the new tail, and its work is chained only once, after its CAS has won.
   *
   * Two semantics over the same lane, split on what the next node chains onto:
   *   - `advanceAfterFail = false` (enqueue): the next node chains off the work's own
   *     completion (`done`) and the returned future tracks it.
   *   - `advanceAfterFail = true` (enqueueHost): the next node chains off a separate
   *     `advanced` promise that always succeeds once the work has completed, failed or not;
   *     the returned future still carries the work's real result via `done`. */
  private def enqueueAt(key: String, advanceAfterFail: Boolean)(work: () => Future[Unit]): Future[Unit] =
    val slot = tails.computeIfAbsent(key, _ => new AtomicReference[Future[Unit]](Future.unit))
    val done = Promise[Unit]() // the work's own result/failure
    val advanced = Promise[Unit]()
    val next =
      if advanceAfterFail then advanced.future
      else done.future // enqueue: strict await

    def chainOn(p: Future[Unit]): Future[Unit] = p.flatMap { _ => runWork(work, done, advanceAfterFail, advanced); next }

    // The node is installed as a placeholder first and chained only once its CAS has won, so a
    // losing attempt registers nothing on the old tail.
    val tail = Promise[Unit]()
    var prev = slot.get()
    while !slot.compareAndSet(prev, tail.future) do
      prev = slot.get()
    val computed = chainOn(prev)
    // The installed tail swallows a failure so a failing job does not wedge the lane.
    tail.completeWith(computed.recover { case _ => () })
    // advanceAfterFail: return a node driven by the work's true completion (and failure), not
    // the `advanced` settle, so a failing control command is still reported to the caller.
    if advanceAfterFail then computed.flatMap(_ => done.future) else computed

  /** A lane node's work threw synchronously. Settle `done` with the failure and report it.
   * Returns a failed future so the completion handling in `runWork` still runs. */
  private def failLane(done: Promise[Unit], e: Throwable): Future[Unit] =
    if e.isInstanceOf[InterruptedException] then Thread.currentThread.interrupt()
    System.err.println(s"command lane work failed: ${e.getMessage}")
    done.tryComplete(Failure(e))
    Future.failed(e)

  /** Run one node's work and settle its completion promises — the work's own Future (`done`), plus
   * `advanced` (the lane-advance signal) when `advanceAfterFail` splits the two. `done` settles with
   * the work's real result/failure in both modes; `tryComplete`/`trySuccess` keep exactly once
   * across the synchronous-throw and completion paths. */
  private def runWork(work: () => Future[Unit], done: Promise[Unit], advanceAfterFail: Boolean, advanced: Promise[Unit]): Unit =
    val f: Future[Unit] = try work()
      catch case e: Throwable => failLane(done, e)
    f.onComplete { r => done.tryComplete(r); if advanceAfterFail then advanced.trySuccess(()) }

object SessionCommandQueue:
  import ai.fenvatra.agent.dispatch.RuntimeDispatchers
  /** The shared lane id for host-scoped (sessionId-less) work. A NUL-prefixed sentinel
   * that a real session id is not expected to collide with. */
  val HostLane = "\u0000host"
  def apply(dispatchers: RuntimeDispatchers): SessionCommandQueue =
    new SessionCommandQueue(using dispatchers.bridge.commands)
