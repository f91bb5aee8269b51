/*
 * Runs the bridge host process: listen binds optional plain and TLS WebSocket listeners, then the
 * Unix socket transport, starts a heartbeat reaper and blocks its calling thread until shutdown.
 * Every received line from any transport passes through handleUnixLine. That method requires a
 * successful Hello (protocol version check, plus an auth token check once a token is installed)
 * before it dispatches local commands, heartbeats, attach/detach, shutdown and other protocol
 * commands. shutdownHost unbinds everything, deletes run files and terminates the actor system,
 * optionally forcing process exit. The mutable fields are volatile because the listen loop, the
 * reaper thread, listener callbacks and shutdown read and clear them from different threads.
 */
package ai.fenvatra.agent.bridge.host

import ai.fenvatra.agent.bridge.*

import ai.fenvatra.agent.LLMModelLookup
import ai.fenvatra.agent.channel.{AgentAttachProtocol, ClientCommand}
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.slf4j.LoggerFactory
import java.nio.file.{Files, Paths}
import java.util.UUID
import scala.concurrent.ExecutionContext
import scala.util.Try
import scala.util.control.NonFatal

/**
 * Persistent host process: optional WS/WSS listeners and the Unix transport, pid/token files,
 * hello/auth handling and host shutdown.
 */
// ── Daemon lifecycle (owns listeners, pid/token, host shutdown) ──────────────────

private[bridge] final class Daemon(
    config: BridgeConfig,
    system: ActorSystem[?],
    writer: JsonEvents,
    registry: Option[Connections],
    router: Option[SessionRouter],
    bridgeCommands: ExecutionContext,
    onConnectionClosed: String => Unit,
    localCommand: String => Option[(String, String, Option[String], Boolean)],
    runLocal: (String, String, String, Option[String], Boolean) => Unit,
    enqueueProtocol: (ClientCommand, Option[String]) => Unit
):
  private val log = LoggerFactory.getLogger(getClass)
  /**
   * Connections not touched for 45 s are dropped by the reaper; every received line and each
   * ClientHeartbeat touches the connection.
   */
  private val HeartbeatTimeoutMs = 45_000L
  /**
   * How long shutdown waits for actor system termination before the watchdog forces exit code 1.
   */
  private val ShutdownExitDeadlineMs = 10_000L

  /**
   * Doubles as the running flag: the listen loop and the reaper thread both stop once shutdownHost
   * sets this to None.
   */
  @volatile private var unixTransport: Option[UnixTransport] = None
  @volatile private var wsBinding: Option[Http.ServerBinding] = None
  @volatile private var tlsBindings: List[Http.ServerBinding] = Nil
  @volatile private var authToken: Option[String] = None
  @volatile private var shuttingDown = false

  /**
   * Replayed to each client right after its Hello succeeds, and replaced when a refreshed model
   * display name differs.
   */
  @volatile var ready: Option[ReadySnapshot] = None

  /** Where the daemon listens now: its Unix socket, then its WS and WSS URLs. */
  def listeners: List[String] =
    // The Unix path is reported only while the transport exists, and it uses the same
    // configured-else-default choice as listen.
    unixTransport.map(_ => config.socketPath.getOrElse(BridgePaths.socketPath.toString)).toList ++
      wsBinding.map(WsListen.listenUrl("ws", _)) ++ tlsBindings.map(WsListen.listenUrl("wss", _))

  def listen(): Unit =
    // Both collaborators are required here; a missing one throws before anything is bound.
    val reg = registry.getOrElse(sys.error("startUnix requires Connections"))
    val rtr = router.getOrElse(sys.error("startUnix requires SessionRouter"))
    val sock = config.socketPath.map(Paths.get(_)).getOrElse(BridgePaths.socketPath)
    // Set before any listener starts so that disconnects seen by the router reach
    // onConnectionClosed.
    rtr.onDisconnect = onConnectionClosed
    // Shared by every transport: replies written during handling go to this connection, and any
    // line counts as liveness before it is dispatched.
    def onLine(connId: String, line: String): Boolean =
      rtr.withReplyTo(connId) {
          reg.touch(connId)
          handleUnixLine(connId, line)
        }
    // TCP listeners bind before the Unix transport. If any bind throws, shutdownHost releases the
    // ones already bound and removes files before rethrowing, so the Unix socket is never started.
    try
      tcpListens(config.ws, config.wss).foreach {
        case TcpListen.Plain(hp) =>
          val b = WsListen.start(system, hp.host, hp.port, reg, onLine, onConnectionClosed)
          wsBinding = Some(b)
          writeListen(WsListen.listenUrl("ws", b), BridgePaths.wsFile)
        case TcpListen.Tls(hp) =>
          bindTls(hp, reg, onLine, onConnectionClosed)
      }
    catch
      case NonFatal(e) =>
        log.error(s"Bridge listen failed: ${e.getMessage}")
        shutdownHost()
        throw e
    val transport = new UnixTransport(sock, reg, onLine, onConnectionClosed)
    unixTransport = Some(transport)
    transport.start()
    startHeartbeatReaper(reg)
    // Blocks the caller, waking each second, until shutdownHost clears the transport or the thread
    // is interrupted; the interrupt is re-set so the loop condition sees it.
    while unixTransport.exists(_ => true) && !Thread.currentThread().isInterrupted do
      try Thread.sleep(1000)
      catch case _: InterruptedException => Thread.currentThread().interrupt()

  def writePidAndToken(): Unit =
    BridgePaths.ensureRunDir()
    val pid = ProcessHandle.current().pid()
    val pidPath = BridgePaths.pidFile
    // Startup is refused only when the pid file names a different live process. For example, a
    // file holding 4242 while the current pid is 5000 fails if 4242 is alive, but is overwritten
    // with 5000 if 4242 has exited. Unreadable or non-numeric content is overwritten too.
    if Files.exists(pidPath) then
      val content = Try(Files.readString(pidPath).trim).getOrElse("")
      val old = Try(content.toLong).toOption
      if old.exists(p => p != pid && ProcessHandle.of(p).map(_.isAlive).orElse(false)) then
        sys.error(s"ENGINE_BUSY: Bridge host already running (pid=${old.get})")
    Files.writeString(pidPath, pid.toString)
    // The token is 32 hex characters: a random UUID with its dashes removed.
    val token = UUID.randomUUID().toString.replace("-", "")
    authToken = Some(token)
    Files.writeString(BridgePaths.tokenFile, token)
    // Clears read access for everyone, then grants read and write to the owner only; each step
    // that throws is skipped on its own.
    try BridgePaths.tokenFile.toFile.setReadable(false, false)
    catch case _: Exception => ()
    try BridgePaths.tokenFile.toFile.setReadable(true, true)
    catch case _: Exception => ()
    try BridgePaths.tokenFile.toFile.setWritable(true, true)
    catch case _: Exception => ()

  /**
   * Sets only the in-memory token that Hello checks compare against; no file is written.
   */
  def installAuthToken(token: String): Unit =
    authToken = Some(token)

  /**
   * Polls every 5 s and reports each id returned by dropStale through onConnectionClosed. It stops
   * after a sleep once the transport is gone, or on interrupt.
   */
  private def startHeartbeatReaper(reg: Connections): Unit =
    val t = new Thread(
      () =>
        while unixTransport.isDefined do
          try
            Thread.sleep(5000)
            reg.dropStale(HeartbeatTimeoutMs).foreach { id =>
              log.warn(s"dropping stale bridge client $id")
              onConnectionClosed(id)
            }
          catch case _: InterruptedException => return
      ,
      "bridge-heartbeat-reaper"
    )
    t.setDaemon(true)
    t.start()

  def shutdownHost(): Unit =
    // Repeated calls, such as from a failed listen followed by a Shutdown command, do nothing.
    if shuttingDown then return
    shuttingDown = true
    wsBinding.foreach(WsListen.unbind)
    tlsBindings.foreach(WsListen.unbind)
    wsBinding = None
    tlsBindings = Nil
    unixTransport.foreach(_.stop())
    unixTransport = None
    // The pid file is left in place here; only scrubRunFiles deletes it, and that runs only on the
    // exit-on-shutdown path.
    try Files.deleteIfExists(BridgePaths.tokenFile)
    catch case _: Exception => ()
    try Files.deleteIfExists(BridgePaths.wsFile)
    catch case _: Exception => ()
    try Files.deleteIfExists(BridgePaths.wssFile)
    catch case _: Exception => ()
    try Files.deleteIfExists(BridgePaths.fingerprintFile)
    catch case _: Exception => ()
    try Files.deleteIfExists(config.socketPath.map(Paths.get(_)).getOrElse(BridgePaths.socketPath))
    catch case _: Exception => ()
    system.terminate()
    // With this property set to true, the process exits 0 when termination completes, or the
    // watchdog exits 1 after 10 s; both paths scrub run files first.
    if sys.props.get("fast.bridge.exit-on-shutdown").contains("true") then
      system.whenTerminated.onComplete { _ =>
        scrubRunFiles()
        System.exit(0)
      }(bridgeCommands)
      val watchdog = new Thread(
        () =>
          try Thread.sleep(ShutdownExitDeadlineMs)
          catch case _: InterruptedException => return
          log.error(
            s"ActorSystem terminate exceeded ${ShutdownExitDeadlineMs}ms; forcing exit to release Rocks LOCK"
          )
          scrubRunFiles()
          System.exit(1)
        ,
        "bridge-shutdown-watchdog"
      )
      watchdog.setDaemon(true)
      watchdog.start()

  /**
   * Each deletion is attempted independently, so one failure does not stop the rest.
   */
  private def scrubRunFiles(): Unit =
    try Files.deleteIfExists(BridgePaths.pidFile)
    catch case _: Exception => ()
    try Files.deleteIfExists(BridgePaths.tokenFile)
    catch case _: Exception => ()
    try Files.deleteIfExists(BridgePaths.wsFile)
    catch case _: Exception => ()
    try Files.deleteIfExists(BridgePaths.wssFile)
    catch case _: Exception => ()
    try Files.deleteIfExists(BridgePaths.fingerprintFile)
    catch case _: Exception => ()
    try Files.deleteIfExists(config.socketPath.map(Paths.get(_)).getOrElse(BridgePaths.socketPath))
    catch case _: Exception => ()

  private def bindTls(
      hp: HostPort,
      reg: Connections,
      onLine: (String, String) => Boolean,
      onDisconnect: String => Unit
  ): Unit =
    // This only logs; binding proceeds the same way either way.
    if !isLoopback(hp.host) && config.wss.isEmpty then
      log.info(
        s"non-loopback --ws ${hp.host}:${hp.port} uses TLS (auto-mint unless --wss-cert/--wss-key)"
      )
    // The certificate fingerprint is logged and written next to the wss URL file.
    val files = tlsFiles(config.wssCert, config.wssKey)
    log.info(s"Bridge TLS fingerprint ${files.fingerprint}")
    val b = WsListen.startTls(
      system,
      hp.host,
      hp.port,
      files.cert,
      files.key,
      reg,
      onLine,
      onDisconnect
    )
    // Bindings are accumulated in a list so that shutdownHost unbinds every TLS listener.
    tlsBindings = b :: tlsBindings
    writeListen(WsListen.listenUrl("wss", b), BridgePaths.wssFile)
    writeListen(files.fingerprint, BridgePaths.fingerprintFile)

  /**
   * Returns whether the connection stays open: false after Goodbye, a rejected Hello or an
   * accepted Shutdown. Blank lines are ignored but keep the connection open.
   */
  def handleUnixLine(connId: String, line: String): Boolean =
    val reg = registry.getOrElse(return false)
    val trimmed = line.trim
    if trimmed.isEmpty then return true
    // Until Hello succeeds, every line is treated as a Hello attempt.
    if !reg.get(connId).exists(_.helloOk) then return handleHelloLine(connId, trimmed)
    // Local commands are matched before protocol decoding, so a matching line never reaches
    // StdioProtocol.
    localCommand(trimmed) match
      case Some((name, args, sessionIdOpt, generateTitle)) =>
        runLocal(connId, name, args, sessionIdOpt, generateTitle)
        return true
      case None => ()
    StdioProtocol.decodeCommand(trimmed) match
      case Left(error) =>
        // The decode error is reported and the connection stays open.
        writer.`error`(s"Invalid command: $error")
        true
      case Right(cmd) =>
        cmd match
          case _: AgentAttachProtocol.Command.Goodbye =>
            onConnectionClosed(connId)
            false
          case _: AgentAttachProtocol.Command.ClientHeartbeat =>
            reg.touch(connId)
            true
          case AgentAttachProtocol.Command.Shutdown(force) =>
            handleShutdown(connId, force)
          // The registry records the attach or detach before the command is queued for processing.
          case AgentAttachProtocol.Command.AttachSession(sessionId, _, _, _) =>
            reg.attach(sessionId, connId)
            enqueueProtocol(cmd, Some(connId))
            true
          case AgentAttachProtocol.Command.DetachSession(sessionId, _) =>
            reg.detach(sessionId, connId)
            enqueueProtocol(cmd, Some(connId))
            true
          case other =>
            enqueueProtocol(other, Some(connId))
            true

  private def handleHelloLine(connId: String, line: String): Boolean =
    val reg = registry.getOrElse(return false)
    val rtr = router.getOrElse(return false)
    StdioProtocol.decodeCommand(line) match
      case Right(AgentAttachProtocol.Command.Hello(protocolVersion, clientId, clientKind, _, _, tokenOpt)) =>
        // Any version of 1 or above is accepted, and the reply always advertises version 1.
        if protocolVersion < 1 then
          rtr.writeTo(
            connId,
            StdioProtocol.event(
              "HelloReject",
              "code" -> "VERSION_MISMATCH".asJson,
              "message" -> "protocolVersion must be >= 1".asJson
            )
          )
          onConnectionClosed(connId)
          return false
        // With a token installed, Hello must carry that exact token after trimming, and a missing
        // token is rejected. With no token installed, this check is skipped.
        if authToken.exists(t => !tokenOpt.map(_.trim).contains(t)) then
          rtr.writeTo(
            connId,
            StdioProtocol.event(
              "HelloReject",
              "code" -> "UNAUTHORIZED".asJson,
              "message" -> "invalid authToken".asJson
            )
          )
          onConnectionClosed(connId)
          return false
        // A new Hello with the same clientId evicts that client's older connections: they are
        // detached from all sessions and removed without calling onConnectionClosed.
        reg
          .helloed
          .filter(c => c.id != connId && c.clientId.contains(clientId))
          .foreach { old =>
            reg.detachAll(old.id)
            reg.remove(old.id)
          }
        reg.markHello(connId, clientId, clientKind)
        rtr.writeTo(
          connId,
          StdioProtocol.event(
            "HelloOk",
            "protocolVersion" -> 1.asJson,
            "engineEpoch" -> engineEpoch.asJson,
            "daemonPid" -> ProcessHandle.current().pid().asJson,
            "serverTimeMillis" -> System.currentTimeMillis().asJson,
            "hostHome" -> System.getProperty("user.home").asJson
          )
        )
        // Clients that connect after Ready was emitted get the last snapshot replayed.
        ready.foreach { s =>
          val display = LLMModelLookup.displayName(s.model)
          // If the current lookup name differs from the stored one, the snapshot is updated and
          // saved, so later replays reuse it without copying again.
          val snap = if display == s.modelDisplay then s else s.copy(modelDisplay = display)
          if snap ne s then ready = Some(snap)
          rtr.withReplyTo(connId)(
              writer.ready(
                snap.model,
                snap.modelDisplay,
                snap.maxTurns,
                snap.standalone,
                snap.cwd,
                snap.sessionId,
                snap.sessionTitle,
                snap.restoredMessageCount,
                snap.adminUrl
              )
          )
        }
        true
      // Any other command, or an undecodable line, sent before Hello is rejected and the
      // connection is closed.
      case _ =>
        rtr.writeTo(
          connId,
          StdioProtocol.event(
            "HelloReject",
            "code" -> "UNAUTHORIZED".asJson,
            "message" -> "Hello required first".asJson
          )
        )
        onConnectionClosed(connId)
        false

  /**
   * Returns false only when shutdown proceeds; a refused request leaves the connection open.
   */
  private def handleShutdown(connId: String, force: Boolean): Boolean =
    val reg = registry.getOrElse(return true)
    val others = reg.helloed.filterNot(_.id == connId)
    // Without force, shutdown is refused while other helloed clients exist; two others yield
    // "OTHER_CLIENTS_ACTIVE: 2". Otherwise every registered connection, helloed or not, is told
    // first.
    if !force && others.nonEmpty then
      writer.commandResult("Shutdown", s"OTHER_CLIENTS_ACTIVE: ${others.size}", "error")
      true
    else
      registry.foreach(_.all.foreach(c =>
        router.foreach(r => r.writeTo(c.id, StdioProtocol.event("daemon_shutting_down")))
      ))
      shutdownHost()
      false
