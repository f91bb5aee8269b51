/*
 * Carries render inputs: the current turn id, header messages, and tokens used, which defaults to
 * zero.
 */
package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.*

case class RenderRequest(
    currentTurnId: String,
    headerMessages: List[CliMessage],
    totalTokensUsed: Long = 0
)
