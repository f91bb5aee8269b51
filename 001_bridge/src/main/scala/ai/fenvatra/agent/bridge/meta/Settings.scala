/*
 * Handles bridge commands that read or patch settings namespaces by asking the meta shard entity
 * for a tenant and app, then reporting the outcome through the JSON event writer. Each command
 * asks with a 15-second timeout and turns the entity's Either reply into an "accepted" or "error"
 * command result. A failed ask, including a timeout, is recovered into an error result, so the
 * returned Future completes normally in all these cases. A successful patch also clears cached
 * defaults for some namespaces and emits a settings-changed event.
 */
package ai.fenvatra.agent.bridge.meta

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.*

import io.circe.Json
import io.circe.parser.parse as parseJson
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.cluster.sharding.typed.scaladsl.EntityRef
import org.apache.pekko.util.Timeout

import ai.fenvatra.agent.bridge.{BridgeReply, JsonEvents}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard, SettingsDefaults}
import ai.fenvatra.agent.runtime.db.Tenancy.*

// Bridge command handlers for reading and patching settings namespaces.

/** Wire shape for one settings namespace blob. */
def settingItemJson(s: MetaEntity.SettingItem): Json =
  // A payload string that does not parse becomes an empty object instead of failing the reply, and
  // an absent updatedAt or source is sent as JSON null.
  Json.obj(
    "scope" -> Json.fromString(s.scope),
    "scopeId" -> Json.fromString(s.scopeId),
    "namespace" -> Json.fromString(s.namespace),
    "payload" -> parseJson(s.payloadJson).getOrElse(Json.obj()),
    "schemaVersion" -> Json.fromInt(s.schemaVersion),
    "updatedAt" -> s.updatedAt.fold(Json.Null)(Json.fromString),
    "source" -> s.source.fold(Json.Null)(Json.fromString)
  )

def getSettingsCmd(
    scope: String,
    scopeId: Option[String],
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  given Timeout = Timeout(15.seconds)
  given org.apache.pekko.actor.typed.Scheduler = system.scheduler
  // The ask builds GetSettings around a fresh reply ref. On success the summary counts the items,
  // so three namespaces give "3 namespaces" and the full list goes in the settings field.
  metaRef(tenantId, appId, system).ask[Either[String, Vector[MetaEntity.SettingItem]]](replyTo => MetaEntity.Cmd.GetSettings(scope, scopeId, replyTo)).map {
    case Left(err)    => writer.commandResult("GetSettings", err, "error", stampSession = false)
    case Right(items) =>
      writer.commandResult(
        "GetSettings",
        s"${items.size} namespaces",
        "accepted",
        settings = Some(Json.fromValues(items.map(settingItemJson))),
        stampSession = false
      )
  }.recover { case e => writer.commandResult("GetSettings", e.getMessage, "error", stampSession = false) }

def patchSettingsCmd(
    scope: String,
    scopeId: Option[String],
    namespace: String,
    patchJson: String,
    schemaVersion: Option[Int],
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  given Timeout = Timeout(15.seconds)
  given org.apache.pekko.actor.typed.Scheduler = system.scheduler
  metaRef(tenantId, appId, system).ask[Either[String, MetaEntity.SettingItem]](replyTo => MetaEntity.Cmd.PatchSettings(
    scope = scope,
    scopeId = scopeId,
    namespace = namespace,
    patchJson = patchJson,
    schemaVersion = schemaVersion,
    replyTo = replyTo
  )).map {
    // A rejection from the entity is reported as an error only, with no cache invalidation and no
    // change event.
    case Left(err) => writer.commandResult("PatchSettings", err, "error", stampSession = false)
    case Right(item) =>
      writer.commandResult(
        "PatchSettings",
        s"patched ${item.namespace}",
        "accepted",
        settings = Some(Json.arr(settingItemJson(item))),
        stampSession = false
      )
      // Cached defaults are invalidated when the agents or models namespace changes.
      item.namespace match
        case "agents" | "models" => SettingsDefaults.invalidateAll()
        case _                   => ()
      // The change event follows the command result and is sent for every successful patch,
      // whatever the namespace.
      writer.settingsChanged(item.scope, item.scopeId, item.namespace)
  }.recover { case e => writer.commandResult("PatchSettings", e.getMessage, "error", stampSession = false) }

// ---- shared helpers --------------------------------------------------------

def metaRef(tenantId: Option[String], appId: Option[String], system: ActorSystem[?]): EntityRef[MetaEntity.Cmd] =
  // Empty strings count as absent, so Some("") for the tenant routes to DefaultTenant just as None
  // does.
  MetaShard.ref(system, tenantId.filter(_.nonEmpty).getOrElse(DefaultTenant), appId.filter(_.nonEmpty).getOrElse(DefaultAppId))
