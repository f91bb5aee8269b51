package ai.fenvatra.agent.storage.rel.table

/** A row of `sessions`: the session's tenant, project and bound workspace, and its engine kind. */
final case class Session(
  id: String,
  tenantId: String,
  projectId: Option[String],
  workspaceId: Option[String],
  engineKind: Option[String]
)
