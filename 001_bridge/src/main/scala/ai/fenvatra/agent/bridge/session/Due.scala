/*
 * Pairs a path with its due time in epoch milliseconds so a DelayQueue releases entries earliest
 * first.
 */
package ai.fenvatra.agent.bridge.session

import java.util.concurrent.{Delayed, TimeUnit}

final class Due(val rel: String, val dueAt: Long) extends Delayed:
  override def getDelay(unit: TimeUnit): Long =
    unit.convert(dueAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
  override def compareTo(o: Delayed): Int =
    o match
      case d: Due => java.lang.Long.compare(dueAt, d.dueAt)
      // Other Delayed kinds compare by remaining delay.
      case _      => java.lang.Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS))
