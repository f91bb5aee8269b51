package ai.fenvatra.agent.bridge

import scala.concurrent.{ExecutionContext, Future}

/** Thread-local reply routing for the daemon.
  *
  * The dispatching worker sets [[BridgeReply.set]] for the duration of one client command and clears
  * it afterwards. Agent/LLM callbacks read [[BridgeReply.current]] synchronously on the same thread
  * to route their events back to that client's connection instead of broadcasting.
  * [[BridgeReply.runConnectionLocal]] additionally marks the thread as running a connection-local
  * stream. [[BridgeReply.wrapping]] carries both stamps across an `ExecutionContext` hop.
  */
object BridgeReply:
  // Reply connection id of the command running on this thread.
  private val replyTls = new ThreadLocal[String]

  // Set while this thread runs a connection-local stream.
  private val localStreamTls = new ThreadLocal[java.lang.Boolean]

  /** The reply connection id owning the currently running command, or `None`. */
  def current: Option[String] = Option(replyTls.get())

  /** True only on a thread currently running a connection-local stream. */
  def connectionLocalStream: Boolean =
    val v = localStreamTls.get()
    v != null && v.booleanValue()

  def set(connectionId: String): Unit = replyTls.set(connectionId)

  def clear(connectionId: String): Unit =
    // The stamp is removed only if this connection still owns it, so a late clear cannot wipe a
    // newer command's stamp.
    if replyTls.get() == connectionId then replyTls.remove()

  /** Run `body` with this thread marked as a connection-local stream, restoring the prior value
    * afterwards so nesting under a stamped thread is safe.
    */
  def withConnectionLocalStream[T](body: => T): T =
    // The prior value is saved so that a nested call restores the outer stamp instead of dropping
    // it.
    val prev = localStreamTls.get()
    localStreamTls.set(true)
    try body
    finally
      if prev == null then localStreamTls.remove()
      else localStreamTls.set(prev)

  /** Run `body` with the running thread marked connection-local. The flag is restored on that
    * thread once `body` has returned its future.
    */
  def runConnectionLocal(body: => Future[Unit])(using ExecutionContext): Future[Unit] =
    // `Future.delegate` evaluates `body` on a thread of the given context, so the flag is set
    // there rather than on the caller. An exception thrown by `body` becomes a failed future.
    Future.delegate:
      withConnectionLocalStream(body)

  /** An `ExecutionContext` that captures the submitting thread's reply/stream stamps and reinstalls
    * them on whichever pooled thread actually runs the `Runnable`, restoring that thread's prior
    * values afterwards.
    */
  def wrapping(underlying: ExecutionContext): ExecutionContext = new ExecutionContext:
    def execute(runnable: Runnable): Unit =
      // The stamps are read on the submitting thread, before the hop, because the pooled thread's
      // values are unrelated.
      val capturedReply = replyTls.get()
      val capturedLocal = localStreamTls.get()
      underlying.execute: () =>
        val prevReply = replyTls.get()
        val prevLocal = localStreamTls.get()
        // A null capture means no stamp, so the pooled thread keeps whatever it already had.
        if capturedReply != null then replyTls.set(capturedReply)
        if capturedLocal != null then localStreamTls.set(capturedLocal)
        try runnable.run()
        finally
          // Restoring in `finally` stops this task's stamps from leaking into the next task on the
          // same pooled thread.
          if prevReply == null then replyTls.remove() else replyTls.set(prevReply)
          if prevLocal == null then localStreamTls.remove() else localStreamTls.set(prevLocal)
    def reportFailure(cause: Throwable): Unit = underlying.reportFailure(cause)
