package ai.fenvatra.agent.shard

import ai.fenvatra.agent.runtime.db.{Tenancy, TenantCtx}

/** Slots of the workspace tools (the workspace executor). */
object WorkspaceTools:
  /**
   * The executor slot of a tenant context: `workspace:<id>` for a bound workspace, else the
   * project-level slot `project:<id>` (the default project when the context names none).
   */
  def slotId(ctx: TenantCtx): String =
    ctx.workspaceId.map(_.stripPrefix("workspace:").trim).filter(_.nonEmpty) match
      case Some(ws) => s"workspace:$ws"
      case None     => s"project:${ctx.projectId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultProjectId)}"
