package ai.fenvatra.agent.channel

/** True when the session is taken: its turn is routing, its engine session is busy, or the session is busy. */
def isEngineBusy(turnRouting: Boolean, engineBusy: Boolean, sessionBusy: Boolean): Boolean =
  turnRouting || engineBusy || sessionBusy

/**
 * Working-directory exclusivity: `Some(detail)` when another busy session works in `cwd`, so session
 * `sessionId` (of engine `engineLabel`) must not start there; `None` when it may. `sessions` holds
 * `(sessionId, cwd, engine label, busy)` of every known session; an empty `cwd` (one that could not be
 * resolved) is never held.
 */
def cwdBusy(sessionId: String, cwd: String, engineLabel: String, sessions: Iterable[(String, String, String, Boolean)]): Option[String] =
  if cwd.isEmpty then None
  else
    sessions.collectFirst {
      case (otherId, otherCwd, otherEngine, true) if otherId != sessionId && otherCwd == cwd =>
        s"$cwd is busy: session ${otherId.take(8)} ($otherEngine) is running there; " +
          s"wait for it to finish before running this $engineLabel session"
    }

/**
 * Checks the row count of an engine-kind write of one session: exactly one row must have changed.
 * `Right(kind)` gives the kind to pin (`None`, also for a blank kind, is the default engine);
 * `Left(detail)` rejects the switch.
 */
def pinAfterWrite(rows: Int, stored: Option[String]): Either[String, Option[String]] =
  if rows == 1 then Right(stored.map(_.trim).filter(_.nonEmpty))
  else if rows == 0 then Left("engine kind not stored: the session has no stored row")
  else Left(s"engine kind not stored: $rows session rows changed instead of one")
