/*
 * Turns engine-management commands into calls on the bound EngineAdmin and reports each outcome as
 * a commandResult event on JsonEvents. Each command gets the admin through engAdmin and runs its
 * operation inside runEng. A Left fault becomes an "error" reply with text from engNotice. A Right
 * result has already written an "accepted" reply carrying rows serialized by rowJson. Exceptions
 * are caught by the Future's recover and reported as errors using the exception message.
 * InstallEngine differs: it runs on the global pool and its returned Future completes at once, not
 * when the install ends.
 */
package ai.fenvatra.agent.bridge.ext

import scala.concurrent.{ExecutionContext, Future}

import ai.fenvatra.agent.bridge.{BridgeReply, JsonEvents}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.engine.{
  AdapterPhase,
  EngineId,
  EngineKind,
  EngineLog,
  EngineRow,
  ProcessPhase,
  ProgramPhase
}
import ai.fenvatra.agent.runtime.engine.{EngineAdmin, EngineAdminFault}
import ai.fenvatra.agent.runtime.ext.ExtPrincipal
import io.circe.Json
import io.circe.syntax.*
import org.slf4j.LoggerFactory

/**
 * Only runEng writes to this logger, and only for commands that pass a non-empty target.
 */
val engLog = LoggerFactory.getLogger("ai.fenvatra.agent.bridge.eng")

/** 本机发起的 Eng* 命令使用的内核 principal。 */
val EngHost = ExtPrincipal("", ownerOk = true, serviceOk = true)

/** ListEngines —— READ:列出全部引擎,`data` 是行快照。 */
def listEnginesCmd(writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] = {
  // The Future body and its recover both run on this wrapped bridge command context.
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)

  Future
    .apply {
      // No target is passed, so ListEngines never logs through engLog; a fault still becomes an
      // error reply.
      runEng(
        "ListEngines",
        body = () =>
          engAdmin.flatMap(_.list(EngHost)).map { rows =>
            // The summary is the row count, e.g. three rows give "3 engines", while the id-taking
            // commands put the id there instead.
            writer.commandResult(
              "ListEngines",
              s"${rows.size} engines",
              "accepted",
              engines = Some(Json.fromValues(rows.map(rowJson))),
              stampSession = false
            )
          },
        writer = writer
      )
    }
    .recover { case e: Throwable =>
      // This handles only thrown exceptions; fault values have already been answered inside runEng
      // and never reach here.
      writer.commandResult("ListEngines", e.getMessage, "error", stampSession = false)
    }
}

// 带 id 的引擎写命令:各自调 EngineAdmin 的对应方法,成功回行快照。
def enableEngineCmd(id: String, writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  // Each of these delegates to writeEng and differs only in the command name and the EngineAdmin
  // method called.
  writeEng("EnableEngine", id, _.enable(EngHost, EngineId(id)), writer, dispatchers)

def disableEngineCmd(id: String, writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  writeEng("DisableEngine", id, _.disable(EngHost, EngineId(id)), writer, dispatchers)

def startEngineCmd(id: String, writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  writeEng("StartEngine", id, _.start(EngHost, EngineId(id)), writer, dispatchers)

def stopEngineCmd(id: String, writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  writeEng("StopEngine", id, _.stop(EngHost, EngineId(id)), writer, dispatchers)

def setDefaultEngineCmd(id: String, writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  writeEng("SetDefaultEngine", id, _.setDefault(EngHost, EngineId(id)), writer, dispatchers)

def uninstallEngineCmd(id: String, writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  writeEng("UninstallEngine", id, _.uninstall(EngHost, EngineId(id)), writer, dispatchers)

def cancelEngineInstallCmd(id: String, writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] =
  writeEng("CancelEngineInstall", id, _.cancelInstall(EngHost, EngineId(id)), writer, dispatchers)

/** InstallEngine —— 在后台跑安装并立即返回;安装期把每条输出经 `engineInstallLog` 推出去;成功 data 是行快照,
  * 取消收敛为 **status="cancelled"** 的 commandResult(非 error),data 只含该引擎的行。
  */
def installEngineCmd(id: String, writer: JsonEvents, dispatchers: RuntimeDispatchers): Future[Unit] = {
  // This uses the global pool rather than `dispatchers.bridge.commands`, so the install runs outside
  // the bridge command dispatcher for its whole duration; the wrapping carries the reply stamp over.
  given ExecutionContext = BridgeReply.wrapping(ExecutionContext.global)

  // The Future is started and not returned, so the caller cannot await the install; its result
  // arrives only as events.
  Future {
    runEng(
      "InstallEngine",
      id,
      () =>
        engAdmin.flatMap { a =>
          // Every install output line is forwarded as soon as it arrives, so the log events
          // precede the final commandResult.
          a.install(EngHost, EngineId(id), log => writer.engineInstallLog(id, log.stream, log.text, log.seq))
            .map { rows =>
              writer.commandResult("InstallEngine", id, "accepted", engines = Some(Json.fromValues(rows.map(rowJson))), stampSession = false)
            }
            .left
            .flatMap {
              // Because left.flatMap can yield a Right, a cancel that lists successfully counts as
              // success in runEng and is logged with status=accepted, even though the reply says
              // cancelled.
              case EngineAdminFault.Cancelled =>
                a.list(EngHost).map { all =>
                  // If the id is absent from the listing, engines is an empty array; if listing
                  // fails, its fault goes to runEng as an error.
                  val rows = all.filter(_.id == EngineId(id))
                  writer.commandResult(
                    "InstallEngine",
                    "cancelled",
                    "cancelled",
                    engines = Some(Json.fromValues(rows.map(rowJson))),
                    stampSession = false
                  )
                }
              // Every fault other than Cancelled passes through unchanged and becomes an error
              // reply in runEng.
              case other => Left(other)
            }
        },
      writer
    )
  }.recover { case e: Throwable =>
    writer.commandResult("InstallEngine", e.getMessage, "error", stampSession = false)
  }
  // Returning a completed Future here is what lets the command reply before the install finishes.
  Future.unit
}

// ---- 助手 ----

/** 带 id 的写命令骨架:跑对应 op ⇒ 成功回行快照,失败回错误 commandResult。 */
def writeEng(
    name: String,
    id: String,
    op: EngineAdmin => Either[EngineAdminFault, List[EngineRow]],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] = {
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)

  Future
    .apply {
      // If no admin is bound, op never runs and the reply is "engine not ready".
      runEng(name, id, () => engAdmin.flatMap(op).map { rows =>
        writer.commandResult(name, id, "accepted", engines = Some(Json.fromValues(rows.map(rowJson))), stampSession = false)
      }, writer)
    }
    .recover { case e: Throwable =>
      writer.commandResult(name, e.getMessage, "error", stampSession = false)
    }
}

/** 取 EngineAdmin —— 未绑定 ⇒ `Left(EngineDown)`。 */
def engAdmin: Either[EngineAdminFault, EngineAdmin] =
  // The bound flag is read on each call, so every command sees the binding state at the moment it
  // runs.
  if (EngineAdmin.bound) Right(EngineAdmin.current) else Left(EngineAdminFault.EngineDown)

/** 跑求值并把错误映射成 status="error" 的 commandResult:
  * 成功且带 target 时记 info;失败且带 target 时记 warn。
  */
def runEng(name: String, target: String = "", body: () => Either[EngineAdminFault, Unit], writer: JsonEvents): Unit =
  // body runs once; on Right nothing is written here because body has already sent its own reply.
  body() match {
    case Right(_) =>
      if (target.nonEmpty) engLog.info(s"$name id=$target status=accepted")
    case Left(fault) =>
      val text = engNotice(fault)
      if (target.nonEmpty) engLog.warn(s"$name id=$target status=error detail=$text")
      // The error reply is sent whether or not a target was given; only the warn log depends on
      // it.
      writer.commandResult(name, text, "error", stampSession = false)
  }

/** fault → 回给端的提示文本。 */
def engNotice(fault: EngineAdminFault): String = fault match {
  case EngineAdminFault.Denied     => "denied"
  case EngineAdminFault.EngineDown => "engine not ready"
  case EngineAdminFault.RemoteUrl  => "remote url forbidden"
  case EngineAdminFault.Busy       => "Busy"
  case EngineAdminFault.Idle       => "Idle"
  case EngineAdminFault.Cancelled  => "cancelled"
  // Op faults carry their own text, which is returned unchanged.
  case EngineAdminFault.Op(d)      => d
}

/** EngineRow → JSON:phase 钉 lowercase 串(`"stopped"/"running"/...`);
  * `processDetail` None 整键缺省;`installLog` 空时省键、非空时投。
  */
def rowJson(r: EngineRow): Json = {
  val b = List.newBuilder[(String, Json)]
  b += "id" -> EngineId.value(r.id).asJson
  // Any kind other than Builtin is reported as "extension".
  b += "kind" -> (if (r.kind == EngineKind.Builtin) "builtin" else "extension").asJson
  b += "adapter" -> adapterOf(r.adapter).asJson
  b += "program" -> programOf(r.program).asJson
  b += "process" -> processOf(r.process).asJson
  // Fields appear in the order they are added, and processDetail is only added when it is Some.
  r.processDetail.foreach(d => b += "processDetail" -> d.asJson)
  b += "isDefault" -> r.isDefault.asJson
  b += "inRegistry" -> r.inRegistry.asJson
  b += "actions" -> r.actions.asJson
  // An empty log omits the key rather than sending an empty array.
  if (r.installLog.nonEmpty) b += "installLog" -> Json.fromValues(r.installLog.map(logJson))
  Json.fromFields(b.result())
}

/**
 * Uses the same three fields that engineInstallLog receives during an install.
 */
def logJson(l: EngineLog): Json =
  Json.obj("stream" -> l.stream.asJson, "text" -> l.text.asJson, "seq" -> l.seq.asJson)

/**
 * These phase mappers supply the lowercase strings that rowJson writes for the adapter, program
 * and process fields.
 */
def adapterOf(p: AdapterPhase): String = p match {
  case AdapterPhase.Ready    => "ready"
  case AdapterPhase.Disabled => "disabled"
  case AdapterPhase.Failed   => "failed"
}

def programOf(p: ProgramPhase): String = p match {
  case ProgramPhase.Builtin    => "builtin"
  case ProgramPhase.Installed  => "installed"
  case ProgramPhase.Missing    => "missing"
  case ProgramPhase.Installing => "installing"
}

def processOf(p: ProcessPhase): String = p match {
  case ProcessPhase.None    => "none"
  case ProcessPhase.Stopped => "stopped"
  case ProcessPhase.Running => "running"
}
