package ai.fenvatra.agent.bridge.context

case class ContextProcessorResult(
    mutations: List[ContextMutation] = Nil,
    effects: List[ContextEffect] = Nil
)

object ContextProcessorResult:
  /**
   * Holds no mutations and no effects.
   */
  val empty: ContextProcessorResult = ContextProcessorResult()
