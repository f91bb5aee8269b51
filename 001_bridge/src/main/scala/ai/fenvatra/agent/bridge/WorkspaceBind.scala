package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.runtime.db.TenantCtx

/** True if the given id is exactly 12 hexadecimal characters (a path-hash). */
def isPathHash(id: String): Boolean =
  // Either letter case passes, so "ABCDEF012345" counts; 11 or 13 chars never do.
  id.length == 12 &&
    id.forall(c => c.isDigit || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))

/**
 * Split a raw `create_workspace` `workspace_id` argument into
 * `(renameIntent, boundPathHash)`. At most one of them is `Some`; both are
 * `None` when no usable value was supplied.
 *
 *   * bootHash or hosted id → bind to existing slot (no rename)
 *   * other path-hash       → SUPPRESS (both `None`)
 *   * anything else         → rename intent
 *
 * A leading `workspace:` prefix is stripped, so either form is accepted.
 * `hosted(id)` reports whether `id` is a known default slot.
 */
def splitCreateWorkspace(
    workspaceId: Option[String],
    bootHash:    String,
    hosted:      String => Boolean
): (Option[String], Option[String]) =
  // The prefix is stripped before trimming, so " workspace:x" keeps its prefix. A whitespace-only
  // id becomes None.
  workspaceId.map(_.stripPrefix("workspace:").trim).filter(_.nonEmpty) match
    case None =>
      (None, None)
    // This is checked before isPathHash, so a hex bootHash or hosted id binds instead of being
    // suppressed.
    case Some(id) if id == bootHash || hosted(id) =>
      // Caller is asking for the active default OR a known data-source default.
      (None, Some(id))
    case Some(id) if isPathHash(id) =>
      // A hash that isn't any currently-bound default is suppressed.
      (None, None)
    // A 12-char id with any non-hex letter is treated as a rename.
    case Some(alias) =>
      (Some(alias), None)

/**
 * Tenant context for tenant-scoped tools: the session tenant with
 * `boundPathHash` substituted as its workspace id when present, otherwise
 * the session tenant unchanged.
 */
def tenantForTools(sessionTenant: TenantCtx, boundPathHash: Option[String]): TenantCtx =
  boundPathHash match
    case Some(h) => sessionTenant.copy(workspaceId = Some(h))
    case None    => sessionTenant

/**
 * Slot ids for a workspace. The path-hash is always included; the metadata
 * `workspace_id` alias is added when it is non-empty AND distinct from the
 * path hash.
 */
def slotAliasIds(pathHash: String, metaWorkspaceId: Option[String]): List[String] =
  val hashId  = s"workspace:$pathHash"
  // An alias equal to the hash is dropped so "workspace:<hash>" appears only once.
  val aliasId = metaWorkspaceId.filter(_.nonEmpty).filter(_ != pathHash).map(id => s"workspace:$id")
  hashId :: aliasId.toList
