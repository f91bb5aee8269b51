package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.runtime.db
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.SlotRegistry
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import org.apache.pekko.util.Timeout

import java.nio.file.Path
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/** Workspace lifecycle handlers. */
final class Workspaces:

  import writer.{commandResult, workspaceMeta}

  def newSessionAt(
      workspaceHash: String, title: Option[String], resultName: String,
      taskId: Option[String] = None, engineKind: Option[String] = None,
      pinKind: (String, Option[String]) => Unit = (_, _) => (),
      afterPin: (String, Option[String]) => Future[Unit] = (_, _) => Future.unit,
  ): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Callers may pass the hash with or without the "workspace:" prefix; the slot lookup below
    // adds it back.
    val hash = workspaceHash.stripPrefix("workspace:")
    // The boot workspace resolves directly; any other only when this node hosts its slot.
    val rootOpt: Option[Path] =
      if hash == bootHash then Some(bootWorkspace)
      else if SlotRegistry.hostsWorkspace(system, hash) then
        SlotRegistry.slotRoot(s"workspace:$hash").map(java.nio.file.Paths.get(_))
      else None
    rootOpt match
      case None =>
        Future(commandResult(resultName, s"workspace not registered: $hash", "error",
          taskId = taskId))
      case Some(root) =>
        ensureCodingProjectFull(root).flatMap:
          case Left(err) =>
            Future(commandResult(resultName, err, "error", taskId = taskId))
          case Right(created) =>
            registerSlotAliases(hash, root, created.workspaceId)
            createSessionCmd(created.projectId, title, None, created.workspaceId,
              None, None, resultName, Some(hash), taskId,
              engineKind, pinKind, afterPin)

  /**
   * Asks the default meta shard, with no tenant or app id, for a "coding" project with no display
   * name. The reply carries the project and workspace ids that session creation needs.
   */
  def ensureCodingProjectFull(root: Path): Future[Either[String, MetaEntity.CreateProjectResult]] =
    val ref = MetaShard.ref(system)
    // If the shard does not answer within 15 seconds, the returned future fails with the ask
    // timeout.
    given Timeout = Timeout(15.seconds)
    ref.ask[Either[String, MetaEntity.CreateProjectResult]](reply =>
      MetaEntity.Cmd.CreateProject("coding", Some(root.toString), None, reply)
    )

  def ensureCodingProject(root: Path): Future[Either[String, String]] =
    given ExecutionContext = bridgeCommands
    ensureCodingProjectFull(root).map(_.map(_.projectId))

  def getWorkspaceMeta(tenantId: Option[String], appId: Option[String]): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Read before the ask, so every later branch sends its result to the client that made this
    // request.
    val replyTo = currentReply()
    log.info(s"GetWorkspaceMeta enqueue replyTo=${replyTo.getOrElse("∅")}")
    given Timeout = Timeout(15.seconds)
    // An empty id counts as missing and falls back to the default, the same as None.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid)
      .ask[Either[String, MetaEntity.WorkspaceMeta]](reply => MetaEntity.Cmd.GetWorkspaceMeta(reply))
      .map {
        case Left(err) =>
          commandResult("GetWorkspaceMeta", err, "error", replyTo = replyTo, broadcast = false)
        case Right(meta) =>
          // The metadata is sent before the "accepted" result, so the client already has it when
          // the acknowledgement arrives.
          workspaceMeta(
            meta.tenantId,
            meta.appId,
            meta.projects.map(projectSummaryJson),
            meta.sessionsByProjectId.view.mapValues(_.map(sessionSummaryJson)).toMap
          )
          commandResult("GetWorkspaceMeta", s"${meta.projects.size} projects", "accepted",
            replyTo = replyTo, broadcast = false)
      }
      .recover { case e =>
        commandResult("GetWorkspaceMeta", e.getMessage, "error", replyTo = replyTo, broadcast = false)
      }

  def createProjectCmd(
    projectType: String,
    rootPath: Option[String],
    displayName: Option[String],
    tenantId: Option[String] = None,
    appId: Option[String] = None,
  ): Future[Unit] =
    given ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    given Timeout = Timeout(15.seconds)
    MetaShard.ref(system, tid, aid)
      .ask[Either[String, MetaEntity.CreateProjectResult]](reply =>
        MetaEntity.Cmd.CreateProject(projectType, rootPath, displayName, reply)
      )
      .flatMap {
        case Left(err) => Future(commandResult("CreateProject", err, "error"))
        case Right(r) =>
          commandResult(
            "CreateProject",
            if r.reused then s"reused ${r.projectId}" else s"created ${r.projectId}",
            "accepted",
            workspaceId = r.workspaceId,
            projectId = Some(r.projectId),
            pathHash = r.pathHash,
          )
          // The returned future finishes only after the updated metadata is published.
          publishWorkspaceMeta(tenantId, appId)
      }
      .recover { case e => commandResult("CreateProject", e.getMessage, "error") }

  def defaultProjectRoot: Path = db.defaultProjectRoot

end Workspaces
