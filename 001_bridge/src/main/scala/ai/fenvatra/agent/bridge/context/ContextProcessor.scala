package ai.fenvatra.agent.bridge.context

trait ContextProcessor:
  def name: String
  /**
   * Returns requested mutations and effects rather than an updated state.
   */
  def process(state: ContextState, event: ContextEvent): ContextProcessorResult
