package ai.fenvatra.agent.runtime.db

/** The tenant a session runs under, with its project and its bound workspace when it has them. */
final case class TenantCtx(tenantId: String, projectId: Option[String], workspaceId: Option[String])
