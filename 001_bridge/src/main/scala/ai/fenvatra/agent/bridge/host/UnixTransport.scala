package ai.fenvatra.agent.bridge.host

import org.slf4j.LoggerFactory

import java.io.ByteArrayInputStream
import java.io.OutputStream

/**
  * Unix-socket listener: a blocking accept loop that spawns one OS thread per connection, each running a
  * selector-based read/write loop over NDJSON lines.
  */
final class UnixTransport(
    socketPath: java.nio.file.Path,
    registry: Connections,
    onLine: (String, String) => Boolean,
    onDisconnect: String => Unit
):
  private val log = LoggerFactory.getLogger(getClass)
  private val running = new java.util.concurrent.atomic.AtomicBoolean(true)
  private var server: java.nio.channels.ServerSocketChannel = null

  def start(): Unit =
    ai.fenvatra.agent.bridge.BridgePaths.ensureRunDir()
    if java.nio.file.Files.exists(socketPath) then
      // Something accepting means a live listener owns the path, so startup fails. Otherwise the
      // file is stale and is removed, because bind fails while the path exists.
      if sockAccepting(socketPath) then sys.error(s"ENGINE_BUSY: unix socket already accepting at $socketPath")
      java.nio.file.Files.deleteIfExists(socketPath)
    server = java.nio.channels.ServerSocketChannel.open(java.net.StandardProtocolFamily.UNIX)
    server.bind(java.net.UnixDomainSocketAddress.of(socketPath))
    // Restricts the socket to its owner. A failure is reported on stderr and the listener still runs.
    try ai.fenvatra.agent.bridge.restrictOwner(socketPath.toFile) catch case _: Exception => ()
    log.info(s"Bridge host listening on unix://${socketPath.toAbsolutePath}")
    val acceptThread = new Thread(() => acceptLoop(), "bridge-unix-accept")
    acceptThread.setDaemon(true); acceptThread.start()

  private def sockAccepting(path: java.nio.file.Path): Boolean =
    // If the probe channel cannot be opened, the path counts as not accepting.
    val ch = try Some(java.nio.channels.SocketChannel.open(java.net.StandardProtocolFamily.UNIX)) catch case _: Exception => None
    try
      ch.exists {
        c =>
          try
            c.configureBlocking(true)
            c.connect(java.net.UnixDomainSocketAddress.of(path)); true
          catch case _: Exception => false
      }
    finally ch.foreach(c => try c.close() catch case _: Exception => ())

  def stop(): Unit =
    // Clearing the flag before close makes the accept loop exit quietly instead of logging the
    // failure caused by close.
    running.set(false)
    try if server != null then server.close() catch case _: Exception => ()
    try java.nio.file.Files.deleteIfExists(socketPath) catch case _: Exception => ()

  private def acceptLoop(): Unit =
    while running.get() do
      try
        val ch = server.accept()
        if ch != null then
          val selector = java.nio.channels.Selector.open()
          // The registry gets an empty input and a discarding output. All bytes for this
          // connection move through ch.
          val conn = registry.add(new ByteArrayInputStream(Array.emptyByteArray), OutputStream.nullOutputStream(), ch)
          val readBuf = java.nio.ByteBuffer.allocate(8192)
          val lineBuf = new StringBuilder
          val utf8 = Utf8Push()
          // The IO loop runs on this connection's thread; selector.wakeup() lets writers cut its poll short.
          val t = Thread(() => ioLoop(conn, ch, selector, readBuf, lineBuf, utf8), s"bridge-unix-${conn.id.take(8)}")
          t.setDaemon(true)
          // Outbound lines go through writeFully. wakeup lets a write queued from another thread
          // be drained without waiting out the 50 ms poll.
          conn.bindUnixIo(t, line => writeFully(ch, selector, line, readBuf, lineBuf, utf8), () => selector.wakeup())
          t.start()
      catch
        case _: java.nio.channels.AsynchronousCloseException => () // server closed on stop()
        case e: Exception if running.get() => log.warn(s"unix accept failed: ${e.getMessage}")

  /** Read/write loop for one connection: reads via the selector and drains the connection's outbound writes
    * each iteration. */
  private def ioLoop(
      conn: BridgeConnection,
      ch: java.nio.channels.SocketChannel,
      selector: java.nio.channels.Selector,
      readBuf: java.nio.ByteBuffer,
      lineBuf: StringBuilder,
      utf8: Utf8Push
  ): Unit =
    try
      // A channel must be non-blocking before register, otherwise register throws
      // IllegalBlockingModeException.
      ch.configureBlocking(false)
      ch.register(selector, java.nio.channels.SelectionKey.OP_READ)
      while running.get() && ch.isOpen do
        // Flush outbound first so reading never starves writes.
        try conn.drainImmediateWrites() catch case e: Exception =>
          log.warn(s"bridge write failed to ${conn.id}: ${e.getMessage}")
          return
        selector.select(50) // short poll so we re-drain promptly (wakeup() also cuts this short)
        // This catches writes queued while select was waiting.
        try conn.drainImmediateWrites() catch case e: Exception =>
          log.warn(s"bridge write failed to ${conn.id}: ${e.getMessage}")
          return
        val it = selector.selectedKeys().iterator()
        while it.hasNext do
          // Removing the key stops the next select from reporting it again.
          val key = it.next(); it.remove()
          if key.isValid && key.isReadable then
            readBuf.clear()
            val n = try ch.read(readBuf) catch case e: Exception =>
              log.debug(s"connection ${conn.id} read failed: ${e.getMessage}")
              -1
            // Every return goes through the finally block, so onDisconnect runs exactly once per
            // connection, after the selector closes and before the channel closes.
            if n < 0 then return // peer EOF or read failure
            if n > 0 then
              readBuf.flip()
              lineBuf.append(utf8.push(readBuf))
              if !emitCompleteLines(conn, lineBuf) then return
    catch
      case e: Exception => log.debug(s"connection ${conn.id} closed: ${e.getMessage}")
    finally
      try selector.close() catch case _: Exception => ()
      onDisconnect(conn.id)
      try ch.close() catch case _: Exception => ()

  /** Emit every complete NDJSON line in `lineBuf`, returning false to close the connection. */
  private def emitCompleteLines(conn: BridgeConnection, lineBuf: StringBuilder): Boolean =
    var idx = lineBuf.indexOf("\n")
    while idx >= 0 do
      // stripLineEnd drops a trailing \r, so CRLF input works. Blank lines are skipped.
      val line = lineBuf.substring(0, idx).stripLineEnd
      lineBuf.delete(0, idx + 1)
      // When onLine rejects a line, any further lines still buffered are dropped along with the
      // connection.
      if line.nonEmpty && !onLine(conn.id, line) then return false
      try conn.drainImmediateWrites() // push anything onLine just produced straight out
      catch case e: Exception =>
        log.warn(s"bridge write failed to ${conn.id}: ${e.getMessage}")
        return false
      idx = lineBuf.indexOf("\n")
    true

  /** Write `line` as NDJSON, waiting up to [[UnixTransport.WriteStallNanos]] while the send buffer is full.
    * Reads stay live during a wait so neither side can wedge the other's progress. */
  private def writeFully(
      ch: java.nio.channels.SocketChannel,
      selector: java.nio.channels.Selector,
      line: String,
      readBuf: java.nio.ByteBuffer,
      lineBuf: StringBuilder,
      utf8: Utf8Push
  ): Unit =
    val buf = java.nio.ByteBuffer.wrap((line + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8))
    // The deadline covers the whole line and is not extended by partial progress.
    val deadline = System.nanoTime() + UnixTransport.WriteStallNanos
    while buf.hasRemaining do
      val n = ch.write(buf)
      if n == 0 then
        if System.nanoTime() > deadline then throw new java.io.IOException("unix write stalled (peer not reading)")
        val k = ch.keyFor(selector)
        // OP_WRITE is added only for this wait so select wakes when buffer space frees. It is
        // reset to OP_READ below.
        if k != null && k.isValid then k.interestOps(java.nio.channels.SelectionKey.OP_READ | java.nio.channels.SelectionKey.OP_WRITE)
        selector.select(50)
        if k != null && k.isValid then
          // Bytes read here are only buffered. Complete lines are emitted later by ioLoop.
          if k.isReadable then absorbRead(ch, readBuf, lineBuf, utf8) // keep ingesting so the peer's writes complete
          k.interestOps(java.nio.channels.SelectionKey.OP_READ)
          // The read was already consumed here, so ioLoop must not act on this readiness again.
          selector.selectedKeys().remove(k)

  private def absorbRead(
      ch: java.nio.channels.SocketChannel,
      readBuf: java.nio.ByteBuffer,
      lineBuf: StringBuilder,
      utf8: Utf8Push
  ): Unit =
    readBuf.clear()
    val n = try ch.read(readBuf) catch case _: Exception => -1
    // A peer EOF during a blocked write fails that write.
    if n < 0 then throw new java.io.IOException("peer closed")
    if n > 0 then { readBuf.flip(); lineBuf.append(utf8.push(readBuf)) }

object UnixTransport:
  /** How long a blocked writer waits for a reading peer before treating the connection as dead. */
  val WriteStallNanos: Long = java.util.concurrent.TimeUnit.SECONDS.toNanos(15)
