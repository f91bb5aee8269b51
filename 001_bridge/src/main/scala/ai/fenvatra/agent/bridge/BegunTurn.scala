package ai.fenvatra.agent.bridge

import scala.concurrent.Promise

/**
 * Result from [[SessionTurn.tryBegin]] so the session actor can start streaming.
 *
 * @param abort    Completes when the active turn must stop (cancel/abort/hard-timeout).
 * @param generation Monotonic token for the current submit gate epoch.
 */
private[bridge] case class BegunTurn(abort: Promise[Unit], generation: Int)
