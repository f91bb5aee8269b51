/*
 * Serves host directory requests that are confined to the user's home directory: listing one
 * directory level and creating a single child folder. Each public entry point reads the home path,
 * resolves and checks the request through hostDirRoot (and hostDirName when creating), then
 * replies through hostDirOk or hostDirFail. Every reply carries the request's requestId and the
 * home path. The filesystem work runs inside a Future on the caller's ExecutionContext.
 */
package ai.fenvatra.agent.bridge
package session

import io.circe.Json
import io.circe.syntax.*

import java.nio.file.{AccessDeniedException, FileAlreadyExistsException, Files, InvalidPathException, Path, Paths}
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*
import scala.util.Using

import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.shard.MaxListEntries

/** Host directory browser. Lists the entries of a host directory one level
  * deep and creates child folders, replying through command result
  * envelopes matched to requests by `requestId`. Filesystem work runs on
  * the given execution context. */
private[bridge] def listHostDir(
    writer: JsonEvents,
    cmd: Command.ListHostDir
)(using ExecutionContext): Future[Unit] =
  Future {
    // Home is read again on each request, so every check and reply uses this one normalized
    // absolute value.
    val home = Paths.get(System.getProperty("user.home")).toAbsolutePath.normalize
    hostDirRoot(cmd.path, home) match
      case Left(code) => hostDirFail(writer, "ListHostDir", cmd.requestId, code, home.toString)
      case Right(root) => hostDirOk(writer, cmd.requestId, root, home)
  }

/** Create a single child folder under the given parent. */
private[bridge] def createHostDir(
    writer: JsonEvents,
    cmd: Command.CreateHostDir
)(using ExecutionContext): Future[Unit] =
  Future {
    val home = Paths.get(System.getProperty("user.home")).toAbsolutePath.normalize
    hostDirCreate(cmd.parent, cmd.name, home) match
      case Left(code) => hostDirFail(writer, "CreateHostDir", cmd.requestId, code, home.toString)
      case Right(created) =>
        val payload = Json.obj(
          "path" -> created.toString.asJson,
          "home" -> home.toString.asJson,
          "name" -> created.getFileName.toString.asJson
        )
        writer.commandResult(
          name = "CreateHostDir",
          message = "created",
          status = "accepted",
          fs = Some(payload),
          requestId = Some(cmd.requestId),
          replyTo = BridgeReply.current,
          stampSession = false
        )
  }

private[session] def hostDirName(raw: String): Either[String, String] =
  val name = raw.trim
  // Trimming happens first, so a name made only of spaces is rejected as empty; indexOf(0) catches
  // an embedded NUL character.
  if name.isEmpty || name == "." || name == ".." then Left("invalid")
  else if name.contains('/') || name.contains('\\') || name.indexOf(0) >= 0 then Left("invalid")
  else if name == ".default_project" then Left("denied")
  else Right(name)

private[session] def hostDirCreate(parentRaw: String, nameRaw: String, home: Path): Either[String, Path] =
  // A blank parent must fail here, because hostDirRoot would otherwise treat it as home.
  if parentRaw.trim.isEmpty then Left("invalid")
  else
    for
      name <- hostDirName(nameRaw)
      parent <- hostDirRoot(Some(parentRaw.trim), home)
      child = parent.resolve(name).normalize
      // This rejects any name that does not resolve to a direct child of parent.
      _ <- if child.getParent == parent then Right(()) else Left("invalid")
      // The exists check only gives an early answer; a folder appearing after it is still caught
      // as FileAlreadyExistsException below, and other IO errors fail the Future.
      _ <- if Files.exists(child) then Left("exists") else Right(())
      created <- try Right(Files.createDirectory(child))
      catch
        case _: FileAlreadyExistsException => Left("exists")
        case _: AccessDeniedException => Left("denied")
    yield created

/** Resolve the directory to list. An empty or missing path means home. */
private[session] def hostDirRoot(raw: Option[String], home: Path): Either[String, Path] =
  val parsed =
    // A missing or empty path falls back to home; normalize removes ".." segments before the home
    // prefix test.
    try Right(Paths.get(raw.filter(_.nonEmpty).getOrElse(home.toString)).toAbsolutePath.normalize)
    catch case _: InvalidPathException => Left("invalid")
  parsed.flatMap { target =>
    // The prefix test runs before the existence checks, so a path outside home reports "denied"
    // whether or not it exists.
    if !target.startsWith(home) then Left("denied")
    else if !Files.exists(target) then Left("not-found")
    else if !Files.isDirectory(target) then Left("not-dir")
    else if !Files.isReadable(target) then Left("denied")
    else Right(target)
  }

private[session] def hostDirOk(
    writer: JsonEvents,
    requestId: String,
    root: Path,
    home: Path
): Unit =
  // Using.resource closes the directory stream even if building or sending the reply throws.
  Using.resource(Files.list(root)) { stream =>
    val buf = Vector.newBuilder[Json]
    var n = 0
    var truncated = false
    val it = stream.iterator().asScala
    // The loop reads one entry past the limit, so truncated is true only if an extra entry exists.
    // With a limit of 2 and three entries, two are kept, the third sets truncated, and n stays 2.
    while it.hasNext && !truncated do
      val e = it.next()
      if n >= MaxListEntries then truncated = true
      else
        val name = e.getFileName.toString
        // The second test follows symlinks, so a link to a directory is also reported as "dir".
        val kind = if Files.isDirectory(e, NOFOLLOW_LINKS) || Files.isDirectory(e) then "dir" else "file"
        val abs = e.toAbsolutePath.normalize.toString
        buf += Json.obj(
          "name" -> name.asJson,
          "path" -> abs.asJson,
          "relativePath" -> abs.asJson, // The absolute path also serves as the relative one.
          "kind" -> kind.asJson
        )
        n += 1
    val payload = Json.obj(
      "path" -> root.toString.asJson,
      "home" -> home.toString.asJson,
      "truncated" -> truncated.asJson,
      "entries" -> buf.result().asJson
    )
    writer.commandResult(
      name = "ListHostDir",
      message = s"$n entries",
      status = "accepted",
      fs = Some(payload),
      requestId = Some(requestId),
      replyTo = BridgeReply.current,
      stampSession = false
    )
  }

private[session] def hostDirFail(
    writer: JsonEvents,
    name: String,
    requestId: String,
    code: String,
    home: String
): Unit =
  val payload = Json.obj(
    "code" -> code.toLowerCase.asJson,
    "home" -> home.asJson
  )
  writer.commandResult(
    name = name,
    message = code,
    status = "error",
    fs = Some(payload),
    requestId = Some(requestId),
    replyTo = BridgeReply.current,
    stampSession = false
  )
