package ai.fenvatra.agent.observe

import ai.fenvatra.agent.channel.AgentEvent

/** The events a run reports while it works, and the values they carry. */
object AgentEvents:

  /** One option of a question put to the user. */
  case class QuestionOption(id: String, label: String, description: Option[String], recommended: Boolean)

  /** A question the agent asks the user: an optional title, the text and the options offered. */
  case class AskUserQuestionInput(title: Option[String], question: String, options: List[QuestionOption], allowCustom: Boolean)

  /** The user's answer: the chosen option, free text, or that the question was dismissed. */
  case class AskUserQuestionOutput(selectedOptionId: Option[String], customText: Option[String], cancelled: Boolean)

  case class QuestionRequested(runId: String, turnId: String, questionId: String, input: AskUserQuestionInput) extends AgentEvent
  case class QuestionAnswered(runId: String, turnId: String, questionId: String, answer: AskUserQuestionOutput) extends AgentEvent
  case class FinalAnswer(turnId: String, runId: String, text: String) extends AgentEvent
  case class TaskDone(runId: String, success: Boolean, summary: String) extends AgentEvent
  case class TaskFailed(runId: String, error: String) extends AgentEvent
  case class TaskCancelled(runId: String, reason: String) extends AgentEvent
