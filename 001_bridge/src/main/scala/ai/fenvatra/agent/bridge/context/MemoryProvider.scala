package ai.fenvatra.agent.bridge.context

import scala.concurrent.Future

/** Long-term memory backend. Returns the items retrieved for a query.
  *
  * `MemoryProvider.noop` always returns no items.
  */
trait MemoryProvider:
  def retrieve(query: String, topK: Int): Future[List[RetrievedMemory]]

object MemoryProvider:
  val noop: MemoryProvider = new MemoryProvider:
    def retrieve(query: String, topK: Int): Future[List[RetrievedMemory]] =
      // Completes at once with Nil, so CliContext never ingests MemoryRetrieved from this
      // provider.
      Future.successful(Nil)
