package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.*

/**
 * Records which node ids were included, dropped or masked; recoverableError defaults to None.
 */
case class RenderedContext(
    messages: List[CliMessage],
    includedIds: Set[ContextNodeId],
    droppedIds: Set[ContextNodeId],
    maskedIds: Set[ContextNodeId],
    tokenBreakdown: TokenBreakdown,
    recoverableError: Option[String] = None
)
