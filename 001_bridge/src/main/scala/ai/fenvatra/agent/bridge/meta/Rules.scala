/*
 * Serializes a rule item into a circe JSON object.
 */
package ai.fenvatra.agent.bridge.meta

import ai.fenvatra.agent.shard.meta.MetaEntity
import io.circe.Json

/**
 * When projectId or createdAt is absent, it is written as an explicit null, so the same six keys
 * always appear.
 */
def ruleItemJson(r: MetaEntity.RuleItem): Json = Json.obj(
  "id"        -> Json.fromString(r.id),
  "scope"     -> Json.fromString(r.scope),
  "projectId" -> r.projectId.fold(Json.Null)(Json.fromString),
  "text"      -> Json.fromString(r.text),
  "enabled"   -> Json.fromBoolean(r.enabled),
  "createdAt" -> r.createdAt.fold(Json.Null)(Json.fromString),
)
