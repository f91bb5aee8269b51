/*
 * Lists, inspects, installs and uninstalls extensions through the bound ExtAdmin, acting as Host,
 * and reports each outcome as a command result through the given JsonEvents writer. Each command
 * runs in a Future on the bridge command dispatcher and passes an Either to run. A Left becomes an
 * error result there, while success results are written inside the Either chain. Exceptions that
 * escape go to recover, which writes the exception message as an error; install and uninstall also
 * log it.
 */
package ai.fenvatra.agent.bridge.ext

import java.nio.file.Path

import scala.concurrent.{ExecutionContext, Future}

import io.circe.Json
import io.circe.syntax.*
import org.slf4j.LoggerFactory

import ai.fenvatra.agent.bridge.{BridgeReply, JsonEvents}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.ext.*
import ai.fenvatra.ext.kernel.Phase

val log = LoggerFactory.getLogger("ai.fenvatra.agent.bridge.ext")

/** Principal the bridge commands act as. */
val Host: ExtPrincipal = ExtPrincipal("", host = true, admin = true)

/**
 * Fails with EngineDown until ExtAdmin is bound, so commands sent before the engine is up get
 * "engine not ready" instead of reading ExtAdmin.current.
 */
def admin: Either[ExtAdminFault, ExtAdmin] =
  if ExtAdmin.bound then Right(ExtAdmin.current) else Left(ExtAdminFault.EngineDown)

/**
 * body is by-name, so it first runs inside the match, on the caller's Future thread. An empty
 * target skips all logging, which is why list and status pass none and never reach logOp.
 */
def run(name: String, target: String = "")(body: => Either[ExtAdminFault, Unit])(using
    writer: JsonEvents
): Unit =
  body match
    case Right(()) => if target.nonEmpty then logOp(name, target, "accepted")
    case Left(f) =>
      val text = notice(f)
      if target.nonEmpty then logOp(name, target, "error", text)
      writer.commandResult(name, text, "error", stampSession = false)

/**
 * For example, ("UninstallExtension", "foo", "error", "denied") logs at warn as
 * "UninstallExtension id=foo status=error detail=denied"; any other status logs at info.
 */
def logOp(name: String, target: String, status: String, detail: String = ""): Unit =
  val extra = if detail.isEmpty then "" else s" detail=$detail"
  val msg = s"$name id=$target status=$status$extra"
  if status == "error" then log.warn(msg) else log.info(msg)

/**
 * Op carries its own message to the client unchanged; NeedsRestart uses the same text that
 * extRowJson puts in restartHint.
 */
def notice(f: ExtAdminFault): String = f match
  case ExtAdminFault.Denied => "denied"
  case ExtAdminFault.EngineDown => "engine not ready"
  case ExtAdminFault.RemoteUrl => "remote url forbidden"
  case ExtAdminFault.NeedsRestart => "需重启"
  case ExtAdminFault.Op(inner) => inner

def noteJson(n: ExtNote): Json = Json.obj("id" -> n.id.asJson, "mark" -> n.mark.asJson)

/**
 * dropNullValues removes restartHint when hotUnload is true, and any other field that encodes to
 * null, so clients must treat those keys as optional.
 */
def extRowJson(s: ExtStatus): Json = Json
  .obj(
    "id" -> s.id.asJson,
    "phase" -> phaseOf(s.phase).asJson,
    "hotUnload" -> s.hotUnload.asJson,
    "fault" -> s.fault.asJson,
    "restartHint" -> (if s.hotUnload then Json.Null else Json.fromString("需重启"))
  )
  .dropNullValues

def phaseOf(p: Phase): String = p match
  case Phase.Installed => "Installed"
  case Phase.Active => "Active"
  case Phase.Stopping => "Stopping"
  case Phase.Uninstalled => "Uninstalled"
  case Phase.Failed => "Failed"

/**
 * Both list and notes must succeed. A Left from either gives one error result; otherwise one
 * accepted result carries rows and ledger together, with the count in the message, e.g. "3
 * extensions".
 */
def listExtensionsCmd(using writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  Future {
    run("ListExtensions")(
      admin
        .flatMap(a => a.list(Host).flatMap(rows => a.notes(Host).map(rows -> _)))
        .map { (statuses, notes) =>
          writer.commandResult(
            "ListExtensions",
            s"${statuses.size} extensions",
            "accepted",
            extensions = Some(Json.fromValues(statuses.map(extRowJson))),
            ledger = Some(Json.fromValues(notes.map(noteJson))),
            stampSession = false
          )
        }
    )
  }.recover { case e => writer.commandResult("ListExtensions", e.getMessage, "error", stampSession = false) }

/**
 * When status yields no row, the result is still accepted, with an empty extensions array.
 */
def extensionStatusCmd(id: String)(using writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  Future {
    run("ExtensionStatus")(
      admin
        .flatMap(_.status(Host, id))
        .map(row =>
          writer.commandResult(
            "ExtensionStatus",
            id,
            "accepted",
            extensions = Some(Json.fromValues(row.toList.map(extRowJson))),
            stampSession = false
          )
        )
    )
  }.recover { case e => writer.commandResult("ExtensionStatus", e.getMessage, "error", stampSession = false) }

def installExtensionCmd(dir: String)(using writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  // The id is the last path segment, e.g. "/opt/ext/foo" gives "foo"; a dir without one (or not a
  // path) keeps its text. For a dir without one, such as "/", install answers a Left that run
  // reports; only text that is not a path throws inside the Future and fails into recover.
  val id = scala.util.Try(Path.of(dir).getFileName.toString).getOrElse(dir)
  // id is computed before the Future so both run and recover log under the same id.
  Future {
    run("InstallExtension", id)(admin.flatMap(_.install(Host, Path.of(dir)))
      .map(_ => writer.commandResult("InstallExtension", id, "accepted", stampSession = false)))
  }.recover { case e =>
    logOp("InstallExtension", id, "error", e.getMessage)
    writer.commandResult("InstallExtension", e.getMessage, "error", stampSession = false)
  }

def uninstallExtensionCmd(id: String)(using writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  Future {
    // Mirrors install: the id goes straight to uninstall and is logged on both the Left and
    // exception paths.
    run("UninstallExtension", id)(admin.flatMap(_.uninstall(Host, id))
      .map(_ => writer.commandResult("UninstallExtension", id, "accepted", stampSession = false)))
  }.recover { case e =>
    logOp("UninstallExtension", id, "error", e.getMessage)
    writer.commandResult("UninstallExtension", e.getMessage, "error", stampSession = false)
  }
