/*
 * Serves workspace-editor commands that list a directory, read a text file and save a text file,
 * answering each through JsonEvents.commandResult with a success payload or a wire failure code.
 * Every handler first resolves the workspace slot, then does its disk work inside a Future on the
 * bridge fs dispatcher. A save holds a per-tenant lease on the slot and writes under an
 * mtime-based or create-only lock. After a successful write it records the path in a short-lived
 * echo map, which shouldSuppressEcho checks against inbound change events. That concurrent map is
 * the only mutable state the handlers share.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.bridge.{BridgeReply, JsonEvents}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.checkpoint.git.Lease
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.{DiskEntry, DiskFail, WriteLock, listDirEntries, mtimeMs, readText, resolveInside, writeText}
import io.circe.Json
import io.circe.syntax.*
import org.slf4j.LoggerFactory

import java.nio.file.{Files, Path}
import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.{ExecutionContext, Future}

/**
 * Workspace-file editor handlers: ListWorkspaceDir / GetWorkspaceFile /
 * SaveWorkspaceFile plus the inbound-event echo-suppression map.
 *
 * Each handler runs on the bridge's fs dispatcher so disk work stays off
 * the caller's pool.
 */
final class WorkspaceFiles(
  private val writer: JsonEvents,
  private val onResolved: (String, Path) => Unit = (_, _) => (),
  dispatchers: RuntimeDispatchers
) {
  private val log = LoggerFactory.getLogger(classOf[WorkspaceFiles])

  /**
   * Every Future body in this class runs on this context, and each reply reads BridgeReply.current
   * from inside that body.
   */
  private given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.fs)

  /** echo key -> expiry epoch ms for self-authored writes. Two keys
   *  per write (triple + path-only) so inbound events whose mtime we
   *  didn't pre-record can still match. */
  private val echoSuppress = new ConcurrentHashMap[String, java.lang.Long]()
  /**
   * Applies only to rememberEcho; rememberEchoFor takes its TTL from the caller.
   */
  private val EchoTtlMs    = 1000L

  // --- handlers ------------------------------------------------------------

  def list(cmd: Command.ListWorkspaceDir): Future[Unit] = Future {
    resolved(cmd.workspaceId) match
      case Left(c) => fail(cmd.requestId, "ListWorkspaceDir", c, pathHash = None, relativePath = None)
      case Right((hash, root)) =>
        // An absent relativePath lists ".", the resolved workspace root.
        listDirEntries(root, cmd.relativePath.getOrElse(".")) match
          case Left(f) => fail(cmd.requestId, "ListWorkspaceDir", f, Some(hash), cmd.relativePath)
          case Right((rel, entries, truncated)) =>
            ok(cmd.requestId, "ListWorkspaceDir", hash,
              Json.obj(
                "relativePath" -> rel.asJson,
                "truncated"    -> truncated.asJson,
                "entries"      -> entries.map(entryJson).asJson
              ), s"${entries.size} entries")
  }

  def get(cmd: Command.GetWorkspaceFile): Future[Unit] = Future {
    resolved(cmd.workspaceId) match
      case Left(c) => fail(cmd.requestId, "GetWorkspaceFile", c, None, Some(cmd.relativePath))
      case Right((hash, root)) =>
        readText(root, cmd.relativePath) match
          case Left(f) => fail(cmd.requestId, "GetWorkspaceFile", f, Some(hash), Some(cmd.relativePath))
          case Right(t) =>
            ok(cmd.requestId, "GetWorkspaceFile", hash,
              Json.obj(
                "relativePath" -> t.relativePath.asJson,
                "content"      -> t.content.asJson,
                "mtime"        -> t.mtime.asJson,
                "bytes"        -> t.bytes.asJson
              ), s"${t.bytes} bytes")
  }

  def save(cmd: Command.SaveWorkspaceFile): Future[Unit] = Future {
    // An absent or empty tenantId both fall back to the default tenant, so the two cases share one
    // lease owner.
    val tenant = cmd.tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant)
    resolved(cmd.workspaceId) match
      case Left(c) => fail(cmd.requestId, "SaveWorkspaceFile", c, None, Some(cmd.relativePath))
      case Right((hash, root)) =>
        // One lease slot per workspace hash, so concurrent saves to different files in the same
        // workspace still exclude each other.
        val slotId = s"workspace:$hash"
        val owner  = s"editor-fs-$tenant-$slotId"
        // When the lease is not acquired, nothing is written and the reply is "rejected" with the
        // busy code. The finally below sits inside the else branch, so release runs only after a
        // successful acquire.
        if Lease.acquire(tenant, slotId, owner).isLeft then
          fail(cmd.requestId, "SaveWorkspaceFile",
            DiskFail.Busy, Some(hash), Some(cmd.relativePath), status = "rejected")
        else
          try
            // A client that sends the mtime it last saw gets a compare-and-set lock on that mtime
            // and byte count. Without one, the write uses create mode.
            val lock = cmd.mtime match
              case Some(m) => WriteLock.Cas(m, cmd.bytes)
              case None    => WriteLock.Create
            try
              writeText(root, cmd.relativePath, cmd.content, lock) match
                case Left(DiskFail.Conflict) =>
                  // Reports the file's current on-disk mtime so the client can reconcile. It is
                  // None when the path no longer resolves or the file is gone.
                  val mt = resolveInside(root, cmd.relativePath, mustExist = true)
                    .toOption.filter(Files.exists(_)).map(mtimeMs)
                  writer.commandResult(name = "SaveWorkspaceFile", message = "mtime conflict",
                    status = "rejected", pathHash = Some(hash),
                    fs = Some(Json.obj(
                      "code" -> "conflict".asJson, "relativePath" -> cmd.relativePath.asJson,
                      "mtime" -> mt.asJson)), requestId = Some(cmd.requestId),
                    replyTo = BridgeReply.current)
                case Left(f) =>
                  // A Busy failure from the write itself is "rejected" like a lease refusal, and
                  // every other code is "error".
                  fail(cmd.requestId, "SaveWorkspaceFile", f, Some(hash), Some(cmd.relativePath),
                    if f == DiskFail.Busy then "rejected" else "error")
                case Right(w) =>
                  // Recorded before the success reply and the change broadcast, so the watcher
                  // event caused by this write is already suppressible when it arrives.
                  rememberEcho(slotId, w.relativePath, w.mtime)
                  ok(cmd.requestId, "SaveWorkspaceFile", hash,
                    Json.obj(
                      "relativePath" -> w.relativePath.asJson,
                      "mtime"        -> w.mtime.asJson,
                      "bytes"        -> w.bytes.asJson
                    ), s"wrote ${w.bytes} bytes")
                  // Tags the change with origin "client" after the requester has had its own
                  // result.
                  writer.workspaceFileChanged(hash, w.relativePath, w.mtime, "client", BridgeReply.current)
            catch
              // Catches exceptions from the write or the reply calls. A null exception message
              // becomes "write failed", and the lease is still released by the finally.
              case e: Exception =>
                log.warn("[workspace-files] SaveWorkspaceFile IO requestId={}: {}", cmd.requestId, e.getMessage)
                writer.commandResult(name = "SaveWorkspaceFile",
                  message = Option(e.getMessage).getOrElse("write failed"), status = "error",
                  pathHash = Some(hash),
                  fs = Some(Json.obj("relativePath" -> cmd.relativePath.asJson)),
                  requestId = Some(cmd.requestId), replyTo = BridgeReply.current)
          finally Lease.release(tenant, slotId, owner)
  }

  // --- echo suppression ----------------------------------------------------

  def shouldSuppressEcho(slotId: String, relativePath: String, mtime: Long): Boolean =
    // Either key suffices. Example: a save at now=1000 with mtime 5000 stores
    // "workspace:h|a.txt|5000" and "workspace:h|a.txt", both expiring at 2000. An event at 1500
    // with mtime 5001 still matches through the path key. At 2000 neither matches, because the
    // test is strictly greater.
    val now = System.currentTimeMillis()
    val tripleHit =
      Option(echoSuppress.get(echoTriple(slotId, relativePath, mtime))).exists(_.longValue() > now)
    val pathHit = Option(echoSuppress.get(echoPath(slotId, relativePath))).exists(_.longValue() > now)
    tripleHit || pathHit

  def rememberEcho(slotId: String, relativePath: String, mtime: Long): Unit =
    val exp = System.currentTimeMillis() + EchoTtlMs
    echoSuppress.put(echoTriple(slotId, relativePath, mtime), java.lang.Long.valueOf(exp))
    echoSuppress.put(echoPath(slotId, relativePath),          java.lang.Long.valueOf(exp))
    // prune expired entries
    val now = System.currentTimeMillis()
    // Pruning happens only here. remove(k, e) drops a key only if its expiry is unchanged, so an
    // entry refreshed concurrently survives. An entry expiring exactly at now stays until a later
    // prune.
    echoSuppress.forEach { (k, e) => if e.longValue() < now then echoSuppress.remove(k, e) }

  /**
   * Same two keys as rememberEcho but with a caller-supplied lifetime and no pruning.
   */
  def rememberEchoFor(slotId: String, relativePath: String, mtime: Long, ttlMs: Long): Unit =
    val exp = System.currentTimeMillis() + ttlMs
    echoSuppress.put(echoTriple(slotId, relativePath, mtime), java.lang.Long.valueOf(exp))
    echoSuppress.put(echoPath(slotId, relativePath),          java.lang.Long.valueOf(exp))

  /**
   * Keys join parts with "|", so a slot id or path containing "|" can produce the same key as a
   * different pair.
   */
  private def echoTriple(slotId: String, relativePath: String, mtime: Long): String =
    s"$slotId|$relativePath|$mtime"
  private def echoPath(slotId: String, relativePath: String): String =
    s"$slotId|$relativePath"

  // --- internals -----------------------------------------------------------

  private def resolved(workspaceId: String): Either[DiskFail, (String, Path)] =
    // On success the onResolved callback sees hash and root before any handler touches the disk.
    resolveWorkspaceSlot(workspaceId) match
      case Left(c)  => Left(c)
      case Right((hash, root)) =>
        onResolved(hash, root)
        Right(hash -> root)

  private def ok(requestId: String, name: String, hash: String, fs: Json, message: String): Unit =
    writer.commandResult(name = name, message = message, status = "success",
      pathHash = Some(hash), fs = Some(fs), requestId = Some(requestId),
      replyTo = BridgeReply.current)

  private def fail(
    requestId: String,
    name: String,
    code: DiskFail,
    pathHash: Option[String],
    relativePath: Option[String],
    status: String = "error"
  ): Unit =
    // The same string serves as both the message and fs.code.
    val wire = code match
      case DiskFail.Outside  => "outside"
      case DiskFail.TooLarge => "too-large"
      case DiskFail.Binary   => "binary"
      case DiskFail.Missing  => "missing"
      case DiskFail.IsDir    => "is-dir"
      case DiskFail.Conflict => "conflict"
      case DiskFail.Busy     => "busy"
      case DiskFail.NoSlot   => "no-slot"
    writer.commandResult(name = name, message = wire, status = status,
      pathHash = pathHash,
      fs = Some(Json.obj("code" -> wire.asJson, "relativePath" -> relativePath.asJson)),
      requestId = Some(requestId), replyTo = BridgeReply.current)
    // Of all failure codes, only NoSlot is logged.
    if code == DiskFail.NoSlot then
      log.warn("[workspace-files] {} no-slot requestId={}", name, requestId)

  /**
   * Directory entries carry name, relativePath, kind and mtime.
   */
  private def entryJson(e: DiskEntry): Json =
    Json.obj(
      "name"         -> e.name.asJson,
      "relativePath" -> e.relativePath.asJson,
      "kind"         -> e.kind.asJson,
      "mtime"        -> e.mtime.asJson
    )
}
