package ai.fenvatra.agent.bridge.session

import java.util.concurrent.{ConcurrentHashMap, DelayQueue}

/**
 * Delay paths by {@code debounceMs} after last schedule; re-scheduling the same path resets the delay.
 * Uses {@link DelayQueue} for timing without polling every path.
 */
final class WorkspaceWatchDebounce(debounceMs: Long = 150L, maxEmitPerTick: Int = 256):
  private val pending = new ConcurrentHashMap[String, Pending]()
  private val due = new DelayQueue[Due]()

  def schedule(rel: String, now: Long, mtime: Option[Long]): Unit =
    val dueAt = now + debounceMs
    pending.put(rel, Pending(dueAt, mtime))
    due.offer(new Due(rel, dueAt))

  /** Take up to {@code maxEmitPerTick} entries whose due time is <= {@code now}. */
  def drainReady(now: Long): Vector[(String, Option[Long])] =
    val out = Vector.newBuilder[(String, Option[Long])]
    var n = 0
    while n < maxEmitPerTick do
      val peek = due.peek()
      if peek == null || peek.dueAt > now then
        n = maxEmitPerTick
      else
        val taken = due.poll()
        // poll checks the wall clock, not the caller's now, so it can still return null after peek
        // saw a ready entry.
        if taken == null then
          n = maxEmitPerTick
        else
          pending.get(taken.rel) match
            case null => ()
            // A re-schedule leaves the old Due in the queue. It is skipped here because pending
            // holds the newer dueAt, and skipped entries don't count toward the cap.
            case p if p.dueAt != taken.dueAt => ()
            case p =>
              val _ = pending.remove(taken.rel, p)
              out += taken.rel -> p.mtime
              n += 1
    out.result()

  def pendingSize: Int = pending.size
