package ai.fenvatra.agent.bridge

import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.FutureConverters.*
import scala.util.{Failure, Success}

import ai.fenvatra.agent.channel.{AgentAttachProtocol, ClientCommand, pinAfterWrite}
import ai.fenvatra.agent.shard.session.{FollowUpLanded, SessionEntity, SessionShard}
import ai.fenvatra.agent.engine.EngineCallResult
import ai.fenvatra.agent.mention.ScopeIds
import ai.fenvatra.agent.shard.RuntimeDb
import io.circe.Json
import io.circe.parser.parse as parseJson
import io.circe.syntax.*
import org.apache.pekko.util.Timeout

final class CommandLoop:

  private def mentionScopeAsync(sessionId: String): Future[ScopeIds] =
    given Timeout = Timeout(5.seconds)
    val mgr = sessionsFor(sessionId)
    // Empty hashes become None, and the workspace path is kept only when it is an existing
    // directory.
    val hash = Option(mgr.projectHashValue).filter(_.nonEmpty)
    val root = Option(mgr.workspacePath).filter(Files.isDirectory(_))
    // Any failure of the snapshot ask, including the five-second timeout, is recovered below, so
    // this future never fails and the mention lookup always gets a scope.
    SessionShard.ref(system, sessionId).ask(SessionEntity.Cmd.Snapshot.apply).map { st =>
      ScopeIds(
        projectId = st.tenant.projectId,
        projectHash = hash,
        sessionId = Some(sessionId),
        workspaceRoot = root,
        repoHash = hash
      )
    }(using bridgeCommands).recover { case _ =>
      // Without the tenant snapshot the project hash stands in as the project id, so mention
      // lookups stay scoped to this workspace.
      log.warn(s"mention scope snapshot failed for $sessionId")
      ScopeIds(
        projectId = hash,
        projectHash = hash,
        sessionId = Some(sessionId),
        workspaceRoot = root,
        repoHash = hash
      )
    }(using bridgeCommands)

  private def localCommand(line: String): Option[(String, String, Option[String], Boolean)] =
    localCommands.localCommand(line)

  private def handleLocalCommand(
      name: String,
      args: String,
      sessionIdOpt: Option[String],
      generateTitle: Boolean = false
  ): Future[Unit] =
    localCommands.handleLocalCommand(name, args, sessionIdOpt, generateTitle)

  def raceStreamWithGrace(
      streamF: Future[StreamResult],
      streamStop: Promise[Unit],
      skillResult: Either[String, String],
      abort: Future[Unit]
  )(using ExecutionContext): Future[StreamResult] =
    localCommands.raceStreamWithGrace(streamF, streamStop, skillResult, abort)

  private def setMode(sessionId: String, mode: String, commandName: String): Future[Unit] =
    localCommands.setMode(sessionId, mode, commandName)

  private def setEngineKindCmd(sessionId: String, kind: String): Future[Unit] =
    switchBusy(sessionId)(using bridgeCommands).flatMap { busy =>
      ai.fenvatra.agent.engine.EngineIds.switch(kind, busy, engines.available, engines.defaultId) match
        case ai.fenvatra.agent.engine.EngineSwitch.Rejected(detail) =>
          writer.withSessionId(
            sessionId,
            () => writer.commandResult("SetEngineKind", detail, "rejected")
          )
          Future.unit
        case ai.fenvatra.agent.engine.EngineSwitch.Apply(stored) =>
          // The prior kind is captured before pinning the new one so every failure path below can
          // restore it.
          val previous = ai.fenvatra.agent.engine.EngineIds.persist(opened.idOf(sessionId))
          // The kind is pinned in memory before the database write, so every later failure must
          // re-pin `previous`.
          pinKind(sessionId, stored)
          RuntimeDb
            .tables(system, dispatchers)
            .write(_.sessions.setEngineKind(sessionId, stored, Instant.now))
            .flatMap { rows =>
              // A Left restores only the in-memory pin; the row written above is not rolled back
              // on this path.
              pinAfterWrite(rows, stored) match
                case Left(detail) =>
                  pinKind(sessionId, previous)
                  writer.withSessionId(
                    sessionId,
                    () => writer.commandResult("SetEngineKind", detail, "rejected")
                  )
                  Future.unit
                case Right(pinned) =>
                  emitKindCaps(sessionId)
                  // If rebinding to the new kind fails, the database row, the pin and the binding
                  // are all walked back to `previous` before reporting.
                  bindAfterKind(sessionId, pinned).transformWith {
                    case Success(_) =>
                      writer.withSessionId(
                        sessionId,
                        () => writer.commandResult("SetEngineKind", pinned.getOrElse("fast"))
                      )
                      Future.unit
                    case Failure(e) =>
                      RuntimeDb
                        .tables(system, dispatchers)
                        .write(_.sessions.setEngineKind(sessionId, previous, Instant.now))
                        .flatMap { _ =>
                          pinKind(sessionId, previous)
                          // The outcome of rebinding to the prior kind is ignored; the client
                          // always receives the original error.
                          bindAfterKind(sessionId, previous).transform { _ =>
                            writer.withSessionId(
                              sessionId,
                              () => writer.commandResult("SetEngineKind", e.getMessage, "error")
                            )
                            Success(())
                          }(using bridgeCommands)
                        }(using bridgeCommands)
                  }(using bridgeCommands)
            }(using bridgeCommands)
            .recover { case e =>
              pinKind(sessionId, previous)
              writer.withSessionId(
                sessionId,
                () => writer.commandResult("SetEngineKind", e.getMessage, "error")
              )
            }(using bridgeCommands)
    }(using bridgeCommands)

  /** Re-sends the skills list after an engine-kind switch. */
  private def emitKindCaps(sessionId: String): Unit =
    writer.withSessionId(
      sessionId, { () => localCommands.handleSkillsListCommand("", sessionId); () }
    )

  private def bindAfterKind(sessionId: String, stored: Option[String]): Future[Unit] =
    opened.rebind(sessionId, stored)(using bridgeCommands).map(_ => ())(using bridgeCommands)

  private def dshCallCmd(
      method: String,
      payloadJson: String,
      sessionId: Option[String],
      requestId: Option[String]
  ): Future[Unit] =
    def emit(
        status: String,
        message: String,
        value: Option[Json],
        error: Option[Json]
    ): Unit =
      writer.commandResult(
        name = "DshCall",
        content = message,
        status = status,
        sessionId = sessionId,
        requestId = requestId,
        method = Some(method),
        value = value,
        error = error,
        sessionExists = sessionId.exists(_.nonEmpty)
      )

    // A payload that is not valid JSON is answered with a bad-request result and never reaches an
    // engine.
    parseJson(payloadJson) match
      case Left(_) =>
        emit(
          "error",
          "bad-request",
          None,
          Some(Json.obj("code" -> "bad-request".asJson, "message" -> "payload".asJson))
        )
        Future.unit
      case Right(raw) =>
        // The command's session id is merged in only when the payload has no non-blank
        // `sessionId`. A caller-supplied value always wins.
        val payload = sessionId.filter(_.nonEmpty).fold(raw) { id =>
          if raw.hcursor.get[String]("sessionId").toOption.exists(_.trim.nonEmpty) then raw
          else raw.deepMerge(Json.obj("sessionId" -> id.asJson))
        }
        // When no runtime can be resolved for the session or default engine, an unavailable error
        // is sent instead.
        val rt = CommandLoop.callRuntime(
          sessionId,
          opened.idOf(_),
          engines.defaultId,
          engines.available,
          engines.get(_)
        )
        rt match
          case None =>
            emit(
              "error",
              "engine unavailable",
              None,
              Some(Json.obj("code" -> "unavailable".asJson, "message" -> "engine unavailable".asJson))
            )
            Future.unit
          case Some(runtime) =>
            log.info(s"DshCall method=$method requestId=${requestId.getOrElse("")}")
            val pending = runtime.call(method, payload)
            // The pending call is bridged into a CompletableFuture so `orTimeout` can bound the
            // wait. The timeout only stops the wait; the engine call is left running.
            val cf = new CompletableFuture[EngineCallResult]()
            pending.onComplete {
              case Success(result) => cf.complete(result)
              case Failure(e)      => cf.completeExceptionally(e)
            }(using bridgeCommands)
            // After 8 seconds the reply fails with a TimeoutException and is reported through the
            // recover below.
            cf.orTimeout(8, TimeUnit.SECONDS).asScala
              .map { result =>
                val (status, message, value, error) = CommandLoop.wireCall(result)
                emit(status, message, value, error)
              }(using bridgeCommands)
              .recover { case e: Throwable =>
                emit(
                  "error",
                  e.getMessage,
                  None,
                  Some(Json.obj("code" -> "error".asJson, "message" -> e.getMessage.asJson))
                )
              }(using bridgeCommands)

  // Goal command handlers delegate to goalControl.

  private def listGoalsCmd(
      projectId: Option[String],
      status: Option[String],
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.listGoalsCmd(projectId, status, tenantId, appId)

  private def confirmGoalCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String],
      sessionId: Option[String] = None,
      patchJson: Option[String] = None
  ): Future[Unit] =
    goalControl.confirmGoalCmd(goalId, tenantId, appId, sessionId, patchJson)

  private def patchGoalCmd(
      goalId: String,
      patchJson: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.patchGoalCmd(goalId, patchJson, tenantId, appId)

  private def steerGoalCmd(
      goalId: String,
      note: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.steerGoalCmd(goalId, note, tenantId, appId)

  private def emitLatestFollowUpProjection(sessionId: String): Unit =
    goalControl.emitLatestFollowUpProjection(sessionId)

  private def routeSessionFollowUp(sessionId: String, name: String, cmd: ClientCommand): Unit =
    goalControl.routeSessionFollowUp(sessionId, name, cmd)

  private def noteFollowUpDrained(landed: FollowUpLanded): Unit =
    goalControl.noteFollowUpDrained(landed)

  private def flushPendingFollowUpAttach(sessionId: String): Unit =
    goalControl.flushPendingFollowUpAttach(sessionId)

  private def attachEngineRun(
      sessionId: String,
      runId: String,
      clientMessageId: Option[String] = None,
      text: String = ""
  ): Unit =
    goalControl.attachEngineRun(sessionId, runId, clientMessageId, text)

  private def watchGoal(
      goalId: String,
      sessionId: String,
      fromSeqOpt: Option[Long] = None
  ): Unit =
    goalControl.watchGoal(goalId, sessionId, fromSeqOpt)

  private def watchGoalIfActive(goalId: String): Unit =
    goalControl.watchGoalIfActive(goalId)

  private def goalStatusCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.goalStatusCmd(goalId, tenantId, appId)

  private def escalateResumeCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.escalateResumeCmd(goalId, tenantId, appId)

  private def escalateFailCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.escalateFailCmd(goalId, tenantId, appId)

  private def pauseGoalCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.pauseGoalCmd(goalId, tenantId, appId)

  private def resumeGoalCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.resumeGoalCmd(goalId, tenantId, appId)

  private def cancelGoalCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.cancelGoalCmd(goalId, tenantId, appId)

  private def deleteGoalCmd(
      goalId: String,
      tenantId: Option[String],
      appId: Option[String]
  ): Future[Unit] =
    goalControl.deleteGoalCmd(goalId, tenantId, appId)

  private def handleConfirmGoalSlash(args: String, sessionId: String): Future[Unit] =
    goalControl.handleConfirmGoalSlash(args, sessionId)

  private def resolveGoalIdByStatuses(
      sessionId: String,
      statuses: Set[String]
  )(using ExecutionContext): Future[Option[String]] =
    goalControl.resolveGoalIdByStatuses(sessionId, statuses)

  private def handleUserMessage(
      sessionId: String,
      text: String,
      clientMessageId: String,
      generateTitle: Boolean = false,
      useModel: Option[String] = None,
      mode: Option[String] = None,
      effort: Option[String] = None,
      thinking: Option[Boolean] = None,
      mentions: List[AgentAttachProtocol.MentionChip] = Nil,
      planBuild: Option[AgentAttachProtocol.PlanBuildPayload] = None,
      images: List[AgentAttachProtocol.SubmitImage] = Nil
  ): Unit =
    handleUserMessageChat(
      sessionId,
      text,
      clientMessageId,
      generateTitle = generateTitle,
      useModel = useModel,
      mode = mode,
      effort = effort,
      thinking = thinking,
      mentions = mentions,
      planBuild = planBuild,
      images = images
    )

  private def handleUserMessageChat(
      sessionId: String,
      text: String,
      clientMessageId: String,
      generateTitle: Boolean,
      useModel: Option[String],
      mode: Option[String],
      effort: Option[String],
      thinking: Option[Boolean],
      mentions: List[AgentAttachProtocol.MentionChip] = Nil,
      planBuild: Option[AgentAttachProtocol.PlanBuildPayload] = None,
      images: List[AgentAttachProtocol.SubmitImage] = Nil
  ): Unit =
    // While the session's working directory is busy, the message is rejected with the busy detail
    // and is not submitted.
    cwdBusyDetail(sessionId) match
      case Some(detail) =>
        writer.withSessionId(sessionId, () => writer.inputRejected(Some(clientMessageId), detail))
      case None =>
        submitUserMessageChat(
          sessionId,
          text,
          clientMessageId,
          generateTitle,
          useModel,
          mode,
          effort,
          thinking,
          mentions,
          planBuild,
          images
        )
