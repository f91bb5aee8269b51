/*
 * Turns provider-management commands into asks to a meta entity and reports each outcome as a JSON
 * command result. Every command function follows the same path: it sets up an execution context on
 * the bridge command dispatcher, a timeout and the system scheduler, then asks the reference from
 * metaRef for the given tenant and app. A Left reply becomes an "error" result and a Right reply
 * an "accepted" one, usually carrying the provider rendered by providerItemJson. A failed ask,
 * such as a timeout, is caught by recover and reported as an error with the exception's message.
 * After writing their result, the mutating commands call refreshCatalog, which emits
 * providersChanged once the model catalog refresh ends.
 */
package ai.fenvatra.agent.bridge.meta

import ai.fenvatra.agent.bridge.{BridgeReply, JsonEvents}
import ai.fenvatra.agent.shard.meta.{MetaEntity, ModelCatalog}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import io.circe.{Json, parser}
import org.apache.pekko.actor.typed.{ActorSystem, Scheduler}
import org.apache.pekko.util.Timeout
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/**
 * Absent optional strings become JSON null rather than being left out, so every key is always
 * present. metaJson and modelsJson hold JSON as text and are parsed here; absent or unparseable
 * text falls back to an empty object or empty array instead of failing. For example, metaJson
 * Some("{bad") yields "meta": {}.
 */
def providerItemJson(p: MetaEntity.ProviderItem): Json =
  Json.obj(
    "id"                -> Json.fromString(p.id),
    "kind"              -> Json.fromString(p.kind),
    "vendor"            -> Json.fromString(p.vendor),
    "name"              -> Json.fromString(p.name),
    "baseUrl"           -> p.baseUrl.fold(Json.Null)(Json.fromString),
    "status"            -> p.status.fold(Json.Null)(Json.fromString),
    "statusDetail"      -> p.statusDetail.fold(Json.Null)(Json.fromString),
    "last4"             -> p.last4.fold(Json.Null)(Json.fromString),
    "modelCount"        -> Json.fromInt(p.modelCount),
    "enabledModelCount" -> Json.fromInt(p.enabledModelCount),
    "enabled"           -> Json.fromBoolean(p.enabled),
    "meta"              -> p.metaJson.flatMap(s => parser.parse(s).toOption).getOrElse(Json.obj()),
    "models"            -> p.modelsJson.flatMap(s => parser.parse(s).toOption).getOrElse(Json.arr()),
    "updatedAt"         -> p.updatedAt.fold(Json.Null)(Json.fromString))

def listProvidersCmd(
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  // The map and recover callbacks below run on this context, which is built from the bridge
  // command dispatcher.
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  // If the entity has not replied within 15 seconds, the ask future fails and recover turns it
  // into an error result.
  given Timeout = Timeout(15.seconds)
  given Scheduler = system.scheduler
  // Left carries the entity's own error text, which is passed through as the result message; Right
  // carries every provider, and the message counts them, e.g. "3 providers".
  metaRef(tenantId, appId, system).ask[Either[String, Vector[MetaEntity.ProviderItem]]](
    replyTo => MetaEntity.Cmd.ListProviders(replyTo)).map {
    case Left(err) => writer.commandResult("ListProviders", err, "error", stampSession = false)
    case Right(items) =>
      writer.commandResult("ListProviders", s"${items.size} providers", "accepted",
        providers = Some(Json.fromValues(items.map(providerItemJson))), stampSession = false)
  }.recover { case e => writer.commandResult("ListProviders", e.getMessage, "error", stampSession = false) }

def upsertProviderCmd(
    id: Option[String],
    presetKey: Option[String],
    name: String,
    baseUrl: Option[String],
    kind: Option[String],
    metaJson: Option[String],
    credential: Option[String],
    seedModelsJson: Option[String],
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  // Upsert waits up to 30 seconds, twice the list, delete, enable and patch timeouts.
  given Timeout = Timeout(30.seconds)
  given Scheduler = system.scheduler
  metaRef(tenantId, appId, system).ask[Either[String, MetaEntity.ProviderItem]](
    replyTo => MetaEntity.Cmd.UpsertProvider(id, presetKey, name, baseUrl, kind,
      metaJson, credential, seedModelsJson, replyTo)).map {
    case Left(err) =>
      writer.commandResult("UpsertProvider", err, "error", stampSession = false)
    case Right(item) =>
      writer.commandResult("UpsertProvider", s"upserted ${item.id}", "accepted",
        providers = Some(Json.arr(providerItemJson(item))), stampSession = false)
      // The catalog refresh is started but not awaited, so the Future returned here completes
      // before providersChanged is emitted.
      refreshCatalog(system, item.id)(using summon[ExecutionContext], writer)
  }.recover { case e => writer.commandResult("UpsertProvider", e.getMessage, "error", stampSession = false) }

def deleteProviderCmd(
    id: String,
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  given Timeout = Timeout(15.seconds)
  given Scheduler = system.scheduler
  // The reply carries no item on success, so the accepted result has no providers field.
  metaRef(tenantId, appId, system).ask[Either[String, Unit]](
    replyTo => MetaEntity.Cmd.DeleteProvider(id, replyTo)).map {
    case Left(err) => writer.commandResult("DeleteProvider", err, "error", stampSession = false)
    case Right(_) =>
      writer.commandResult("DeleteProvider", s"deleted $id", "accepted", stampSession = false)
      // The refresh and change event use the requested id, because the Unit reply holds no item to
      // read it from.
      refreshCatalog(system, id)(using summon[ExecutionContext], writer)
  }.recover { case e => writer.commandResult("DeleteProvider", e.getMessage, "error", stampSession = false) }

def setProviderEnabledCmd(
    id: String,
    enabled: Boolean,
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  given Timeout = Timeout(15.seconds)
  given Scheduler = system.scheduler
  // The entity returns the updated provider, so the message reports the stored state, e.g. "p1
  // enabled=false", rather than the requested flag.
  metaRef(tenantId, appId, system).ask[Either[String, MetaEntity.ProviderItem]](
    replyTo => MetaEntity.Cmd.SetProviderEnabled(id, enabled, replyTo)).map {
    case Left(err) => writer.commandResult("SetProviderEnabled", err, "error", stampSession = false)
    case Right(item) =>
      writer.commandResult("SetProviderEnabled", s"${item.id} enabled=${item.enabled}",
        "accepted", providers = Some(Json.arr(providerItemJson(item))), stampSession = false)
      refreshCatalog(system, item.id)(using summon[ExecutionContext], writer)
  }.recover { case e => writer.commandResult("SetProviderEnabled", e.getMessage, "error", stampSession = false) }

def testProviderCmd(
    id: String,
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  // A test gets the longer 30-second timeout, like upsert and search.
  given Timeout = Timeout(30.seconds)
  given Scheduler = system.scheduler
  metaRef(tenantId, appId, system).ask[Either[String, MetaEntity.ProviderItem]](
    replyTo => MetaEntity.Cmd.TestProvider(id, replyTo)).map {
    case Left(err) => writer.commandResult("TestProvider", err, "error", stampSession = false)
    case Right(item) =>
      // The provider's status becomes the result message, with "unknown" when the entity set none.
      val status = item.status.getOrElse("unknown")
      writer.commandResult("TestProvider", status, "accepted",
        providers = Some(Json.arr(providerItemJson(item))), stampSession = false)
      // Unlike the other mutating commands, a test emits providersChanged directly, with no
      // catalog refresh.
      writer.providersChanged(item.id)
  }.recover { case e => writer.commandResult("TestProvider", e.getMessage, "error", stampSession = false) }

def patchProviderModelsCmd(
    id: String,
    patchJson: String,
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  given Timeout = Timeout(15.seconds)
  given Scheduler = system.scheduler
  // patchJson is passed through as text; any parse or validation error comes back from the entity
  // as a Left.
  metaRef(tenantId, appId, system).ask[Either[String, MetaEntity.ProviderItem]](
    replyTo => MetaEntity.Cmd.PatchProviderModels(id, patchJson, replyTo)).map {
    case Left(err) => writer.commandResult("PatchProviderModels", err, "error", stampSession = false)
    case Right(item) =>
      writer.commandResult("PatchProviderModels", s"patched ${item.id}", "accepted",
        providers = Some(Json.arr(providerItemJson(item))), stampSession = false)
      // As with upsert, the refresh runs in the background after the accepted result is written.
      refreshCatalog(system, item.id)(using summon[ExecutionContext], writer)
  }.recover { case e => writer.commandResult("PatchProviderModels", e.getMessage, "error", stampSession = false) }

def searchProviderModelsCmd(
    id: String,
    query: String,
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  given Timeout = Timeout(30.seconds)
  given Scheduler = system.scheduler
  // Search waits up to 30 seconds, and no catalog refresh or change event follows it.
  metaRef(tenantId, appId, system).ask[Either[String, Vector[MetaEntity.SearchModelItem]]](
    replyTo => MetaEntity.Cmd.SearchProviderModels(id, query, replyTo)).map {
    case Left(err) => writer.commandResult("SearchProviderModels", err, "error", stampSession = false)
    case Right(items) =>
      // Matches go in the searchModels field, not in providers where the other provider commands put their items.
      writer.commandResult("SearchProviderModels", s"${items.size} matches", "accepted",
        searchModels = Some(Json.fromValues(items.map { m =>
          // Each match becomes an object whose missing contextLength or vendorHint is written as
          // null.
          Json.obj("modelId" -> Json.fromString(m.modelId),
            "displayName" -> Json.fromString(m.displayName),
            "contextLength" -> m.contextLength.fold(Json.Null)(Json.fromInt(_)),
            "vendorHint" -> m.vendorHint.fold(Json.Null)(Json.fromString))})),
        stampSession = false)
  }.recover { case e => writer.commandResult("SearchProviderModels", e.getMessage, "error", stampSession = false) }

/**
 * The writer comes in as a using parameter, so callers pass their own JsonEvents explicitly
 * alongside the execution context.
 */
def refreshCatalog(system: ActorSystem[?], providerId: String)(using ExecutionContext, JsonEvents): Unit =
  val writer = summon[JsonEvents]
  // The andThen case matches every outcome, so providersChanged is emitted whether the refresh
  // succeeds or fails. The returned future is discarded, so a refresh failure is not reported in
  // any other way.
  ModelCatalog.refresh(system).andThen { case _ => writer.providersChanged(providerId) }
