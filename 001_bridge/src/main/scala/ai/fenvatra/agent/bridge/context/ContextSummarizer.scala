package ai.fenvatra.agent.bridge.context

import scala.concurrent.Future

/** Pluggable summariser. `summarize` returns Either[Throwable, String] so callers can
  * decide how to handle a failed summary.
  */
trait ContextSummarizer:
  def summarize(
      nodes: List[ContextNode],
      targetTokens: Int
  ): Future[Either[Throwable, String]]

object ContextSummarizer:
  val noop: ContextSummarizer = new ContextSummarizer:
    def summarize(
        nodes: List[ContextNode],
        targetTokens: Int
    ): Future[Either[Throwable, String]] =
      // Never fails: one bullet per node with content cut to 200 chars; targetTokens is ignored,
      // so output can exceed it.
      Future.successful(Right(nodes.map(n => s"- ${n.kind}: ${n.content.take(200)}").mkString("\n")))
