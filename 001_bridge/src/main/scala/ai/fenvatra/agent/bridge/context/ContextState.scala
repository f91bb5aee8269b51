/*
 * Bundles the agent's context into one immutable value: ordered nodes, pinned content, the active
 * task, tool artifacts keyed by call id, and the token budget.
 */
package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.*
import ai.fenvatra.agent.tool.*

/**
 * Being a case class, changes come from copy; version defaults to 0 when not given.
 */
case class ContextState(
    nodes: Vector[ContextNode],
    pinned: PinnedContext,
    activeTask: ActiveTaskState,
    artifacts: Map[CallId, ToolArtifact],
    budget: ContextBudgetState,
    version: Long = 0L
)

object ContextState:
  /**
   * version starts at 0 and the budget starts with zero tokens used.
   */
  val empty: ContextState = ContextState(
    nodes = Vector.empty,
    pinned = PinnedContext.empty,
    activeTask = ActiveTaskState.idle,
    artifacts = Map.empty,
    budget = ContextBudgetState.initial
  )
