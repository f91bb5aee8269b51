/*
 * Serves the bridge's mention features: completions for a typed prefix, resolution of raw refs,
 * and the text a chat message's chips add for the model. Each entry point first waits for the
 * scope Future, then refreshes the scope index and the Board directory before asking Mentions
 * anything, so lookups see current entries. The two commands write their JSON through the
 * JsonEvents writer and then a commandResult, and a failure in the chain is logged and reported as
 * an error result. mentionResolveStatus gives the status strings used both in resolve replies and
 * in chip text.
 */
package ai.fenvatra.agent.bridge.meta

import ai.fenvatra.agent.bridge.{BridgeReply, JsonEvents}
import ai.fenvatra.agent.channel.AgentAttachProtocol.MentionChip
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.mention.{Mentions, RefKind, ResolveStatus, ScopeIds, refreshBD}
import ai.fenvatra.agent.runtime.engine.RunTools
import ai.fenvatra.agent.shard.readText
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}

/**
 * Lazy, so the logger is created only when a command first fails; both commands' recover branches
 * share it.
 */
private[meta] lazy val mentionsLog = LoggerFactory.getLogger("ai.fenvatra.agent.bridge.meta.Mentions")

/** Suggests mention completions for `prefix` within the resolved [[ScopeIds]], refreshing
  * the scope index and the Board directory side-feed first in the same Future chain.
  */
private[bridge] def mentionSuggestCmd(
    scope: Future[ScopeIds],
    sessionId: String,
    prefix: String,
    requestId: String,
    kinds: Option[List[String]],
    limit: Option[Int],
)(using
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers,
): Future[Unit] =
  // Command work runs on the bridge command dispatcher wrapped by BridgeReply.wrapping, while
  // mentionedText uses that dispatcher unwrapped.
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  (for
    scopeIds <- scope
    // Refresh the scope index and the Board directory before querying.
    _ <- {
      // refreshForScope is called for its effect; the block's value is refreshBD's result, so the
      // yield runs only after the Board refresh completes.
      Mentions.refreshForScope(scopeIds)
      refreshBD(sessionId, scopeIds)
    }
  yield
    val kindFilter = kinds.map(_.flatMap(RefKind.parse)).filter(_.nonEmpty)
    val groups     = Mentions.suggest(scopeIds, prefix, kindFilter, limit.getOrElse(20), false)
    val json       = io.circe.Json.fromValues(groups.map { g =>
      // Unparseable kind strings are dropped, and if none parse the filter is None, the same as
      // giving no kinds; for example kinds = List("xyz") is not an empty filter. The limit
      // defaults to 20 when absent.
      Json.obj(
        "kind"  -> RefKind.wire(g.kind).asJson,
        "tier"  -> g.tier.toString.asJson,
        "items" -> io.circe.Json.fromValues(g.items.map { i =>
          // Picker click payload; team rows also carry the team entity.
          val payload = Json.obj(
            List(
              "kind"    -> RefKind.wire(i.entry.kind).asJson,
              "locator" -> i.entry.locator.asJson,
            ) ++
              Option
                .when(i.entry.kind == RefKind.Team)(
                  "entity" -> Mentions.teamEntity(i.entry.locator).asJson
                )
                .toList*
          )
          // An empty summary becomes None and is written as JSON null for description, so clients
          // never receive an empty string there.
          Json.obj(
            "ref"         -> i.entry.canonical.asJson,
            "displayName" -> i.entry.displayName.asJson,
            "description" -> Option(i.entry.summary).filter(_.nonEmpty).asJson,
            "score"       -> i.score.asJson,
            "payload"     -> payload,
          )
        })
      )
    })
    writer.mentionSuggestions(requestId, json)
    writer.commandResult(
      name = "MentionSuggest",
      message = s"${groups.map(_.items.size).sum} items",
      status = "accepted",
      sessionId = Some(sessionId),
    )
  ).recover { case e =>
    // The recover turns any failure, including a failed scope Future, into an error commandResult
    // carrying the exception message, so the returned Future still completes successfully.
    mentionsLog.warn("MentionSuggest failed: {}", e.getMessage)
    writer.commandResult(
      name = "MentionSuggest",
      message = e.getMessage,
      status = "error",
      sessionId = Some(sessionId),
    )
  }

/**
 * Resolves every input ref in order after the same refreshes as suggestion, emitting one object
 * per input that echoes the raw text so the client can match replies; the result message counts
 * inputs, not successful resolutions.
 */
private[bridge] def mentionResolveCmd(
    scope: Future[ScopeIds],
    sessionId: String,
    refs: List[String],
    requestId: String,
)(using
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers,
): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  (for
    scopeIds <- scope
    // Refresh the scope index and the Board directory before resolving.
    _ <- {
      Mentions.refreshForScope(scopeIds)
      refreshBD(sessionId, scopeIds)
    }
  yield
    val results = refs.map { raw =>
      val r = Mentions.resolve(scopeIds, raw, false)
      // With no entry, ref is JSON null and displayName and metaId are null too, while status,
      // hint and candidates still describe the outcome.
      Json.obj(
        "input"       -> raw.asJson,
        "status"      -> mentionResolveStatus(r.status).asJson,
        "ref"         -> r.entry
          .map(e =>
            Json.obj(
              "kind"      -> RefKind.wire(e.kind).asJson,
              "locator"   -> e.locator.asJson,
              "tier"      -> e.tier.toString.asJson,
              "canonical" -> e.canonical.asJson,
            )
          )
          .getOrElse(Json.Null),
        "displayName" -> r.entry.map(_.displayName).asJson,
        "summary"     -> r.summary.asJson,
        "actions"     -> r.actions.asJson,
        "hint"        -> r.hint.asJson,
        "metaId"      -> r.entry.flatMap(_.entityId).asJson,
        "candidates"  -> io.circe.Json.fromValues(r.candidates.map { c =>
          Json.obj(
            "kind"        -> RefKind.wire(c.kind).asJson,
            "locator"     -> c.locator.asJson,
            "canonical"   -> c.canonical.asJson,
            "displayName" -> c.displayName.asJson,
            "metaId"      -> c.entityId.asJson,
          )
        }),
      )
    }
    writer.mentionResolved(requestId, io.circe.Json.fromValues(results))
    writer.commandResult(
      name = "MentionResolve",
      message = s"${refs.size} refs",
      status = "accepted",
      sessionId = Some(sessionId),
    )
  ).recover { case e =>
    mentionsLog.warn("MentionResolve failed: {}", e.getMessage)
    writer.commandResult(
      name = "MentionResolve",
      message = e.getMessage,
      status = "error",
      sessionId = Some(sessionId),
    )
  }

/**
 * What the mention chips of a chat message refer to, as text for the model after the message: each chip
 * (`@<kind>:<locator>`) resolved in the scope as [[mentionResolveCmd]] resolves a ref, after the same
 * refreshes, one paragraph per chip: `Mentioned <canonical> (<name>)` with the summary, a file with its
 * content below; a chip that does not resolve, with its status and hint. Empty without chips.
 */
private[bridge] def mentionedText(
    scope: => Future[ScopeIds],
    sessionId: String,
    chips: List[MentionChip],
)(using system: ActorSystem[?], dispatchers: RuntimeDispatchers): Future[String] =
  // No recover here: a scope or refresh failure fails the returned Future and is left to the
  // caller.
  given ExecutionContext = dispatchers.bridge.commands
  // The by-name scope is not evaluated for an empty chip list, so no scope lookup or refresh
  // happens.
  if chips.isEmpty then Future.successful("")
  else
    // mkString begins with a blank-line separator, so the result can be appended straight after
    // the message text; two chips give "\n\nA\n\nB".
    for
      scopeIds <- scope
      _ <- {
        Mentions.refreshForScope(scopeIds)
        refreshBD(sessionId, scopeIds)
      }
    yield chips.map { chip =>
      // Rebuilds the textual ref from the chip, e.g. kind "file" and locator "src/A.scala" give
      // "@file:src/A.scala".
      val raw = s"@${chip.kind}:${chip.locator}"
      val r   = Mentions.resolve(scopeIds, raw, false)
      // An entry is used only when the status is Ok; any other status falls to the None case even
      // if an entry came back.
      r.entry.filter(_ => r.status == ResolveStatus.Ok) match
        case Some(e) if e.kind == RefKind.File =>
          // Content is read only when the scope has a workspace root; a read error is replaced by
          // RunTools.describe text, and without a root the file paragraph has an empty body.
          val content = scopeIds.workspaceRoot.map(readText(_, e.locator).fold(RunTools.describe(_, e.locator), _.content))
          s"Mentioned ${e.canonical} (${e.displayName}):\n${content.getOrElse("")}"
        case Some(e) => s"Mentioned ${e.canonical} (${e.displayName})" + r.summary.fold("")(": " + _)
        case None    => s"Mentioned $raw: ${mentionResolveStatus(r.status)}" + r.hint.fold("")(" (" + _ + ")")
    }.mkString("\n\n", "\n\n", "")

/**
 * Unsupported is reported as "not_found", so clients see the same string for both.
 */
private[meta] def mentionResolveStatus(s: ResolveStatus): String = s match
  case ResolveStatus.Ok           => "ok"
  case ResolveStatus.Ambiguous    => "ambiguous"
  case ResolveStatus.NotFound     => "not_found"
  case ResolveStatus.OutOfScope   => "out_of_scope"
  case ResolveStatus.Untrusted    => "untrusted"
  case ResolveStatus.Disconnected => "disconnected"
  case ResolveStatus.Unsupported  => "not_found"
