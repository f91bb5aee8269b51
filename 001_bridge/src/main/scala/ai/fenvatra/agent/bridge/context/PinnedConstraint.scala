package ai.fenvatra.agent.bridge.context

/**
 * sourceId records which context node the constraint came from.
 */
case class PinnedConstraint(text: String, sourceId: ContextNodeId, kind: ConstraintKind)
