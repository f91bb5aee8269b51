package ai.fenvatra.agent.bridge.context

case class PinnedContext(goal: Option[String], constraints: Vector[PinnedConstraint])

object PinnedContext:
  /**
   * No goal and no constraints pinned.
   */
  val empty: PinnedContext = PinnedContext(None, Vector.empty)
