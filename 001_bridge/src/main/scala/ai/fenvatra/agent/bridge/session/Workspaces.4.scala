package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import io.circe.Json
import io.circe.syntax.*
import java.nio.file.{Files, Paths}
import org.apache.pekko.util.Timeout
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/** Project and workspace commands of the bridge: ensureProject create-or-reuse, the project-metadata
  * mutators, and the workspace_meta listing those operations publish. Every project read goes through
  * the [[MetaShard]] entity. */
final class Workspaces {

  // ---- EnsureProject --------------------------------------------------------

  /** Create-or-reuse the project at `path` via the tenant's [[MetaShard]]. Paths that are not directories
    * and the default project root are rejected. After a successful ensure a fresh `workspace_meta` is
    * pushed so clients refresh their workspace tree. */
  def ensureProjectCmd(
      path: String,
      displayName: Option[String],
      projectType: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] = {
    given ExecutionContext = bridgeCommands
    val replyTo = currentReply()
    log.info(s"EnsureProject enqueue path=$path replyTo=${replyTo.getOrElse("∅")}")
    // Normalizing first means relative paths and `..` segments resolve to the same path as
    // `defaultProjectRoot`, so the reserved-root check cannot be bypassed by spelling the path
    // differently. The shard also receives this normalized form.
    val root = Paths.get(path).toAbsolutePath.normalize()
    if (!Files.isDirectory(root)) {
      Future(writer.commandResult("EnsureProject", s"not a directory: $root", "error", replyTo = replyTo, terminal = false))(
        bridgeCommands
      )
    } else if (root == defaultProjectRoot) {
      Future(writer.commandResult("EnsureProject", "DEFAULT_PROJECT_RESERVED", "error", replyTo = replyTo, terminal = false))(
        bridgeCommands
      )
    } else {
      given Timeout = Timeout(15.seconds)
      // An empty tenant or app id counts as absent, so `Some("")` falls back to the default tenant
      // or app, just as `None` does.
      val tid = tenantId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultTenant)
      val aid = appId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultAppId)
      MetaShard
        .ref(system, tid, aid)
        .ask[Either[String, MetaEntity.CreateProjectResult]](r =>
          MetaEntity.Cmd.CreateProject(projectType, Some(root.toString), displayName, r)
        )
        .flatMap {
          case Left(err) =>
            Future(writer.commandResult("EnsureProject", err, "error", replyTo = replyTo, terminal = false))(
              bridgeCommands
            )
          // The id fields are written before the workspace_meta broadcast. Reordering these steps
          // would let clients receive a tree that contains a project they cannot yet select.
          case Right(r) =>
            // Bind the workspace to the directory, then emit the id fields before the
            // workspace_meta broadcast so clients can select the new project.
            bindProjectWorkspace(root, r.workspaceId).flatMap {
              case Left(reason) =>
                Future(
                  writer.commandResult("EnsureProject", reason, "error", replyTo = replyTo, terminal = false)
                )(bridgeCommands)
              case Right(_) =>
                val verb = if (r.reused) "reused" else "created"
                writer.commandResult(
                  "EnsureProject",
                  verb,
                  outcome = "accepted",
                  workspaceHash = r.pathHash.orElse(Some(Sessions.projectHash(root))).orElse(r.workspaceId),
                  projectId = Some(r.projectId),
                  pathHash = r.pathHash.orElse(Some(Sessions.projectHash(root))),
                  displayName = displayName,
                  replyTo = replyTo,
                  terminal = false
                )
                // This is chained into the ensure future, so the command completes only after the
                // broadcast attempt. `publishWorkspaceMeta` recovers its own failures, so the
                // `recover` below never sees broadcast errors.
                publishWorkspaceMeta(tenantId, appId)
            }
        }
        .recover { case t =>
          // This catches the 15-second ask timeout and shard failures. It also catches anything
          // thrown while writing the accepted result, which then becomes an error reply.
          writer.commandResult("EnsureProject", s"project shard: ${t.getMessage}", "error", replyTo = replyTo, terminal = false)
        }
    }
  }

  /** Fetch the tenant's workspace meta from [[MetaShard]] and broadcast it as a `workspace_meta` event.
    * Best-effort: failures are logged, not propagated. */
  def publishWorkspaceMeta(tenantId: Option[String], appId: Option[String]): Future[Unit] = {
    // If the ask times out, the `recover` below logs the failure and the returned future still
    // succeeds.
    given Timeout = Timeout(15.seconds)
    given ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultAppId)
    MetaShard
      .ref(system, tid, aid)
      .ask[Either[String, MetaEntity.WorkspaceMeta]](r => MetaEntity.Cmd.GetWorkspaceMeta(r))
      .map {
        // A `Left` result is only logged. No client receives an error for a failed broadcast.
        case Left(err) => log.warn(s"EnsureProject workspace_meta failed: $err")
        case Right(meta) =>
          writer.workspaceMeta(
            meta.tenantId,
            meta.appId,
            meta.projects.map(projectSummaryJson),
            meta.sessionsByProjectId.view.mapValues(_.map(sessionSummaryJson)).toMap
          )
      }
      .recover { case t => log.warn(s"EnsureProject workspace_meta failed: ${t.getMessage}") }
      .map(_ => ())
  }

  /** Mutate a project's status; the reply carries the projectId. */
  def updateProjectStatusCmd(
      projectId: String,
      status: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] = {
    given Timeout = Timeout(15.seconds)
    given ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultAppId)
    MetaShard
      .ref(system, tid, aid)
      .ask[MetaEntity.StatusResult](r => MetaEntity.Cmd.UpdateProjectStatus(projectId, status, r))
      .map { r =>
        // The outcome follows `r.ok`, and the shard's detail text is passed through unchanged.
        // Unlike EnsureProject, this reply carries no `replyTo`.
        writer.commandResult(
          "UpdateProjectStatus",
          r.detail,
          if (r.ok) "accepted" else "error",
          projectId = Some(projectId)
        )
      }
      .recover { case t =>
        writer.commandResult("UpdateProjectStatus", s"project shard: ${t.getMessage}", "error", projectId = Some(projectId))
      }
  }

  /** Rename a project; non-empty `displayName` required. */
  def setProjectDisplayNameCmd(
      projectId: String,
      displayName: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] = {
    given Timeout = Timeout(15.seconds)
    given ExecutionContext = bridgeCommands
    val name = displayName.trim
    // Whitespace-only names are rejected here without contacting the shard. Otherwise the trimmed
    // name is both stored and echoed back.
    if (name.isEmpty) {
      writer.commandResult("SetProjectDisplayName", "displayName required", "error", projectId = Some(projectId))
      Future.successful(())
    } else {
      val tid = tenantId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultTenant)
      val aid = appId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultAppId)
      MetaShard
        .ref(system, tid, aid)
        .ask[MetaEntity.StatusResult](r => MetaEntity.Cmd.SetProjectDisplayName(projectId, name, r))
        .map { r =>
          // On success the reply echoes the trimmed name rather than the shard's detail, so
          // clients can update their label directly.
          if (r.ok)
            writer.commandResult(
              "SetProjectDisplayName",
              s"DisplayName -> \"$name\"",
              "accepted",
              projectId = Some(projectId),
              displayName = Some(name)
            )
          else writer.commandResult("SetProjectDisplayName", r.detail, "error", projectId = Some(projectId))
        }
        .recover { case t =>
          writer.commandResult("SetProjectDisplayName", s"project shard: ${t.getMessage}", "error", projectId = Some(projectId))
        }
    }
  }

  /**
   * A project without a workspace serializes `"workspace"` as JSON null, because circe encodes
   * `None` that way. The key is still present.
   */
  def projectSummaryJson(p: MetaEntity.ProjectSummary): Json =
    Json.obj(
      "id" -> p.id.asJson,
      "projectType" -> p.projectType.asJson,
      "displayName" -> p.displayName.asJson,
      "status" -> p.status.asJson,
      "isDefault" -> p.isDefault.asJson,
      "settings" -> p.settings.asJson,
      "workspace" -> p.workspace.map { w =>
        Json.obj(
          "id" -> w.id.asJson,
          "placement" -> w.placement.asJson,
          "rootPath" -> w.rootPath.asJson,
          "pathHash" -> w.pathHash.asJson,
          "label" -> w.label.asJson
        )
      }.asJson
    )

}
