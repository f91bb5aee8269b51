package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.{JsonEvents, slotAliasIds}
import ai.fenvatra.agent.bridge.meta.MetaSessionMeta
import ai.fenvatra.agent.channel.AgentChannel
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.bus.{Bus, Topics}
import ai.fenvatra.agent.shard.SlotRegistry
import org.apache.pekko.actor.typed.ActorSystem

import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/**
 * Workspace + session tracking: per-workspace [[Sessions]] indexes, slot binding,
 * and workspace RPC handlers.
 */
private[bridge] final class Workspaces(
    system: ActorSystem[?],
    writer: JsonEvents,
    channel: AgentChannel,
    bridgeCommands: ExecutionContext,
    log: org.slf4j.Logger,
    bootModel: String,
    currentModel: AtomicReference[String],
    currentReply: () => Option[String],
    emitSessionSwitch: () => Future[Unit],
)(using RuntimeDispatchers):

  private given AgentChannel = channel
  private given ExecutionContext = bridgeCommands
  private given SessionMeta = new MetaSessionMeta(system)

  // Session management - supports dynamic workspace switching. Keyed by canonical project
  // path hash.
  private[bridge] val bootWorkspace: Path =
    // Normalized so the boot hash matches hashes computed from other normalized paths of the same
    // project.
    Paths.get(System.getProperty("user.dir")).toAbsolutePath.normalize()
  private[bridge] val bootHash: String = Sessions.projectHash(bootWorkspace)
  private[bridge] val sessionsByHash = new ConcurrentHashMap[String, Sessions]()
  private[bridge] val sessionsById = new ConcurrentHashMap[String, Sessions]()
  private[bridge] val sessionBindings = new ConcurrentHashMap[String, String]() // sessionId -> workspaceHash
  // Most recently active conversation session.
  private[bridge] val activeSessionId = new AtomicReference[String]("")
  /**
   * Pre-registering under bootHash makes sessionsForHash(bootHash, ...) return this instance
   * instead of building one.
   */
  private[bridge] val bootSessions: Sessions = {
    val s = Sessions(bootWorkspace, bootModel)
    sessionsByHash.put(bootHash, s)
    s
  }
  /**
   * Resolution order is the session's own Sessions, then its bound workspace's Sessions, then
   * bootSessions. The initial empty activeSessionId skips both lookups and falls through to
   * bootSessions.
   */
  private[bridge] def sessionManager: Sessions =
    Option(activeSessionId.get).filter(_.nonEmpty)
      .flatMap(id => Option(sessionsById.get(id)))
      .orElse(
        Option(activeSessionId.get).filter(_.nonEmpty)
          .flatMap(id => Option(sessionBindings.get(id)).flatMap(h => Option(sessionsByHash.get(h))))
      )
      .getOrElse(bootSessions)

  /** Sessions of the host workspace, falling back to the active session's. */
  private[bridge] def hostSessions: Sessions =
    Option(sessionsByHash.get(hostWorkspaceHash.get)).getOrElse(sessionManager)

  /** Resolve or lazily load Sessions for a specific workspace hash. */
  private[bridge] def sessionsForHash(hash: String, root: Path): Sessions =
    // init() runs inside the mapping function, so it runs at most once per hash. New workspaces
    // take the current model, not bootModel.
    sessionsByHash.computeIfAbsent(
      hash,
      _ =>
        val s = Sessions(root, currentModel.get())
        s.init()
        s,
    )

  // ==================== Workspace management ====================

  // Cached host workspace hash, updated when a project is bound.
  private[bridge] val hostWorkspaceHash = new AtomicReference[String](bootHash)

  /** Register mesh slot aliases (hash / meta id) → same discovery entry (see [[slotAliasIds]]). */
  private[bridge] def registerSlotAliases(pathHash: String, root: Path, metaWorkspaceId: Option[String]): Unit =
    slotAliasIds(pathHash, metaWorkspaceId).foreach { slotId =>
      SlotRegistry.registerSlot(system, slotId, workspacePath = Some(root))
    }

  /** Bind an on-disk project and its matching slot aliases, and make it the host workspace. */
  private[bridge] def applyProjectBind(root: Path, metaWorkspaceId: Option[String]): String =
    // Sessions are loaded before hostWorkspaceHash is set, and the event is published last, so
    // subscribers see a host whose Sessions already exist.
    val hash   = Sessions.projectHash(root)
    val slotId = s"workspace:$hash"
    SlotRegistry.registerSlot(system, slotId, workspacePath = Some(root))
    sessionsForHash(hash, root)
    hostWorkspaceHash.set(hash)
    registerSlotAliases(hash, root, metaWorkspaceId)
    Bus.current.publish(
      Topics.WorkspaceBound,
      Topics.workspaceBound(slotId, metaWorkspaceId.getOrElse(hash), "bound"),
    )
    hash

  private[bridge] def bindProjectWorkspace(
      root: Path,
      metaWorkspaceId: Option[String],
  ): Future[Either[String, String]] =
    val hash = Sessions.projectHash(root)
    val slotId = s"workspace:$hash"
    val workspaceId = metaWorkspaceId.getOrElse(hash)
    // applyProjectBind is passed unevaluated, so the hook controls when it runs.
    ai.fenvatra.agent.runtime.hook.settleWorkspaceBind(
      slotId,
      workspaceId,
    )(() => applyProjectBind(root, metaWorkspaceId))

  private[bridge] def registerWorkspace(path: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    val root = Paths.get(path).toAbsolutePath.normalize()
    if !Files.isDirectory(root) then
      Future(writer.commandResult("RegisterWorkspace", s"not a directory: $root", "error"))
    else
      ensureCodingProjectFull(root).flatMap {
        case Left(err) =>
          Future(writer.commandResult("RegisterWorkspace", err, "error"))
        case Right(created) =>
          bindProjectWorkspace(root, created.workspaceId).map {
            case Left(reason) =>
              writer.commandResult("RegisterWorkspace", reason, "error")
            case Right(hash) =>
              writer.commandResult("RegisterWorkspace", hash, "accepted")
          }
      }

  /** Resolve a session's workspace binding and return the corresponding Sessions.
    * Each session is anchored to the workspace it was created in. */
  private[bridge] def sessionsFor(sessionId: String): Sessions =
    // Sessions with no binding, or bound to a hash not loaded here, resolve to the boot workspace.
    val hash = Option(sessionBindings.get(sessionId)).getOrElse(bootHash)
    val root = Option(sessionsByHash.get(hash)).map(_.workspacePath).getOrElse(bootWorkspace)
    val normalized = root.toAbsolutePath.normalize
    // A cached per-session Sessions rooted elsewhere is dropped, so the computeIfAbsent below
    // rebuilds it for the resolved root.
    Option(sessionsById.get(sessionId)).foreach { s =>
      if s.workspacePath.toAbsolutePath.normalize != normalized then sessionsById.remove(sessionId)
    }
    sessionsById.computeIfAbsent(
      sessionId,
      _ =>
        val s = Sessions(root, currentModel.get())
        s.init()
        s,
    )

  /** Track session → workspace and set as active session. */
  private[bridge] def trackSession(sessionId: String, workspaceHash: String): Unit =
    // put returns the earlier binding. A first binding or a move to another workspace evicts the
    // cached per-session Sessions so sessionsFor rebuilds it under the new root.
    val prev = Option(sessionBindings.put(sessionId, workspaceHash))
    activeSessionId.set(sessionId)
    if !prev.contains(workspaceHash) then
      sessionsById.remove(sessionId)

  private[bridge] def unregisterWorkspace(workspaceId: String): Unit =
    // Accepts both "workspace:ab12" and "ab12"; either gives hash "ab12".
    val hash = workspaceId.stripPrefix("workspace:")
    SlotRegistry.unregisterSlot(system, s"workspace:$hash")
    sessionsByHash.remove(hash)
    // filter builds a separate collection first, so the removals below do not alter the iteration.
    sessionBindings.entrySet().asScala.filter(_.getValue == hash).foreach { e =>
      sessionsById.remove(e.getKey)
      sessionBindings.remove(e.getKey)
    }
    writer.commandResult("UnregisterWorkspace", hash, "accepted")
