package ai.fenvatra.agent.bridge.context

/**
 * Steps use the same TaskStatus type as the whole task.
 */
case class TaskStep(id: String, description: String, status: TaskStatus)
