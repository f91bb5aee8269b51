package ai.fenvatra.agent.bridge.context

/**
 * JVM stub for the `bridge.context.rules` RPCs. The bridge does not
 * hard-code rule content.
 *
 * For now it exposes "no rules installed".
 */
object Rules:

  /** Always empty: no rules are installed. */
  def list(): List[Nothing] = Nil
