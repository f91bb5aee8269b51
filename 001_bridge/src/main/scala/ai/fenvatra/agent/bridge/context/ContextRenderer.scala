package ai.fenvatra.agent.bridge.context

trait ContextRenderer:
  /**
   * Builds the messages for a request from the state, without changing it.
   */
  def render(state: ContextState, request: RenderRequest): RenderedContext
