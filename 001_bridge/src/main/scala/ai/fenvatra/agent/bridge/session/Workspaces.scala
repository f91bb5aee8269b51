/*
 * Keeps in-memory Sessions objects per workspace and answers the bridge's workspace, project and
 * session commands. Each command asks the MetaShard entity and reports the outcome through
 * JsonEvents. Three concurrent maps hold the shared state: sessionsByHash (workspace hash to
 * Sessions), sessionBindings (session id to workspace hash) and sessionsById (a per-session cache
 * that can be dropped and rebuilt). Two atomic references sit beside them: activeSessionId and
 * hostWorkspaceHash. Binding a workspace registers its slot ids in SlotRegistry, loads its
 * Sessions, moves the host hash and publishes WorkspaceBound on the Bus. Creating a session asks
 * Meta first; adoptCreatedSession then binds, tracks and ensures the session before writing the
 * result.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.{JsonEvents, slotAliasIds}
import ai.fenvatra.agent.bridge.meta.MetaSessionMeta
import ai.fenvatra.agent.channel.{AgentChannel, pinAfterWrite}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.bus.{Bus, Topics}
import ai.fenvatra.agent.runtime.db
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.runtime.hook.settleWorkspaceBind
import ai.fenvatra.agent.shard.{RuntimeDb, SlotRegistry}
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.{ActorSystem, Scheduler}
import org.apache.pekko.util.Timeout

import java.nio.file.{Files, Path, Paths}
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.*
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
  /**
   * Makes the channel and the bridgeCommands pool implicit for the calls in this class that take
   * them that way; several methods also declare a local ExecutionContext given for the same pool.
   */
  private given AgentChannel = channel
  private given ExecutionContext = bridgeCommands
  /**
   * Each Workspaces instance builds one MetaSessionMeta over the actor system and offers it as the
   * implicit SessionMeta.
   */
  private given SessionMeta = new MetaSessionMeta(system)

  // Session management - supports dynamic workspace switching. Keyed by canonical project
  // path hash.
  private[bridge] val bootWorkspace: Path =
    // The boot workspace is the JVM working directory, made absolute and normalized so that
    // spellings such as "a/../b" reduce to one Path before it is hashed.
    Paths.get(System.getProperty("user.dir")).toAbsolutePath.normalize()
  private[bridge] val bootHash: String = Sessions.projectHash(bootWorkspace)
  /**
   * Workspace hash to its Sessions; entries are created lazily by sessionsForHash and removed by
   * unregisterWorkspace.
   */
  private[bridge] val sessionsByHash = new ConcurrentHashMap[String, Sessions]()
  /**
   * Per-session cache of Sessions; trackSession, sessionsFor and unregisterWorkspace drop entries,
   * so a miss is normal and sessionsFor rebuilds the entry.
   */
  private[bridge] val sessionsById = new ConcurrentHashMap[String, Sessions]()
  /**
   * Authoritative record of which workspace each session belongs to; sessionsFor reads it to
   * choose the root for a rebuilt Sessions.
   */
  private[bridge] val sessionBindings = new ConcurrentHashMap[String, String]() // sessionId -> workspaceHash
  // Most recently active conversation session.
  private[bridge] val activeSessionId = new AtomicReference[String]("")
  /**
   * Registered under bootHash while the class is constructed, so the boot folder resolves even
   * before any bind. Unlike sessionsForHash, this path does not call init().
   */
  private[bridge] val bootSessions: Sessions = {
    val s = Sessions(bootWorkspace, bootModel)
    sessionsByHash.put(bootHash, s)
    s
  }
  /**
   * Resolves in three steps: the active session's cached Sessions, then the Sessions of the
   * workspace that session is bound to, then bootSessions. Example: active "s1" has no
   * sessionsById entry, but s1 is bound to "abc" and "abc" is loaded, so the result is the "abc"
   * Sessions.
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
    // When the host hash has no entry, for example after unregisterWorkspace removed it, the
    // active session's Sessions is used instead.
    Option(sessionsByHash.get(hostWorkspaceHash.get)).getOrElse(sessionManager)

  /** Resolve or lazily load Sessions for a specific workspace hash. */
  private[bridge] def sessionsForHash(hash: String, root: Path): Sessions =
    // computeIfAbsent runs the factory at most once per missing key, so concurrent binds of one
    // hash share a single Sessions and init() runs once. The model is read at creation time, so
    // later model changes leave existing entries unchanged.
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
    // Every alias id gets the same root, so a lookup by path hash or by Meta workspace id reaches
    // the same folder.
    slotAliasIds(pathHash, metaWorkspaceId).foreach { slotId =>
      SlotRegistry.registerSlot(system, slotId, workspacePath = Some(root))
    }

  /** Bind an on-disk project and its matching slot aliases, and make it the host workspace. */
  private[bridge] def applyProjectBind(root: Path, metaWorkspaceId: Option[String]): String =
    // The hash must be computed the same way as in bindProjectWorkspace, because both build the
    // slot id "workspace:<hash>" from it.
    val hash   = Sessions.projectHash(root)
    val slotId = s"workspace:$hash"
    // The primary slot is registered before the Sessions is loaded and the host hash moves, so the
    // slot already resolves when hostSessions switches over.
    SlotRegistry.registerSlot(system, slotId, workspacePath = Some(root))
    sessionsForHash(hash, root)
    hostWorkspaceHash.set(hash)
    registerSlotAliases(hash, root, metaWorkspaceId)
    // Listeners receive the Meta workspace id when one exists; otherwise they receive the path
    // hash.
    Bus.current.publish(
      Topics.WorkspaceBound,
      Topics.workspaceBound(slotId, metaWorkspaceId.getOrElse(hash), "bound"),
    )
    // The hash is returned so the caller can report it.
    hash

  private[bridge] def bindProjectWorkspace(
      root: Path,
      metaWorkspaceId: Option[String],
  ): Future[Either[String, String]] =
    // Computes the same slot id and workspace id that applyProjectBind will use, then hands
    // applyProjectBind to settleWorkspaceBind as a thunk. No local state changes unless the hook
    // runs it. A Left carries the refusal reason; registerWorkspace reports a Right value as the
    // hash.
    val hash = Sessions.projectHash(root)
    val slotId = s"workspace:$hash"
    val workspaceId = metaWorkspaceId.getOrElse(hash)
    ai.fenvatra.agent.runtime.hook.settleWorkspaceBind(
      slotId,
      workspaceId,
    )(() => applyProjectBind(root, metaWorkspaceId))

  private[bridge] def registerWorkspace(path: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Relative paths resolve against the JVM working directory, and normalization happens before
    // the directory check and the hashing.
    val root = Paths.get(path).toAbsolutePath.normalize()
    // A path that is missing or is a plain file is rejected here, without any call to Meta.
    if !Files.isDirectory(root) then
      Future(writer.commandResult("RegisterWorkspace", s"not a directory: $root", "error"))
    else
      // Meta must create or reuse the coding project before the bind, because the bind needs the
      // Meta workspace id that the project result carries.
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
    // A session with no binding falls back to bootHash. The root comes from that hash's loaded
    // Sessions; if the hash is not loaded, the boot folder is used.
    val hash = Option(sessionBindings.get(sessionId)).getOrElse(bootHash)
    val root = Option(sessionsByHash.get(hash)).map(_.workspacePath).getOrElse(bootWorkspace)
    val normalized = root.toAbsolutePath.normalize
    // Drops a cached Sessions whose folder differs from the bound root, so the computeIfAbsent
    // below builds one for the right folder. Example: s1 is cached at /a but is now bound to the
    // hash of /b, so the entry is removed and rebuilt at /b.
    Option(sessionsById.get(sessionId)).foreach { s =>
      if s.workspacePath.toAbsolutePath.normalize != normalized then sessionsById.remove(sessionId)
    }
    // A rebuilt entry is a separate Sessions for this one session, made with the current model and
    // init() run, not the shared workspace instance.
    sessionsById.computeIfAbsent(
      sessionId,
      _ =>
        val s = Sessions(root, currentModel.get())
        s.init()
        s,
    )

  /** Track session → workspace and set as active session. */
  private[bridge] def trackSession(sessionId: String, workspaceHash: String): Unit =
    // put returns the previous hash, or null for a new session, which Option turns into None.
    val prev = Option(sessionBindings.put(sessionId, workspaceHash))
    activeSessionId.set(sessionId)
    // Only a changed or first binding clears the cached Sessions; rebinding to the same hash keeps
    // it.
    if !prev.contains(workspaceHash) then
      sessionsById.remove(sessionId)

  private[bridge] def unregisterWorkspace(workspaceId: String): Unit =
    // Accepts the id with or without the "workspace:" prefix.
    val hash = workspaceId.stripPrefix("workspace:")
    SlotRegistry.unregisterSlot(system, s"workspace:$hash")
    sessionsByHash.remove(hash)
    // Every session bound to the hash loses both its cache entry and its binding, so sessionsFor
    // later anchors it at the boot workspace. hostSessions falls back to sessionManager once the
    // hash entry is gone.
    sessionBindings.entrySet().asScala.filter(_.getValue == hash).foreach { e =>
      sessionsById.remove(e.getKey)
      sessionBindings.remove(e.getKey)
    }
    writer.commandResult("UnregisterWorkspace", hash, "accepted")

  // Workspace binding and session creation for the host agent process.
  /** Binds a session to a workspace hosted by this process (the `workspace:` prefix is optional). */
  def bindSessionWorkspaceAsync(sessionId: String, workspaceId: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    given Timeout = Timeout(15.seconds)
    val hash = workspaceId.stripPrefix("workspace:")
    // Only workspaces whose slot this node hosts can be bound; any other gets an error result and
    // no Meta call is made.
    if !SlotRegistry.hostsWorkspace(system, hash) then
      Future(writer.commandResult("BindSessionWorkspace", s"workspace not registered: $hash", "error"))
    else
      // The slot's root path is the folder whose coding project is ensured next.
      SlotRegistry.slotRoot(s"workspace:$hash").map(Paths.get(_)) match
        case None =>
          Future(writer.commandResult("BindSessionWorkspace", s"missing slot root for $hash", "error"))
        case Some(root) =>
          ensureCodingProjectFull(root).flatMap:
            case Left(err) => Future(writer.commandResult("BindSessionWorkspace", err, "error"))
            case Right(created) =>
              // When Meta returns no workspace id, the hash stands in for it in the bind hook and
              // in the WorkspaceBound event.
              val remoteWid = created.workspaceId.getOrElse(hash)
              val slotId = s"workspace:$hash"
              // A refusal from the bind hook stops the command before any alias or Meta session
              // binding exists.
              settleWorkspaceBind(slotId, remoteWid)(()).flatMap:
                case Left(refused) =>
                  Future(writer.commandResult("BindSessionWorkspace", refused, "error"))
                case Right(_) =>
                  registerSlotAliases(hash, root, created.workspaceId)
                  // Meta records the session-to-workspace binding first; local state changes only
                  // after it answers ok.
                  MetaShard.ref(system).ask[MetaEntity.StatusResult] { reply =>
                    MetaEntity.Cmd.BindSessionWorkspace(sessionId, hash, reply)
                  }.flatMap: r =>
                    if !r.ok then
                      Future(writer.commandResult("BindSessionWorkspace", r.detail, "error"))
                    else
                      // Order of local updates: channel binding, workspace Sessions loaded,
                      // session tracked (which clears a stale cache on a hash change), then the
                      // event. This lets sessionsFor below resolve the new root.
                      channel.bindSessionWorkspace(sessionId, hash)
                      sessionsForHash(hash, root)
                      trackSession(sessionId, hash)
                      Bus.current.publish(Topics.WorkspaceBound, Topics.workspaceBound(slotId, remoteWid, "bound"))
                      // The session is ensured in its workspace's Sessions before "accepted" is
                      // written, and the result carries Meta's ownerAgentId.
                      sessionsFor(sessionId).ensureAsync(sessionId).map: _ =>
                        writer.commandResult(
                          "BindSessionWorkspace",
                          hash,
                          "accepted",
                          sessionId = Some(sessionId),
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
    // The reply target is read before the first async hop, so the result goes to the requester
    // that was current when the command arrived, not when the ask completes.
    val replyTo = currentReply()
    // A missing or empty tenant or app id falls back to the defaults: Some("") gives
    // DefaultTenant.
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    // The create is sent to the shard for that tenant and app.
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
        // Binding, tracking, engine-kind persistence and the result line are all delegated to
        // adoptCreatedSession.
        adoptCreatedSession(created, resultName, bindHash, taskId, replyTo, engineKind, pinKind, afterPin)

  /**
   * Hosts again each workspace the Meta keeps whose root folder still exists, then registers the
   * start folder as its coding project and binds it, as RegisterWorkspace does. Answers that
   * project's id, or None when the start folder cannot be one (the default project's folder, or a
   * refused bind).
   */
  def hostWorkspacesAtStart(): Option[String] =
    given Timeout = Timeout(15.seconds)
    // Blocks the calling thread for up to 15 seconds, and Await throws if the ask times out. A
    // Left from Meta is ignored, because foreach on Either acts only on Right.
    Await.result(MetaShard.ref(system).ask[Either[String, MetaEntity.WorkspaceMeta]](MetaEntity.Cmd.GetWorkspaceMeta(_)), 15.seconds)
      .foreach(_.projects.flatMap(_.workspace).foreach { w =>
        // Only workspaces with a pathHash whose root still exists as a directory get their aliases
        // registered again; the rest are skipped without any message.
        for root <- w.rootPath.map(Paths.get(_)) if Files.isDirectory(root); hash <- w.pathHash do
          registerSlotAliases(hash, root, Some(w.id))
      })
    // Uses the same create-then-bind sequence as registerWorkspace, but maps a successful bind to
    // the project id instead of the hash.
    val bound = ensureCodingProjectFull(bootWorkspace).flatMap {
      case Left(err) => Future.successful(Left(err))
      case Right(created) => bindProjectWorkspace(bootWorkspace, created.workspaceId).map(_.map(_ => created.projectId))
    }
    // A second blocking wait of up to 15 seconds; a Left is only logged, and startup continues
    // with None.
    Await.result(bound, 15.seconds) match
      case Left(err) =>
        log.warn(s"start folder $bootWorkspace not registered: $err")
        None
      case Right(projectId) => Some(projectId)

  /** Creates the boot session synchronously in `projectId` (else the default project) and binds it to the boot workspace. */
  def mintBootSession(projectId: Option[String]): Unit =
    given Timeout = Timeout(15.seconds)
    // Blocks on Meta for up to 15 seconds. A missing projectId means DefaultProjectId, and the
    // title, startup mode and workspace are left unset.
    val created = Await.result(
      MetaShard.ref(system).ask[Either[String, MetaEntity.CreateSessionResult]] { r =>
        MetaEntity.Cmd.CreateSession(projectId.getOrElse(Tenancy.DefaultProjectId), None, None, None, r)
      },
      15.seconds
    ) match
      case Left(err) =>
        // Throws so that a boot without a session fails at once instead of running with no
        // session.
        throw new IllegalStateException(s"CreateSession failed at boot: $err")
      case Right(result) => result
    // The new session must be present in bootSessions within 5 seconds, or Await throws.
    Await.result(bootSessions.ensureAsync(created.sessionId), 5.seconds)
    // Only the channel binding is set here. trackSession is not called, so sessionBindings and
    // activeSessionId stay unchanged, and sessionsFor still defaults this session to bootHash.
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

    // finish is the shared tail for every way of choosing the workspace; it receives the chosen
    // hash and folder.
    def finish(pathHash: String, root: Path): Future[Unit] =
      val workspaceSessions = sessionsForHash(pathHash, root)
      registerSlotAliases(pathHash, root, created.workspaceId)
      channel.bindSessionWorkspace(created.sessionId, pathHash)
      // Adopting a session also moves the host workspace to that session's workspace.
      hostWorkspaceHash.set(pathHash)
      trackSession(created.sessionId, pathHash)
      // A session switched to becomes the current one of its workspace's Sessions, as a resumed one does.
      if taskId.isEmpty then sessionsById.put(created.sessionId, workspaceSessions)
      sessionsFor(created.sessionId).ensureAsync(created.sessionId).flatMap { _ =>
        // With an engine kind, the session row is written with the kind and the current time. If
        // pinAfterWrite returns Left, the future fails: pinKind, afterPin, the switch event and
        // the result line are skipped, and no recover here writes an error.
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
            // Task sessions never emit a session switch; others emit one after afterPin completes.
            if taskId.isDefined then Future.successful(()) else emitSessionSwitch()
          }
        }.map { _ =>
          // The result names "NewSession" and "CreateSession" report "accepted"; any other
          // resultName reports "success".
          val status = resultName match
            case "NewSession" | "CreateSession" => "accepted"
            case _ => "success"
          writer.commandResult(
            resultName,
            s"Started session ${created.sessionId.take(8)}.",
            status,
            sessionId = Some(created.sessionId),
            pathHash = Some(pathHash),
            projectId = Some(created.projectId),
            taskId = taskId,
            ownerAgentId = Some(created.ownerAgentId),
            replyTo = replyTo
          )
        }
      }

    bindHash match
      case Some(hash) =>
        // The boot hash maps straight to the boot folder. Any other hash uses its slot root, or
        // the boot folder when no slot root is found, and the given hash is kept either way.
        val root =
          if hash == bootHash then bootWorkspace
          else SlotRegistry.slotRoot(s"workspace:$hash").map(Paths.get(_)).getOrElse(bootWorkspace)
        finish(hash, root)
      case None =>
        // Without bindHash, the session's project decides the workspace, and a Meta error falls
        // back to the boot workspace.
        MetaShard.ref(system).ask[Either[String, MetaEntity.WorkspaceMeta]] { r =>
          MetaEntity.Cmd.GetWorkspaceMeta(r)
        }.flatMap:
          case Left(_) => finish(bootHash, bootWorkspace)
          case Right(wm) =>
            val p = wm.projects.find(_.id == created.projectId)
            // A missing project or workspace gives the boot hash and folder. The hash and the root
            // fall back separately, each on its own.
            val ph = p.flatMap(_.workspace.flatMap(_.pathHash)).getOrElse(bootHash)
            val root = p.flatMap(_.workspace.flatMap(_.rootPath)).map(Paths.get(_)).getOrElse(bootWorkspace)
            finish(ph, root)

  // Workspace lifecycle handlers.
  import writer.{commandResult, workspaceMeta}

  def newSessionAt(
      workspaceHash: String, title: Option[String], resultName: String,
      taskId: Option[String] = None, engineKind: Option[String] = None,
      pinKind: (String, Option[String]) => Unit = (_, _) => (),
      afterPin: (String, Option[String]) => Future[Unit] = (_, _) => Future.unit,
  ): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Callers may pass the hash with or without the "workspace:" prefix.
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
        // The project is ensured and the aliases registered before the session is created. Passing
        // Some(hash) as bindHash makes adoptCreatedSession bind to this workspace directly instead
        // of looking the project up. The tenant and app are None, so the defaults apply.
        ensureCodingProjectFull(root).flatMap:
          case Left(err) =>
            Future(commandResult(resultName, err, "error", taskId = taskId))
          case Right(created) =>
            registerSlotAliases(hash, root, created.workspaceId)
            createSessionCmd(created.projectId, title, None, created.workspaceId,
              None, None, resultName, Some(hash), taskId,
              engineKind, pinKind, afterPin)

  /**
   * Asks the shard that ref(system) reaches for a "coding" project at this root, with no display
   * name. The Left and Right cases are passed through unchanged, and an ask timeout after 15
   * seconds fails the future.
   */
  def ensureCodingProjectFull(root: Path): Future[Either[String, MetaEntity.CreateProjectResult]] =
    val ref = MetaShard.ref(system)
    given Timeout = Timeout(15.seconds)
    ref.ask[Either[String, MetaEntity.CreateProjectResult]](reply =>
      MetaEntity.Cmd.CreateProject("coding", Some(root.toString), None, reply)
    )

  def ensureCodingProject(root: Path): Future[Either[String, String]] =
    given ExecutionContext = bridgeCommands
    // Keeps only the project id from a successful result.
    ensureCodingProjectFull(root).map(_.map(_.projectId))

  def getWorkspaceMeta(tenantId: Option[String], appId: Option[String]): Future[Unit] =
    given ExecutionContext = bridgeCommands
    val replyTo = currentReply()
    // "∅" in the log marks a command with no reply target.
    log.info(s"GetWorkspaceMeta enqueue replyTo=${replyTo.getOrElse("∅")}")
    given Timeout = Timeout(15.seconds)
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    // The workspace_meta event is written before the accepted line, whose text is the project
    // count, for example "3 projects". stampSession = false on both result lines.
    MetaShard.ref(system, tid, aid)
      .ask[Either[String, MetaEntity.WorkspaceMeta]](reply => MetaEntity.Cmd.GetWorkspaceMeta(reply))
      .map {
        case Left(err) =>
          commandResult("GetWorkspaceMeta", err, "error", replyTo = replyTo, stampSession = false)
        case Right(meta) =>
          workspaceMeta(
            meta.tenantId,
            meta.appId,
            meta.projects.map(projectSummaryJson),
            meta.sessionsByProjectId.view.mapValues(_.map(sessionSummaryJson)).toMap
          )
          commandResult("GetWorkspaceMeta", s"${meta.projects.size} projects", "accepted",
            replyTo = replyTo, stampSession = false)
      }
      .recover { case e =>
        // recover catches ask failures and also any exception the writer throws inside the map.
        commandResult("GetWorkspaceMeta", e.getMessage, "error", replyTo = replyTo, stampSession = false)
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
    // The result line is written before the meta broadcast. The flatMap returns
    // publishWorkspaceMeta's future, so this command completes only after the broadcast attempt.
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
          // The raw tenant and app options are passed on; publishWorkspaceMeta applies the same
          // defaults again.
          publishWorkspaceMeta(tenantId, appId)
      }
      .recover { case e => commandResult("CreateProject", e.getMessage, "error") }

  /**
   * Delegates to the runtime db's default project root, which ensureProjectCmd refuses to
   * register.
   */
  def defaultProjectRoot: Path = db.defaultProjectRoot

  // Project and workspace commands of the bridge: ensureProject create-or-reuse, the project-metadata
  // mutators, and the workspace_meta listing those operations publish. Every project read goes through
  // the [[MetaShard]] entity.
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
    // Normalized before both checks, so the directory test and the comparison with the reserved
    // root use the same path.
    val root = Paths.get(path).toAbsolutePath.normalize()
    if (!Files.isDirectory(root)) {
      Future(writer.commandResult("EnsureProject", s"not a directory: $root", "error", replyTo = replyTo, stampSession = false))(
        bridgeCommands
      )
    } else if (root == defaultProjectRoot) {
      // Comparing with the normalized root rejects the reserved folder with the fixed code
      // DEFAULT_PROJECT_RESERVED.
      Future(writer.commandResult("EnsureProject", "DEFAULT_PROJECT_RESERVED", "error", replyTo = replyTo, stampSession = false))(
        bridgeCommands
      )
    } else {
      given Timeout = Timeout(15.seconds)
      val tid = tenantId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultTenant)
      val aid = appId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultAppId)
      MetaShard
        .ref(system, tid, aid)
        .ask[Either[String, MetaEntity.CreateProjectResult]](r =>
          MetaEntity.Cmd.CreateProject(projectType, Some(root.toString), displayName, r)
        )
        .flatMap {
          case Left(err) =>
            Future(writer.commandResult("EnsureProject", err, "error", replyTo = replyTo, stampSession = false))(
              bridgeCommands
            )
          case Right(r) =>
            // Bind the workspace to the directory, then emit the id fields before the
            // workspace_meta broadcast so clients can select the new project.
            bindProjectWorkspace(root, r.workspaceId).flatMap {
              case Left(reason) =>
                Future(
                  writer.commandResult("EnsureProject", reason, "error", replyTo = replyTo, stampSession = false)
                )(bridgeCommands)
              case Right(_) =>
                val verb = if (r.reused) "reused" else "created"
                writer.commandResult(
                  "EnsureProject",
                  verb,
                  status = "accepted",
                  projectId = Some(r.projectId),
                  pathHash = r.pathHash.orElse(Some(Sessions.projectHash(root))),
                  displayName = displayName,
                  replyTo = replyTo,
                  stampSession = false
                )
                // The workspace_meta broadcast is sent only after the accepted line.
                publishWorkspaceMeta(tenantId, appId)
            }
        }
        .recover { case t =>
          // Only failures of the ask or of the writer reach this point; bind refusals have already
          // been reported as results.
          writer.commandResult("EnsureProject", s"project shard: ${t.getMessage}", "error", replyTo = replyTo, stampSession = false)
        }
    }
  }

  /** Fetch the tenant's workspace meta from [[MetaShard]] and broadcast it as a `workspace_meta` event.
    * Best-effort: failures are logged, not propagated. */
  def publishWorkspaceMeta(tenantId: Option[String], appId: Option[String]): Future[Unit] = {
    given Timeout = Timeout(15.seconds)
    given ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultAppId)
    // The returned future completes successfully whether the ask fails or answers Left; both cases
    // are only logged.
    MetaShard
      .ref(system, tid, aid)
      .ask[Either[String, MetaEntity.WorkspaceMeta]](r => MetaEntity.Cmd.GetWorkspaceMeta(r))
      .map {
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
        // Meta's detail is passed through in both cases, and only the status changes with r.ok.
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
    // Example: "  Foo " is sent as "Foo", while a name of only spaces gets an error without any
    // Meta call.
    val name = displayName.trim
    if (name.isEmpty) {
      // The result is written at once, and an already completed future is returned.
      writer.commandResult("SetProjectDisplayName", "displayName required", "error", projectId = Some(projectId))
      Future.successful(())
    } else {
      val tid = tenantId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultTenant)
      val aid = appId.filter(_.nonEmpty).getOrElse(ai.fenvatra.agent.runtime.db.Tenancy.DefaultAppId)
      MetaShard
        .ref(system, tid, aid)
        .ask[MetaEntity.StatusResult](r => MetaEntity.Cmd.SetProjectDisplayName(projectId, name, r))
        .map { r =>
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

  def projectSummaryJson(p: MetaEntity.ProjectSummary): Json =
    // Optional fields such as the workspace are encoded through circe's Option encoder, so None
    // becomes a JSON null.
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

  // The session-facing operations: building a session's JSON summary, listing sessions for a
  // command, and sending title, summary and status updates to the metadata shard.
  /**
   * Build a `{id, title, status, updatedAt, workspaceId, startupMode}` Json object
   * from a MetaEntity.SessionSummary.
   */
  def sessionSummaryJson(s: MetaEntity.SessionSummary): Json =
    // Each field of the summary is encoded as its own key, in the same pattern as
    // projectSummaryJson.
    Json.obj(
      "id"          -> s.id.asJson,
      "title"       -> s.title.asJson,
      "status"      -> s.status.asJson,
      "updatedAt"   -> s.updatedAt.asJson,
      "workspaceId" -> s.workspaceId.asJson,
      "startupMode" -> s.startupMode.asJson)

  def listSessionsForCommandAsync(args: String): Future[List[Info]] =
    // Only workspaces already loaded into sessionsByHash are listed; Meta is not asked.
    val trimmed = args.trim
    if trimmed.nonEmpty then
      // A single workspace, addressed by its hash with an optional "workspace:" prefix
      val hash = trimmed.stripPrefix("workspace:")
      // An unknown hash gives an empty list instead of an error.
      Option(sessionsByHash.get(hash)) match
        case Some(s) => s.listInfosAsync()
        case None => Future.successful(Nil)
    else
      given ExecutionContext = bridgeCommands
      // With no argument, every loaded workspace is listed and the results are concatenated; if
      // any listing fails, the combined future fails.
      Future.sequence(sessionsByHash.values().asScala.toList.map(_.listInfosAsync())).map(_.flatten)

  def setSessionTitleAsync(sessionId: String, title: String, tenantId: Option[String] = None, appId: Option[String] = None, resultName: String = "SetSessionTitle"): Future[Unit] =
    given Timeout = Timeout(15.seconds)
    given scheduler: Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    // An empty or whitespace-only title is rejected before any Meta call, and a valid title is
    // sent trimmed.
    val t = title.trim
    if t.isEmpty then
      Future.successful(writer.commandResult(resultName, "title required", status = "error", sessionId = Some(sessionId)))
    else
      val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
      val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
      MetaShard.ref(system, tid, aid).ask[MetaEntity.StatusResult](reply =>
        MetaEntity.Cmd.SetSessionTitle(sessionId, t, reply)
      ).map { r =>
        // On success the trimmed title is echoed in both the message and the title field.
        if r.ok then writer.commandResult(resultName, s"""Title -> "$t"""", sessionId = Some(sessionId), title = Some(t))
        else writer.commandResult(resultName, r.detail, status = "error", sessionId = Some(sessionId))
      }.recover { case e =>
        writer.commandResult(resultName, s"title failed: ${e.getMessage}", status = "error", sessionId = Some(sessionId))
      }

  def setSessionSummaryAsync(sessionId: String, summary: String, tenantId: Option[String] = None, appId: Option[String] = None): Future[Unit] =
    given Timeout = Timeout(15.seconds)
    given scheduler: Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    // The summary is sent as given, without trimming, so an empty summary still reaches Meta.
    MetaShard.ref(system, tid, aid).ask[MetaEntity.StatusResult](reply =>
      MetaEntity.Cmd.SetSessionSummary(sessionId, summary, reply)
    ).map { r =>
      if r.ok then writer.commandResult("SetSessionSummary", "ok", sessionId = Some(sessionId))
      else writer.commandResult("SetSessionSummary", r.detail, status = "error", sessionId = Some(sessionId))
    }.recover { case e =>
      writer.commandResult("SetSessionSummary", s"summary failed: ${e.getMessage}", status = "error", sessionId = Some(sessionId))
    }

  def updateSessionStatusAsync(sessionId: String, status: String, tenantId: Option[String] = None, appId: Option[String] = None): Future[Unit] =
    given Timeout = Timeout(15.seconds)
    given scheduler: Scheduler = system.scheduler
    given ExecutionContext = bridgeCommands
    val tid = tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    val aid = appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
    MetaShard.ref(system, tid, aid).ask[MetaEntity.StatusResult](reply =>
      MetaEntity.Cmd.UpdateSessionStatus(sessionId, status, reply)
    ).map { r =>
      // On success the requested status string is echoed as the message.
      if r.ok then writer.commandResult("UpdateSessionStatus", status, sessionId = Some(sessionId))
      else writer.commandResult("UpdateSessionStatus", r.detail, status = "error", sessionId = Some(sessionId))
    }.recover { case e =>
      writer.commandResult("UpdateSessionStatus", s"update failed: ${e.getMessage}", status = "error", sessionId = Some(sessionId))
    }
end Workspaces
