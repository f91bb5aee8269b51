/*
 * Wraps one client's streams and routes each outgoing line one of two ways. Before bindUnixIo
 * registers an I/O thread, writes go straight to the buffered UTF-8 writer under the object lock.
 * After binding, the owner thread hands lines to its sink directly, while other threads enqueue
 * them and run the wakeup callback so that drainImmediateWrites can empty the queue. The volatile
 * client fields are filled by the connection registry on hello and refreshed by touch.
 */
package ai.fenvatra.agent.bridge.host

import java.io.*
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** One client connection. Lines are written with a trailing newline. */
final class BridgeConnection(
    val id: String,
    val in: InputStream,
    outStream: OutputStream,
    closeable: java.io.Closeable,
    @volatile var clientId: Option[String] = None,
    @volatile var clientKind: Option[String] = None,
    @volatile var helloOk: Boolean = false,
    @volatile var lastHeartbeatAt: Long = System.currentTimeMillis()
):
  private val out = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8))
  private val ioThread = new AtomicReference[Thread]()
  private val unixSink = new AtomicReference[String => Unit]()
  private val wakeup = new AtomicReference[Runnable]()
  private val writeQueue = new LinkedBlockingQueue[String](BridgeConnection.MaxQueuedLines)
  @volatile private var closed = false

  def bindUnixIo(thread: Thread, sink: String => Unit, wake: Runnable): Unit =
    ioThread.set(thread)
    unixSink.set(sink)
    wakeup.set(wake)

  /** Single-line write; throws IOException when closed or when the write queue is full. */
  def writeLine(line: String): Unit =
    if closed then throw new IOException("connection closed")
    val owner = ioThread.get()
    // Only a non-owner thread uses the queue; the owner writes immediately instead of queuing
    // behind itself.
    if owner != null && Thread.currentThread() == owner then flushLine(line)
    else if owner != null then
      if !writeQueue.offer(line, BridgeConnection.OfferWaitMs, TimeUnit.MILLISECONDS) then
        throw new IOException("write queue full")
      Option(wakeup.get()).foreach(_.run())
    else synchronized(flushLine(line))

  def drainImmediateWrites(): Unit =
    var line = writeQueue.poll()
    while line != null do
      flushLine(line)
      line = writeQueue.poll()

  /**
   * A bound sink receives the bare line; only the writer path appends the newline and flushes, so
   * each line leaves at once.
   */
  private def flushLine(line: String): Unit =
    val sink = unixSink.get()
    if sink != null then sink(line)
    else synchronized:
      out.write(line)
      out.write('\n')
      out.flush()

  def touch(): Unit =
    lastHeartbeatAt = System.currentTimeMillis()

  /** Best-effort close of the connection. */
  def closeQuietly(): Unit =
    // Marking the connection closed comes first so later writeLine calls fail; only the first call
    // drains the queue (on the owner thread) or wakes the owner (elsewhere), while the stream
    // closes run on every call.
    val first = !closed
    closed = true
    if first then
      val owner = ioThread.get()
      if owner != null && Thread.currentThread() == owner then
        try drainImmediateWrites()
        catch case ex: Exception => System.err.println(s"bridge drain on close failed: ${ex.getMessage}")
        writeQueue.clear()
      else Option(wakeup.get()).foreach(_.run())
    try out.close()
    catch case _: Exception => ()
    try closeable.close()
    catch case _: Exception => ()

object BridgeConnection:
  private val MaxQueuedLines = 4096
  /** Offers to the write queue never wait. */
  private val OfferWaitMs = 0L
