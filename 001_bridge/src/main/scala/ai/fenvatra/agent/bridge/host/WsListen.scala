package ai.fenvatra.agent.bridge.host

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.adapter.TypedActorSystemOps
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.HttpsConnectionContext
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.model.ws.BinaryMessage
import org.apache.pekko.http.scaladsl.model.ws.Message
import org.apache.pekko.http.scaladsl.model.ws.TextMessage
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.OverflowStrategy
import org.apache.pekko.stream.QueueOfferResult
import org.apache.pekko.stream.scaladsl.Flow
import org.apache.pekko.stream.scaladsl.Sink
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.stream.scaladsl.SourceQueueWithComplete
import org.slf4j.LoggerFactory
import scala.concurrent.Await
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.*
import scala.util.control.NonFatal

object WsListen:

  private val log = LoggerFactory.getLogger(getClass)
  private val BindWait = 5.seconds
  private val WriteWait = 15.seconds
  private val StrictWait = 15.seconds

  // Query parameter names (matched case-insensitively) that mark an auth token
  // placed in the URL; such requests are rejected before upgrading.
  private val TokenQuery = Set("authtoken", "token", "access_token")

  /** The `ws://host:port/bridge` (or `wss://` for [[startTls]]) URL the peer
   *  should dial. */
  def listenUrl(scheme: String, binding: Http.ServerBinding): String =
    val a = binding.localAddress
    // getHostString avoids a reverse DNS lookup.
    s"$scheme://${a.getHostString}:${a.getPort}/bridge"

  /** Bind the Pekko HTTP WebSocket listener at `host:port` and serve `ws://…/bridge`
   *  until the returned binding is [[unbind]]-ed. Binding is synchronous: a failure
   *  to bind raises. */
  def start(
      system: ActorSystem[?],
      host: String,
      port: Int,
      registry: Connections,
      onLine: (String, String) => Boolean,
      onDisconnect: String => Unit
  ): Http.ServerBinding = bind(system, host, port, None, registry, onLine, onDisconnect, "ws")

  /** Bind the `wss://…/bridge` listener, terminating TLS with the PEM pair. */
  def startTls(
      system: ActorSystem[?],
      host: String,
      port: Int,
      certPem: Path,
      keyPem: Path,
      registry: Connections,
      onLine: (String, String) => Boolean,
      onDisconnect: String => Unit
  ): Http.ServerBinding = bind(
    system,
    host,
    port,
    Some(httpsContext(certPem, keyPem)),
    registry,
    onLine,
    onDisconnect,
    "wss"
  )

  def unbind(binding: Http.ServerBinding): Unit =
    // Failures are only logged so shutdown carries on.
    try Await.result(binding.unbind(), 3.seconds)
    catch
      case NonFatal(e) => log.warn(s"Bridge ws unbind failed: ${e.getMessage}")

  private def bind(
      system: ActorSystem[?],
      host: String,
      port: Int,
      https: Option[HttpsConnectionContext],
      registry: Connections,
      onLine: (String, String) => Boolean,
      onDisconnect: String => Unit,
      scheme: String
  ): Http.ServerBinding =
    given classic: org.apache.pekko.actor.ActorSystem = system.toClassic
    given Materializer = Materializer(classic)
    given ExecutionContext = system.executionContext
    val http = Http(classic)
    val bindFuture = https match
      case Some(ctx) =>
        http.newServerAt(host, port).enableHttps(ctx).bind(route(registry, onLine, onDisconnect))
      case None =>
        http.newServerAt(host, port).bind(route(registry, onLine, onDisconnect))
    val binding =
      // A bind timeout is also wrapped in the IllegalStateException.
      try Await.result(bindFuture, BindWait)
      catch
        case NonFatal(e) =>
          throw new IllegalStateException(s"Bridge $scheme bind failed at $host:$port: ${e.getMessage}", e)
    val addr = binding.localAddress
    log.info(s"Bridge host listening on $scheme://${addr.getHostString}:${addr.getPort}/bridge")
    binding

  private def route(
      registry: Connections,
      onLine: (String, String) => Boolean,
      onDisconnect: String => Unit
  )(using Materializer, ExecutionContext): Route =
    path("bridge"):
      get:
        extractUri: uri =>
          // Reject requests that carry an auth token in the query string.
          val leaked = uri.query().toMap.keys.exists(k => TokenQuery(k.toLowerCase))
          if leaked then complete(StatusCodes.BadRequest, "auth token must not be in the URL")
          else
            extractWebSocketUpgrade: upgrade =>
              complete(upgrade.handleMessages(peerFlow(registry, onLine, onDisconnect)))

  /** One peer ↔ one [[BridgeConnection]]. The connection is registered with empty
   *  dummy streams; outbound lines are offered to a queue feeding the flow, a drain
   *  thread flushes immediate writes until the connection closes, and inbound text
   *  frames are split into trimmed, non-empty lines handed to `onLine`. */
  private def peerFlow(
      registry: Connections,
      onLine: (String, String) => Boolean,
      onDisconnect: String => Unit
  )(using Materializer, ExecutionContext): Flow[Message, Message, Any] =
    // Pre-materializing lets the queue exist before the WebSocket flow runs. With
    // OverflowStrategy.fail, a full 4096-line buffer fails the whole outbound stream rather than
    // dropping that one frame.
    val (queue, published) = Source.queue[String](4096, OverflowStrategy.fail).preMaterialize()
    val closed = new AtomicBoolean(false)
    // The drain thread waits on this monitor; closed is re-checked under it, and wait(50) caps any
    // missed notify at 50 ms.
    val gate = new Object
    val connRef = new AtomicReference[BridgeConnection]()

    val incoming = Flow[Message]
      .mapAsync(1):
        // Streamed text frames are collected whole; one not complete within StrictWait fails the
        // stream.
        case msg: TextMessage    => msg.toStrict(StrictWait).map(_.text)
        case msg: BinaryMessage =>
          // The binary payload is still consumed before failing, which then tears down the
          // connection.
          msg.dataStream.runWith(Sink.ignore)
          Future.failed(new IllegalArgumentException("binary websocket frame"))
      .mapConcat: text =>
        // One frame may carry several lines; trim removes a trailing '\r', and blank lines are
        // dropped.
        text.split('\n').toList.map(_.trim).filter(_.nonEmpty)
      .to(Sink.foreach: line =>
        val conn = connRef.get()
        if conn != null && !onLine(conn.id, line) then
          closed.set(true)
          gate.synchronized:
            gate.notifyAll()
      )

    def begin(): Unit =
      // Closing the registered connection only flags closed and wakes the drain thread; the thread
      // does the teardown.
      val closeable: Closeable = () =>
        closed.set(true)
        gate.synchronized:
          gate.notifyAll()
      // The streams are placeholders; real traffic goes through the callbacks given to bindUnixIo.
      val conn = registry.add(
        new ByteArrayInputStream(Array.emptyByteArray),
        OutputStream.nullOutputStream(),
        closeable
      )
      // Until this is set, inbound lines are ignored.
      connRef.set(conn)
      // Drain loop: flush immediate writes until the connection closes, then
      // complete the outbound queue and report the disconnect.
      val drain = new Thread(() =>
        try
          var live = true
          while live do
            try conn.drainImmediateWrites()
            catch
              case e: Exception =>
                log.warn(s"bridge write failed to ${conn.id}: ${e.getMessage}")
                live = false
            if live && closed.get() then
              try conn.drainImmediateWrites()
              catch case e: Exception => log.warn(s"bridge write failed to ${conn.id}: ${e.getMessage}")
              live = false
            else if live then
              gate.synchronized:
                if !closed.get() then gate.wait(50)
        finally
          closed.set(true)
          try queue.complete()
          catch case e: Exception => log.warn(s"ws queue complete: ${e.getMessage}")
          onDisconnect(conn.id)
      , s"bridge-ws-${conn.id.take(8)}")
      // Daemon, so a still-open peer never keeps the JVM alive.
      drain.setDaemon(true)
      // Outbound lines go to the queue via push, and the wake callback lets new writes interrupt
      // the 50 ms wait.
      conn.bindUnixIo(
        drain,
        line => push(queue, line),
        () =>
          gate.synchronized:
            gate.notifyAll()
      )
      drain.start()

    // Coupled, so ending either direction ends the other and one peer leaving closes both sides.
    Flow.fromSinkAndSourceCoupled(incoming, published.map(TextMessage(_)))
      .watchTermination(): (_, done) =>
        // Runs once per materialization, i.e. per accepted upgrade, so each peer gets its own
        // registered connection.
        begin()
        // Whether the stream completes or fails, the drain thread is woken to finish, complete the
        // queue and report the disconnect.
        done.onComplete: _ =>
          closed.set(true)
          gate.synchronized:
            gate.notifyAll()

  /** Enqueue one outbound frame into the flow, failing with an IOException if the
   *  peer's stream is gone or the frame can't be enqueued. */
  private def push(queue: SourceQueueWithComplete[String], line: String): Unit =
    // Blocks the caller for up to WriteWait; a timeout surfaces as the TimeoutException from
    // Await.result.
    Await.result(queue.offer(line), WriteWait) match
      case QueueOfferResult.Enqueued    => ()
      case QueueOfferResult.Dropped     => throw new IOException("write queue full")
      case QueueOfferResult.QueueClosed => throw new IOException("connection closed")
      case QueueOfferResult.Failure(ex) =>
        throw new IOException(Option(ex.getMessage).getOrElse("ws write failed"), ex)
