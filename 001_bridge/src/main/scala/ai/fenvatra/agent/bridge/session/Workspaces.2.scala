// Workspace binding and session creation for the host agent process.
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.channel.pinAfterWrite
import ai.fenvatra.agent.runtime.bus.*
import ai.fenvatra.agent.runtime.db.*
import ai.fenvatra.agent.runtime.hook.settleWorkspaceBind
import ai.fenvatra.agent.shard.RuntimeDb
import ai.fenvatra.agent.shard.SlotRegistry
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import org.apache.pekko.util.Timeout

import java.nio.file.{Path, Paths}
import java.time.Instant
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.*

final class Workspaces:

  /** Binds a session to a workspace hosted by this process (the `workspace:` prefix is optional). */
  def bindSessionWorkspaceAsync(sessionId: String, workspaceId: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    given Timeout = Timeout(15.seconds)
    // Stripping the prefix lets "workspace:abc" and "abc" resolve to the same hash; the slot id is
    // rebuilt with the prefix below.
    val hash = workspaceId.stripPrefix("workspace:")
    if !SlotRegistry.hostsWorkspace(system, hash) then
      Future(writer.commandResult("BindSessionWorkspace", s"workspace not registered: $hash", "error"))
    else
      SlotRegistry.slotRoot(s"workspace:$hash").map(Paths.get(_)) match
        case None =>
          Future(writer.commandResult("BindSessionWorkspace", s"missing slot root for $hash", "error"))
        case Some(root) =>
          ensureCodingProjectFull(root).flatMap:
            case Left(err) => Future(writer.commandResult("BindSessionWorkspace", err, "error"))
            case Right(created) =>
              // When ensureCodingProjectFull reports no workspace id, the local hash stands in as
              // the remote id.
              val remoteWid = created.workspaceId.getOrElse(hash)
              val slotId = s"workspace:$hash"
              // The bind must be settled before aliases or the meta binding are touched; a refusal
              // reports an error and leaves both unchanged.
              settleWorkspaceBind(slotId, remoteWid)(()).flatMap:
                case Left(refused) =>
                  Future(writer.commandResult("BindSessionWorkspace", refused, "error"))
                case Right(_) =>
                  registerSlotAliases(hash, root, created.workspaceId)
                  MetaShard.ref(system).ask[MetaEntity.StatusResult] { reply =>
                    MetaEntity.Cmd.BindSessionWorkspace(sessionId, hash, reply)
                  }.flatMap: r =>
                    // The channel binding, session tracking and bus event happen only after the
                    // meta entity accepts the bind.
                    if !r.ok then
                      Future(writer.commandResult("BindSessionWorkspace", r.detail, "error"))
                    else
                      channel.bindSessionWorkspace(sessionId, hash)
                      sessionsForHash(hash, root)
                      trackSession(sessionId, hash)
                      Bus.current.publish(Topics.WorkspaceBound, Topics.workspaceBound(slotId, remoteWid, "bound"))
                      // The accepted result is written only once the session is ensured.
                      sessionsFor(sessionId).ensureAsync(sessionId).map: _ =>
                        writer.commandResult(
                          "BindSessionWorkspace",
                          hash,
                          "accepted",
                          bindSessionId = Some(sessionId),
                          ownerAgentId = r.ownerAgentId
                        )

  /** Shared CreateSession handler; the new session is bound to `bindHash` when one is given. */
  def createSessionCmd(
      projectId: String,
      title: Option[String],
      startupMode: Option[String],
      workspaceId: Option[String],
      tenantId: Option[String],
      appId: Option[String],
      resultName: String,
      bindHash: Option[String] = None,
      taskId: Option[String] = None,
      engineKind: Option[String] = None,
      pinKind: (String, Option[String]) => Unit = (_, _) => (),
      afterPin: (String, Option[String]) => Future[Unit] = (_, _) => Future.unit
  ): Future[Unit] =
    given ExecutionContext = bridgeCommands
    given Timeout = Timeout(15.seconds)
    // Read here, before any asynchronous step, so the reply target is the one current at call
    // time.
    val replyTo = currentReply()
    // An empty tenant or app id is treated as absent and falls back to the default.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid).ask[Either[String, MetaEntity.CreateSessionResult]] { r =>
      MetaEntity.Cmd.CreateSession(projectId, title, startupMode, workspaceId, r)
    }.flatMap:
      case Left(err) =>
        Future(
          writer.commandResult(
            resultName,
            err,
            "error",
            projectId = Some(projectId),
            taskId = taskId,
            replyTo = replyTo
          )
        )
      case Right(created) =>
        adoptCreatedSession(created, resultName, bindHash, taskId, replyTo, engineKind, pinKind, afterPin)

  /** Creates the boot session synchronously and binds it to the boot workspace. */
  def mintBootSession(): Unit =
    given Timeout = Timeout(15.seconds)
    // Blocks the calling thread for up to 15 seconds; a timeout or a Left aborts boot with an
    // exception.
    val created = Await.result(
      MetaShard.ref(system).ask[Either[String, MetaEntity.CreateSessionResult]] { r =>
        MetaEntity.Cmd.CreateSession(Tenancy.DefaultProjectId, None, None, None, r)
      },
      15.seconds
    ) match
      case Left(err) =>
        throw new IllegalStateException(s"CreateSession failed at boot: $err")
      case Right(result) => result
    // This wait throws if the session is not ensured within 5 seconds.
    Await.result(bootSessions.ensureAsync(created.sessionId), 5.seconds)
    channel.bindSessionWorkspace(created.sessionId, bootHash)

  /** Binds a created session to its workspace (`bindHash`, else its project's workspace, else the boot workspace) and reports the result. */
  def adoptCreatedSession(
      created: MetaEntity.CreateSessionResult,
      resultName: String,
      bindHash: Option[String],
      taskId: Option[String],
      replyTo: Option[String] = None,
      engineKind: Option[String] = None,
      pinKind: (String, Option[String]) => Unit = (_, _) => (),
      afterPin: (String, Option[String]) => Future[Unit] = (_, _) => Future.unit
  ): Future[Unit] =
    given ExecutionContext = bridgeCommands
    given Timeout = Timeout(15.seconds)

    def finish(pathHash: String, root: Path): Future[Unit] =
      sessionsForHash(pathHash, root)
      registerSlotAliases(pathHash, root, created.workspaceId)
      channel.bindSessionWorkspace(created.sessionId, pathHash)
      // Overwritten by every adopted session, so the most recent adoption decides the host hash.
      hostWorkspaceHash.set(pathHash)
      trackSession(created.sessionId, pathHash)
      sessionsFor(created.sessionId).ensureAsync(created.sessionId).flatMap { _ =>
        // If the pin check after the write fails, the future fails, so pinKind, afterPin and the
        // result line are all skipped.
        val persistKind: Future[Unit] = engineKind match
          case Some(kind) =>
            RuntimeDb.tables(system)
              .write(_.sessions.setEngineKind(created.sessionId, Some(kind), Instant.now()))
              .flatMap(rows => pinAfterWrite(rows, Some(kind)) match
                case Left(detail) => Future.failed(new IllegalStateException(detail))
                case Right(_) => Future.unit)
          case None => Future.unit
        persistKind.flatMap { _ =>
          pinKind(created.sessionId, engineKind)
          afterPin(created.sessionId, engineKind).flatMap { _ =>
            // Task-scoped sessions never trigger a session switch.
            if taskId.isDefined then Future.successful(()) else emitSessionSwitch()
          }
        }.map { _ =>
          // Create commands report "accepted"; any other result name reports "success".
          val status = resultName match
            case "NewSession" | "CreateSession" => "accepted"
            case _ => "success"
          writer.commandResult(
            resultName,
            s"Started session ${created.sessionId.take(8)}.",
            status,
            bindSessionId = Some(created.sessionId),
            bindHash = Some(pathHash),
            projectId = Some(created.projectId),
            taskId = taskId,
            ownerAgentId = Some(created.ownerAgentId),
            replyTo = replyTo
          )
        }
      }

    bindHash match
      case Some(hash) =>
        val root =
          // An unregistered hash keeps its own name but borrows the boot workspace root.
          if hash == bootHash then bootWorkspace
          else SlotRegistry.slotRoot(s"workspace:$hash").map(Paths.get(_)).getOrElse(bootWorkspace)
        finish(hash, root)
      case None =>
        MetaShard.ref(system).ask[Either[String, MetaEntity.WorkspaceMeta]] { r =>
          MetaEntity.Cmd.GetWorkspaceMeta(r)
        }.flatMap:
          // If the workspace metadata cannot be read, the session falls back to the boot
          // workspace.
          case Left(_) => finish(bootHash, bootWorkspace)
          case Right(wm) =>
            val p = wm.projects.find(_.id == created.projectId)
            // The hash and the root fall back on their own, so a project with a path hash but no
            // root path gets the boot root.
            val ph = p.flatMap(_.workspace.flatMap(_.pathHash)).getOrElse(bootHash)
            val root = p.flatMap(_.workspace.flatMap(_.rootPath)).map(Paths.get(_)).getOrElse(bootWorkspace)
            finish(ph, root)

end Workspaces
