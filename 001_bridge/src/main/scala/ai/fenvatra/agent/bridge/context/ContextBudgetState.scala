/*
 * Pairs a budget with the tokens used last; initial uses default limits and zero.
 */
package ai.fenvatra.agent.bridge.context

case class ContextBudgetState(budget: ContextBudget, lastUsedTokens: Int)

object ContextBudgetState:
  val initial: ContextBudgetState = ContextBudgetState(ContextBudget(), 0)
