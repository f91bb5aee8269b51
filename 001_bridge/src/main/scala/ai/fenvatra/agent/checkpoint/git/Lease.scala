package ai.fenvatra.agent.checkpoint.git

import java.util.concurrent.ConcurrentHashMap

/**
 * Exclusive write leases on workspace slots, one holder per (tenant, slot) at a time. A writer
 * holds the lease of a slot around its write so that writes to one workspace never overlap. A
 * lease is not re-entrant: a second acquire fails even for the same owner.
 */
object Lease:
  private val held = new ConcurrentHashMap[(String, String), String]()

  /** Takes the lease of the slot for `owner`; `Left(holder)` when someone already holds it. */
  def acquire(tenant: String, slotId: String, owner: String): Either[String, Unit] =
    Option(held.putIfAbsent((tenant, slotId), owner)) match
      case Some(holder) => Left(holder)
      case None         => Right(())

  /** Gives the lease back; does nothing unless `owner` holds it. */
  def release(tenant: String, slotId: String, owner: String): Unit =
    held.remove((tenant, slotId), owner)
