package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.{CliCallbacks, CliMessage, CliTimingSink}
import ai.fenvatra.agent.bridge.session.{ContextEventRecord, ContextMutationRecord, SessionLine}
import org.slf4j.LoggerFactory

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/** Sole writer of [[ContextState]]. Holds the trait-level dependencies: processors,
  * renderer, summarizer, memory provider, optional [[ContextSession]] for persistence,
  * and the callbacks sink for UI notifications.
  *
  * Events go through `ingest(event)`. Effects scheduled by processors
  * (RequestSummary, RequestMemoryQuery) are dispatched here.
  */
class CliContext(
    processors: List[ContextProcessor] = DefaultProcessors.v1,
    renderer: ContextRenderer = new Renderer,
    summarizer: ContextSummarizer = ContextSummarizer.noop,
    memory: MemoryProvider = MemoryProvider.noop,
    session: Option[ContextSession] = None,
    callbacks: Option[CliCallbacks] = None,
    timing: CliTimingSink = CliTimingSink.noop
)(using ec: ExecutionContext):

  private lazy val log = LoggerFactory.getLogger(getClass)
  /**
   * Reassigned by ingest, which also runs from future callbacks on ec when summary or memory
   * results arrive; every change to it or to pendingEffects holds this instance's lock.
   */
  private var state: ContextState = ContextState.empty
  private var pendingEffects: Vector[Future[Unit]] = Vector.empty
  /**
   * Limits the persistence warning to one per instance; later failures are silent.
   */
  private var persistenceWarningShown: Boolean = false

  /** Snapshot of the current context state. */
  def snapshot: ContextState = state

  /** Apply an event: processors plan mutations + effects, mutations get reduced into a
    * new ContextState, records get appended to the session, and effects get dispatched
    * (which may schedule further ingestions, e.g. summary outcomes).
    */
  def ingest(event: ContextEvent): ContextState = synchronized {
    val eventName = event.getClass.getSimpleName.stripSuffix("$")
    // Every processor sees the same pre-event state, so one processor's mutations are invisible to
    // the others for this event.
    val results = processors.map { p =>
      CliTimingSink.timed(timing, s"context.processor.${p.name}") {
        p.process(state, event)
      }
    }
    val mutations = CliTimingSink.timed(timing, "context.collectMutations") {
      results.flatMap(_.mutations)
    }
    if mutations.nonEmpty then {
      state = CliTimingSink.timed(timing, "context.reducer") {
        Reducer.applyBatch(state, mutations)
      }
      // The mutation record is written before the event record; the event record is written even
      // when there are no mutations.
      persist(ContextMutationRecord(mutations), s"context.session.appendMutation.$eventName")
    }
    persist(ContextEventRecord(event), s"context.session.appendEvent.$eventName")
    CliTimingSink.timed(timing, "context.dispatchEffects") {
      // Effects are dispatched only after the new state is installed and persisted.
      results.flatMap(_.effects).foreach(dispatch)
    }
    state
  }

  /** Convenience: bulk-import a list of history messages. No events emitted — direct
    * mutations only.
    *
    * By default this only mutates in-memory state. With `persist = true` the mutations
    * are also appended to the session.
    */
  def ingestMessages(messages: List[CliMessage], turnIdPrefix: String = "history", persist: Boolean = false): ContextState = synchronized {
    val mutations = CliTimingSink.timed(timing, "context.ingestMessages.buildMutations") {
      messages.zipWithIndex.map { case (msg, idx) =>
        // Turn ids are "history-0", "history-1", and so on; the index restarts at 0 on each call,
        // so the same prefix repeats ids.
        val turnId = s"$turnIdPrefix-$idx"
        val node = ContextNode(
          id = ContextNodeId.fromContent(kindForMessage(msg), msg.content, turnId, idx),
          kind = kindForMessage(msg),
          role = ContextRole.fromMessageRole(msg.role),
          content = msg.content,
          turnId = turnId,
          createdAt = Instant.now()
        )
        ContextMutation.AppendNode(node)
      }
    }
    if mutations.nonEmpty then {
      state = CliTimingSink.timed(timing, "context.ingestMessages.reducer") {
        Reducer.applyBatch(state, mutations)
      }
      if persist then {
        // `this.` is required because the `persist` parameter shadows the method.
        this.persist(ContextMutationRecord(mutations), "context.ingestMessages.sessionAppend")
      }
    }
    state
  }

  /** Render the current state into a `RenderedContext` for the next request. */
  def renderForLlm(request: RenderRequest): RenderedContext =
    val rendered = renderer.render(state, request)
    // Fires on every render, whether or not anything was compressed.
    callbacks.foreach(_.onContextCompress(rendered.tokenBreakdown.compressionRatio))
    rendered

  /** Awaits all effects in flight and clears the pending list. */
  def awaitPendingEffects: Future[Unit] = synchronized {
    // The list is swapped out first, so effects added while waiting are left for the next call.
    val pending = pendingEffects
    pendingEffects = Vector.empty
    Future.sequence(pending).map(_ => ())
  }

  /** Re-install a previously-replayed state. Does not re-emit records. */
  def restore(state0: ContextState): Unit = synchronized {
    state = state0
    // Dropped futures keep running, and their results can still ingest into the restored state.
    pendingEffects = Vector.empty
  }

  private def dispatch(effect: ContextEffect): Unit =
    effect match
      case ContextEffect.RequestSummary(ids, target, _) =>
        // Captured before the async call, so SummaryReady names the version the summary was based
        // on.
        val atVersion = state.version
        val pending = CliTimingSink.timedFuture(timing, "context.summary") {
          summarizer.summarize(nodesByIds(ids), target)
        }.map {
          case Right(text) if text.trim.nonEmpty =>
            ingest(ContextEvent.SummaryReady(ids, text, atVersion))
            ()
          // A blank summary is treated like a failure and the raw nodes stay.
          case Right(_)  => ()
          case Left(_) =>
            // Summary failed: the raw nodes are kept.
            ()
        }
        // A failed future, as opposed to Left, makes awaitPendingEffects fail.
        pendingEffects = pendingEffects :+ pending
      case ContextEffect.RequestMemoryQuery(query, topK) =>
        val pending = CliTimingSink.timedFuture(timing, "memory.retrieve") {
          memory.retrieve(query, topK)
        }.map { items =>
          if items.nonEmpty then ingest(ContextEvent.MemoryRetrieved(items))
        }
        pendingEffects = pendingEffects :+ pending

  /**
   * Errors are swallowed after the in-memory state has changed, so the session can lag behind it.
   */
  private def persist(record: SessionLine, stage: String): Unit =
    session.foreach { s =>
      try CliTimingSink.timed(timing, stage)(s.appendRecord(record))
      catch
        case NonFatal(e) =>
          if !persistenceWarningShown then {
            persistenceWarningShown = true
            val name = record.getClass.getSimpleName.stripSuffix("$")
            log.warn(s"context session persistence skipped for $name: ${e.getMessage}")
          }
    }

  private def nodesByIds(ids: List[ContextNodeId]): List[ContextNode] =
    val idSet = ids.toSet
    // Order follows state.nodes, not ids; ids with no matching node are dropped.
    state.nodes.filter(n => idSet.contains(n.id)).toList

  private def kindForMessage(msg: CliMessage): ContextNodeKind = msg.role match
    case "system"    => ContextNodeKind.SystemPrompt
    case "tool"      => ContextNodeKind.ToolResultNode
    case "assistant" => ContextNodeKind.AssistantThought
    // Any other role, including an unknown one, becomes UserPrompt.
    case _           => ContextNodeKind.UserPrompt
