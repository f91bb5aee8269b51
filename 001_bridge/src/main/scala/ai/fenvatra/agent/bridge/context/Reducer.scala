/*
 * Folds a list of context mutations over an immutable ContextState in order, with each step
 * returning a new copy. Nodes can be appended, replaced by id, or collapsed into a summary, while
 * pins, the active task and artifacts are updated alongside. Nodes without a positive token count
 * get an estimate.
 */
package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.Tokens

object Reducer:

  def applyBatch(
    state: ContextState,
    mutations: List[ContextMutation]
  ): ContextState =
    // An empty batch keeps the version unchanged. Otherwise the version rises by one per batch,
    // not per mutation: version 4 with three mutations becomes 5.
    if mutations.isEmpty then state
    else
      val next = mutations.foldLeft(state)(reduceOne)
      next.copy(version = state.version + 1L)

  private def reduceOne(
    state: ContextState,
    mutation: ContextMutation
  ): ContextState =
    mutation match
      case ContextMutation.AppendNode(node) =>
        state.copy(nodes = state.nodes :+ withTokens(node))

      case ContextMutation.ReplaceNode(targetId, replacement) =>
        // If the replacement has no replacesId, it records targetId. If no node has targetId, the
        // node list comes back unchanged.
        val replaced = withTokens(
          replacement.copy(replacesId = replacement.replacesId.orElse(Some(targetId)))
        )
        state.copy(
          nodes = state.nodes.map { node =>
            if node.id == targetId then replaced else node
          }
        )

      case ContextMutation.AbstractNodes(sourceIds, summary) =>
        val summary0 = withTokens(summary.copy(abstractsIds = sourceIds))
        val idSet    = sourceIds.toSet
        // The summary takes the position of the first source node. For example, with nodes
        // [a,b,c,d] and sources {b,d}, idx is 1 and filtered is [a,c], giving [a,S,c]. If no
        // source is present, the summary is appended.
        val idx      = state.nodes.indexWhere(node => idSet.contains(node.id))
        val filtered = state.nodes.filterNot(node => idSet.contains(node.id))
        val updated =
          if idx < 0 then filtered :+ summary0
          else
            val insertAt = math.min(idx, filtered.length)
            filtered.patch(insertAt, Vector(summary0), 0)
        state.copy(nodes = updated)

      case ContextMutation.PinGoal(goal, _) =>
        state.copy(pinned = state.pinned.copy(goal = Some(goal)))

      case ContextMutation.PinConstraint(constraint) =>
        // Only one constraint is kept per kind: the new one drops any old one of that kind and
        // goes to the end.
        val filtered = state.pinned.constraints.filterNot(_.kind == constraint.kind)
        state.copy(pinned = state.pinned.copy(constraints = filtered :+ constraint))

      case ContextMutation.UpdateTask(update) =>
        state.copy(activeTask = applyTaskUpdate(state.activeTask, update))

      case ContextMutation.StoreArtifact(artifact) =>
        state.copy(artifacts = state.artifacts + (artifact.id -> artifact))

  private def applyTaskUpdate(current: ActiveTaskState, update: ActiveTaskUpdate): ActiveTaskState =
    val nextGoal = update.goal.getOrElse(current.goal)
    val nextStatus = update.status.getOrElse(current.status)
    val withAddedStep =
      update.addStep.map(step => current.steps :+ step).getOrElse(current.steps)
    val withCompleted = update.completeStepId match
      case Some(stepId) =>
        withAddedStep.map { step =>
          if step.id == stepId then step.copy(status = TaskStatus.Completed) else step
        }
      case None =>
        withAddedStep
    // New evidence ids are de-duplicated and appended after the existing ones, keeping first-seen
    // order.
    val evidence = update.addEvidence.map(ContextNodeId.value).distinct.map(ContextNodeId.wrap)
    current.copy(
      goal = nextGoal,
      status = legalStatus(current.status, nextStatus),
      steps = withCompleted,
      evidenceIds = (current.evidenceIds ++ evidence).distinct
    )

  private def legalStatus(from: TaskStatus, requested: TaskStatus): TaskStatus =
    (from, requested) match
      case (TaskStatus.Completed, TaskStatus.InProgress) => TaskStatus.InProgress
      case (TaskStatus.Failed, TaskStatus.InProgress)    => TaskStatus.InProgress
      case _                                              => requested

  private def withTokens(node: ContextNode): ContextNode =
    // A positive count is kept as given. Zero or negative counts are replaced by an estimate from
    // the content.
    if node.approxTokens > 0 then node
    else node.copy(approxTokens = Tokens.estimate(node.content))
