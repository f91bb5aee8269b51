package ai.fenvatra.agent.bridge.context

/**
 * Keeps the coarse task phase current as reason-action events arrive.
 * A failed tool observation moves the active task into Failed.
 */
class ActiveTaskProcessor extends ContextProcessor:
  override val name: String = "ActiveTaskProcessor"

  override def process(state: ContextState, event: ContextEvent): ContextProcessorResult =
    event match
      case ContextEvent.NextActionDecided(decision, _) =>
        val status = decision match
          case NextActionDecision.Continue => TaskStatus.InProgress
          case NextActionDecision.Finalize => TaskStatus.Completed
          case NextActionDecision.Failed(_) => TaskStatus.Failed
        ContextProcessorResult(List(
          ContextMutation.UpdateTask(ActiveTaskUpdate(status = Some(status)))
        ))
      // Any failed observation fails the task. A later Continue decision sets it back to
      // InProgress.
      case ContextEvent.ToolExecuted(_, _, observation, _, _) if !observation.success =>
        ContextProcessorResult(List(
          ContextMutation.UpdateTask(ActiveTaskUpdate(status = Some(TaskStatus.Failed)))
        ))
      case _ => ContextProcessorResult.empty
