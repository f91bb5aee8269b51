/*
 * Watches a workspace directory tree for each path hash with a java.nio WatchService and reports
 * file changes as `workspaceFileChanged` events with source `watch`. Each job registers
 * directories recursively, and its own loop thread turns create, modify and delete events into
 * root-relative paths queued in a debounce. A shared 200 ms scheduler tick drains the ready
 * entries and writes events, unless `files` reports the change as an echo. `ensure` creates at
 * most one job per hash, `stop` removes and halts it, and `shutdown` stops all jobs and then the
 * scheduler.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.JsonEvents
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.shard.*
import org.slf4j.LoggerFactory

import java.nio.file.*
import java.util.concurrent.{ConcurrentHashMap, Executors, ScheduledFuture, TimeUnit}
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters.*
import scala.util.Using

/** Watches a workspace directory tree and emits `workspaceFileChanged` with source `watch`. */
final class WorkspaceWatch(
  private val writer: JsonEvents,
  private val files: WorkspaceFiles,
  dispatchers: RuntimeDispatchers,
):
  private val log = LoggerFactory.getLogger(classOf[WorkspaceWatch])
  private val fsEc: ExecutionContext = dispatchers.bridge.fs

  /**
   * Holds one job per path hash. `computeIfAbsent` makes concurrent `ensure` calls for the same
   * hash start only one job.
   */
  private val watches = ConcurrentHashMap[String, WatchJob]()
  /**
   * A single daemon thread runs every job's tick, so ticks from all workspaces run one after
   * another and never keep the JVM alive.
   */
  private val scheduler = Executors.newSingleThreadScheduledExecutor(r =>
    val t = Thread(r, "workspace-watch-tick")
    t.setDaemon(true)
    t
  )

  /**
   * If a job already exists for the hash, the call does nothing, even when `root` differs.
   */
  def ensure(pathHash: String, root: Path): Unit =
    watches.computeIfAbsent(pathHash, _ =>
      val job = WatchJob(pathHash, root.toAbsolutePath.normalize())
      job.start()
      job
    )

  def stop(pathHash: String): Unit =
    Option(watches.remove(pathHash)).foreach(_.stop())

  def shutdown(): Unit =
    // The keys are copied to a list first, because `stop` removes entries from the map being
    // iterated.
    watches.keys().asScala.toList.foreach(stop)
    scheduler.shutdownNow()

  private final class WatchJob(pathHash: String, root: Path):
    private val slotId = s"workspace:$pathHash"
    private val ignore = WorkspaceIgnore(root)
    private val service = FileSystems.getDefault.newWatchService()
    /**
     * Maps each watch key to the directory it watches, so event names, which are relative to that
     * directory, can be resolved to full paths.
     */
    private val keys = ConcurrentHashMap[WatchKey, Path]()
    private val debounce = WorkspaceWatchDebounce()
    /**
     * Volatile because the loop thread, the scheduler thread and the fs executor all read it.
     */
    @volatile private var running = true
    private var loopThread: Option[Thread] = None
    private var tickHandle: Option[ScheduledFuture[?]] = None

    /**
     * The root is registered synchronously so its own events are caught at once. The walk of the
     * rest of the tree then runs on the fs executor, so `start` returns without waiting for it.
     * Registering the root again during that walk is a no-op, because `watchedDir` finds it.
     */
    def start(): Unit =
      registerDir(root)
      tickHandle = Some(scheduler.scheduleWithFixedDelay(
        () => tick(),
        200L,
        200L,
        TimeUnit.MILLISECONDS,
      ))
      loopThread = Some:
        val t = Thread(() => loop(), s"workspace-watch-loop-$pathHash")
        t.setDaemon(true)
        t
      loopThread.get.start()
      fsEc.execute(() => if running then registerDeep(root))

    def stop(): Unit =
      // Clearing `running` first makes the tick, the loop and any deep walk still in progress bail
      // out. Closing the service makes a blocked `take()` throw `ClosedWatchServiceException`, and
      // `join` then waits at most 500 ms.
      running = false
      tickHandle.foreach(_.cancel(false))
      tickHandle = None
      keys.keySet().asScala.foreach(_.cancel())
      try service.close()
      catch case _: Exception => ()
      loopThread.foreach: t =>
        t.interrupt()
        try t.join(500)
        catch case _: InterruptedException => ()
      loopThread = None

    private def watchedDir(dir: Path): Boolean =
      val norm = dir.toAbsolutePath.normalize()
      // Compares normalized absolute paths, so a directory reached twice is registered only once.
      // The check scans every key.
      keys.values().asScala.exists(_.toAbsolutePath.normalize() == norm)

    private def registerDir(dir: Path): Unit =
      if !running || !Files.isDirectory(dir) || watchedDir(dir) then return
      try
        val key = dir.register(
          service,
          StandardWatchEventKinds.ENTRY_CREATE,
          StandardWatchEventKinds.ENTRY_MODIFY,
          StandardWatchEventKinds.ENTRY_DELETE,
        )
        keys.put(key, dir)
      catch
        // A failed registration is only logged, so one unreadable directory does not stop the
        // walk.
        case e: Exception =>
          log.warn("[workspace-watch] register {} failed: {}", dir, e.getMessage)

    private def registerDeep(dir: Path): Unit =
      if !running then return
      if !WorkspaceWatchPolicy.shouldRegisterDir(dir) && dir != root then return
      if !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) && dir != root then return
      if !Files.isDirectory(dir) then return
      registerDir(dir)
      if !running then return
      try
        Using.resource(Files.list(dir)): stream =>
          stream.iterator().asScala.foreach: child =>
            if running && WorkspaceWatchPolicy.shouldRegisterDir(child) then
              registerDeep(child)
      catch
        case e: Exception =>
          log.warn("[workspace-watch] list {} failed: {}", dir, e.getMessage)

    private def loop(): Unit =
      while running do
        try
          // Blocks until some registered directory has events pending.
          val key = service.take()
          val dir = keys.get(key)
          val events = key.pollEvents().asScala
          // reset() is false once the directory is gone or inaccessible, and its key is dropped. It
          // runs before the events are handled, so a failing event does not end the watch.
          if !key.reset() then keys.remove(key)
          if dir != null then
            events.foreach: event =>
              val kind = event.kind()
              if kind == StandardWatchEventKinds.OVERFLOW then
                // An overflow means events were lost. The directory is therefore rescanned: each
                // regular file in it is enqueued as modified, and its subdirectories are
                // registered.
                rescan(dir)
              else
                val name = event.context().asInstanceOf[Path]
                val child = dir.resolve(name)
                val seg = name.toString
                if !WorkspaceWatchPolicy.skipWatchName(seg) then
                  if kind == StandardWatchEventKinds.ENTRY_CREATE
                    && WorkspaceWatchPolicy.shouldRegisterDir(child)
                  then registerDeep(child)
                  // Deletes pass without the file check, since the path no longer exists. Events
                  // for directories themselves are not emitted.
                  if Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)
                    || kind == StandardWatchEventKinds.ENTRY_DELETE
                  then
                    val rel = relativize(root, child)
                    if !isIgnored(rel) then
                      enqueue(rel, child, kind == StandardWatchEventKinds.ENTRY_DELETE)
        catch
          case _: ClosedWatchServiceException | _: InterruptedException =>
            running = false
          // Other exceptions are logged at debug level and the loop continues.
          case e: Exception =>
            log.debug("[workspace-watch] loop: {}", e.getMessage)

    private def rescan(dir: Path): Unit =
      WorkspaceWatchPolicy.rescanRegularFiles(root, dir, ignore).foreach: rel =>
        enqueue(rel, root.resolve(rel), deleted = false)
      if Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) || Files.isDirectory(dir) then
        Using.resource(Files.list(dir)): stream =>
          stream.iterator().asScala.foreach: child =>
            if WorkspaceWatchPolicy.shouldRegisterDir(child) then registerDeep(child)

    private def enqueue(rel: String, abs: Path, deleted: Boolean): Unit =
      val now = System.currentTimeMillis()
      // Modified files have their mtime read when queued. Deletes and unreadable files get None,
      // and `emit` then picks a time.
      val mt =
        if deleted then None
        else if Files.isRegularFile(abs, LinkOption.NOFOLLOW_LINKS) then
          try Some(mtimeMs(abs))
          catch case _: Exception => None
        else None
      debounce.schedule(rel, now, mt)

    private def tick(): Unit =
      if !running then return
      val now = System.currentTimeMillis()
      // A path that fails to emit is dropped, so the scheduled task keeps running for the others.
      debounce.drainReady(now).foreach: (rel, mt) =>
        try emit(rel, mt) catch case _: Exception => ()

    private def emit(rel: String, cachedMtime: Option[Long]): Unit =
      val abs = root.resolve(rel)
      // With no cached mtime, a missing file, such as a deleted `src/a.txt`, is stamped with the
      // current clock.
      val mt = cachedMtime.getOrElse:
        if Files.exists(abs) && Files.isRegularFile(abs, LinkOption.NOFOLLOW_LINKS) then
          mtimeMs(abs)
        else System.currentTimeMillis()
      // The echo check is keyed by `workspace:<pathHash>`, the relative path and the chosen mtime.
      if files.shouldSuppressEcho(slotId, rel, mt) then return
      writer.workspaceFileChanged(pathHash, rel, mt, "watch")

    private def isIgnored(rel: String): Boolean =
      // For example, `a/b/c.txt` is ignored if `a`, `b` or `c.txt` is in `SkipDirs`, or if the
      // workspace ignore rules match the whole path.
      val segs = rel.split('/').toList
      segs.exists(SkipDirs.contains) || ignore.ignored(rel)
