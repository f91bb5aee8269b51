/*
 * Wraps an AgentChannel and a SessionMeta, bound to one project hash, to read, write, list and
 * title agent sessions. Reads fetch platform rows, and rowToSessionLine turns each row into a
 * typed SessionLine. It prefers a decodable legacy payloadJson and otherwise dispatches first on
 * message type and then on role. Writes go through persistRecord, which encodes non-message
 * records with LineCodec, appends them fire-and-forget under timing, and then emits a trace line.
 * Status and title writes go through SessionMeta, while title reads and traces go straight to the
 * channel.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.CliTimingSink
import ai.fenvatra.agent.bridge.CliTimingSink.timedFuture
import ai.fenvatra.agent.channel.{AgentChannel, ChannelMessage, ChannelMessageWindow, MessageRole, MessageType}
import ai.fenvatra.agent.observe.TraceSpan
import org.slf4j.LoggerFactory

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Session IO operations. Reads and writes of the session data are
 * forwarded through `AgentChannel`.
 */
class SessionIO(
    channel: AgentChannel,
    projectHash: String,
    meta: SessionMeta
)(using ec: ExecutionContext) {

  /**
   * Lazy, so the logger is only created when fireAndForget first logs a failed append.
   */
  private lazy val log = LoggerFactory.getLogger(getClass)

  def appendLine(
    sessionId: String,
    lineNo: Int,
    turn: Int,
    encoded: String,
    fields: Map[String, String]
  ): Future[Unit] =
    channel.appendSessionLine(sessionId, lineNo, turn, encoded, fields)

  /** Soft-delete the session by setting its status to `deleted`. */
  def deleteSessionAsync(id: String): Future[Unit] =
    // Deletion only changes the status through meta, so the session's rows are not removed by this
    // call.
    meta.setStatus(id, "deleted")

  /** Full read of the structured session messages. */
  def loadSessionMessagesAsync(id: String): Future[List[ChannelMessage]] =
    channel.loadSessionMessages(id)

  /** Paged read of the session messages. */
  def loadSessionMessageWindowAsync(
    id: String, limit: Int, beforeMessageId: Option[String] = None
  ): Future[ChannelMessageWindow] =
    channel.loadSessionMessageWindow(id, limit, beforeMessageId)

  def rowsToSessionLines(rows: List[ChannelMessage]): List[SessionLine] =
    // Rows that map to None are dropped, so the result can be shorter than the input.
    rows.flatMap(rowToSessionLine)

  /** Converts a platform-side `agent_message` row to a typed `SessionLine`.
    *
    * Current platform rows carry a [[MessageRole]] plus [[MessageType]] and
    * are decoded here directly. Legacy rows stored the whole
    * `SessionLine` as `payloadJson`; those are decoded through [[LineCodec]]
    * when no typed content is present. */
  private def rowToSessionLine(row: ChannelMessage): Option[SessionLine] = {
    // A missing or unparseable createdAt falls back to the current time (see parseInstant).
    val ts = parseInstant(row.createdAt)
    // Option guards a null id, and blank ids become None so they never replace a payload id.
    val rowId = Option(row.id).map(_.trim).filter(_.nonEmpty)
    val origin = row.messageOrigin.map(_.trim).filter(_.nonEmpty)
    val fromLegacyPayload = row.payloadJson
      .flatMap(io.circe.parser.parse(_).toOption)
      .flatMap(LineCodec.decode)
      .filter {
        // A legacy MessageRecord is used only when the row has no typed content; other record
        // kinds from the payload are always accepted.
        case _: MessageRecord => row.content.isEmpty
        case _                => true
      }
      .map {
        // The row's id wins over the id inside the payload; the payload id survives only when the
        // row id is absent or blank.
        case m: MessageRecord => m.copy(id = rowId.orElse(m.id))
        case other            => other
      }
    // A decoded legacy payload short-circuits the type and role dispatch below.
    if (fromLegacyPayload.isDefined) fromLegacyPayload
    else
      // Message type is checked first; the role is consulted only for types not matched here.
      row.messageType match {
        case t if t == MessageType.text(MessageType.Reasoning) =>
          // Reasoning becomes an assistant record with empty text, and empty or missing reasoning
          // content yields no line.
          row.content.filter(_.nonEmpty).map { text =>
            MessageRecord(MessageRole.text(MessageRole.Assistant), "", ts, reasoning = Some(text),
              id = rowId)
          }
        case t if t == MessageType.text(MessageType.ToolResult) =>
          val name = row.toolName.filter(_.nonEmpty).getOrElse("tool")
          val body = row.content.getOrElse("")
          val content =
            // Prepends a name header unless one is present, e.g. toolName None and content "ok"
            // give "tool_name: tool\nok", while a body already starting with "tool_name:" is kept
            // unchanged.
            if (body.startsWith("tool_name:")) body else s"tool_name: $name\n$body"
          Some(MessageRecord(MessageRole.text(MessageRole.Tool), content, ts,
            toolCallId = row.toolCallId.filter(_.nonEmpty),
            toolStatus = row.status.filter(_.nonEmpty),
            id = rowId))
        case t if t == MessageType.text(MessageType.Plan) =>
          Some(MessageRecord(MessageRole.text(MessageRole.Assistant), row.content.getOrElse(""), ts,
            id = rowId, messageType = Some(MessageType.text(MessageType.Plan)),
            payloadJson = row.payloadJson.filter(_.nonEmpty)))
        case t if t == MessageType.text(MessageType.PlanBuild) =>
          Some(MessageRecord(MessageRole.text(MessageRole.User), row.content.getOrElse(""), ts,
            id = rowId, origin = origin, messageType = Some(MessageType.text(MessageType.PlanBuild)),
            payloadJson = row.payloadJson.filter(_.nonEmpty)))
        // Both goal kinds share one mapping but keep the row's own type t on the record.
        case t if t == MessageType.text(MessageType.GoalOutcome) ||
            t == MessageType.text(MessageType.GoalStepConclusion) =>
          Some(MessageRecord(MessageRole.text(MessageRole.Assistant), row.content.getOrElse(""), ts,
            id = rowId, origin = origin, messageType = Some(t),
            payloadJson = row.payloadJson.filter(_.nonEmpty)))
        case _ =>
          row.role match {
            case r if r == MessageRole.text(MessageRole.User) =>
              // User rows with empty or missing content are dropped.
              row.content.filter(_.nonEmpty).map { text =>
                MessageRecord(MessageRole.text(MessageRole.User), text, ts, id = rowId, origin = origin,
                  payloadJson = row.payloadJson.filter(_.nonEmpty))
              }
            case r if r == MessageRole.text(MessageRole.Assistant) =>
              val toolCalls = row.payloadJson.flatMap(LineCodec.parseToolCalls)
              val text = row.content.getOrElse("")
              // An assistant row is dropped only when it has no text and no non-empty tool-call
              // list, e.g. content None with a payload that parses to an empty list gives None.
              if (text.isEmpty && !toolCalls.exists(_.nonEmpty)) None
              else Some(MessageRecord(MessageRole.text(MessageRole.Assistant), text, ts,
                toolCalls = toolCalls, id = rowId,
                status = row.status.filter(_.nonEmpty)))
            case r if r == MessageRole.text(MessageRole.Tool) =>
              // Unlike user rows, an empty tool body is kept; only a missing body is dropped.
              row.content.map { body =>
                MessageRecord(MessageRole.text(MessageRole.Tool), body, ts,
                  toolCallId = row.toolCallId.filter(_.nonEmpty),
                  toolStatus = row.status.filter(_.nonEmpty),
                  id = rowId)
              }
            // Rows whose role matches none of the three known roles yield no line.
            case _ => None
          }
      }
  }

  def listSessionsAsync(limit: Int): Future[List[Summary]] =
    channel.listSessions(projectHash, limit).map { infos =>
      infos.map(i =>
        Summary(
          i.id, parseInstant(i.updatedAt), i.messageCount, 0L
        ))
    }

  /** Rich variant for UIs. */
  def listInfosAsync(limit: Int, currentId: String, cwd: Option[String]): Future[List[Info]] =
    channel.listSessions(projectHash, limit).map { infos =>
      infos.map { i =>
        Info(
          id             = i.id,
          title          = i.title,
          summary        = i.summary,
          lastModified   = parseInstant(i.updatedAt),
          messageCount   = i.messageCount,
          cwd            = cwd,
          isCurrent      = i.id == currentId,
          runMode        = i.runMode.filter(_.nonEmpty),
          modelSettingsJson = i.modelSettingsJson.filter(_.nonEmpty),
          engineKind     = i.engineKind.filter(_.nonEmpty)
        )
      }
    }

  // ── persistence ────────────────────────────────────────────────────

  /** Persist the human-readable session title. */
  def setTitleAsync(sessionId: String, title: String): Future[Unit] =
    meta.setTitle(sessionId, title)

  /** Read back the session title (if any). */
  def titleAsync(sessionId: String): Future[Option[String]] =
    channel.sessionTitle(sessionId)

  /** Forward a trace span to the channel's sink. */
  def traceSpan(span: TraceSpan): Unit = channel.traceSpan(span)

  /** Forward a per-record trace to the channel's sink. */
  def traceSessionLine(
    sessionId: String,
    lineNo: Int,
    traceType: String,
    content: String
  ): Unit =
    channel.traceSessionLine(sessionId, lineNo, traceType, content)

  /**
   * Fire-and-forget append to the channel. A failed append is only logged
   * and does not break the run.
   *
   * The call is timed on [[CliTimingSink]] under the
   * `session.channel.appendLine` label. Message records are not appended
   * here.
   */
  def persistRecord(
    sessionId: String,
    record: SessionLine,
    lineNo: Int,
    userMsgCount: Int,
    timing: CliTimingSink
  ): Unit = record match {
    case _: MessageRecord => // message records are skipped
    case rec =>
      // Simple class name with any trailing "$" removed; it is used only in the failure warning.
      val recordName = rec.getClass.getSimpleName.stripSuffix("$")
      // The turn number is derived by LineCodec from the record and the count of user messages
      // seen so far.
      val turn = LineCodec.turnNo(rec, userMsgCount)
      val encoded = LineCodec.encode(rec).noSpaces
      val fields = LineCodec.fields(rec)
      // The append is passed by name, so it starts inside timedFuture, and this call returns
      // without waiting.
      fireAndForget("session.channel.appendLine", recordName, timing) {
        appendLine(sessionId, lineNo, turn, encoded, fields)
      }
      val (traceType, content) = LineCodec.traceInfo(rec, encoded)
      // The trace is sent right after the append is started, so it goes out even when the append
      // later fails.
      traceSessionLine(sessionId, lineNo, traceType, content)
  }

  /** Currently a no-op: nothing is persisted for the session metadata. */
  def saveMetadataAsync(sessionId: String, workspace: String, model: String, timing: CliTimingSink): Unit = {
    // The arguments are bound to a discarded tuple, and nothing is sent to the channel or meta.
    val _ = (sessionId, workspace, model, timing)
  }

  private def fireAndForget(label: String, recordName: String, timing: CliTimingSink)(f: => Future[Unit]): Unit =
    // Only the failure side is observed: a success is ignored, and a failure logs a warning with
    // the exception message.
    timedFuture(timing, label)(f)
      .failed
      .foreach { e =>
        log.warn(s"$label skipped for $recordName: ${e.getMessage}")
      }

  private def parseInstant(value: Option[String]): Instant =
    // Text that Instant.parse rejects, or no value at all, gives Instant.now(), so repeated reads
    // of the same row can yield different timestamps.
    value.flatMap(v => Try(Instant.parse(v)).toOption).getOrElse(Instant.now())
}
