package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.channel.AgentChannel

import scala.concurrent.{ExecutionContext, Future}

/** LLM-backed summariser that delegates to [[AgentChannel.compress]]. The raw nodes are
  * concatenated into a transcript and handed to the channel.
  */
class LlmSummarizer(
    channel: AgentChannel,
    modelName: String = "deepseek"
)(using ExecutionContext) extends ContextSummarizer:

  override def summarize(nodes: List[ContextNode], targetTokens: Int): Future[Either[Throwable, String]] =
    // Nodes are separated by a blank line and tagged with kind and role, so the summary can keep
    // who said what.
    val transcript = nodes
      .map(n => s"[${n.kind}/${n.role}] ${n.content}")
      .mkString("\n\n")
    // targetTokens passes through unchanged; nothing here checks the result against it.
    channel.compress(transcript, targetTokens, modelName)
