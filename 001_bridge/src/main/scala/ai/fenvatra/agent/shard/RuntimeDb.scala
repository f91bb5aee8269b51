package ai.fenvatra.agent.shard

import ai.fenvatra.agent.bridge.OpenRun
import ai.fenvatra.agent.channel.{ChannelMessage, MessageType, SessionRow}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.shard.meta.TeamMemberItem
import ai.fenvatra.agent.storage.rel.table.{Goal, Run, Session, SessionEvent}
import org.apache.pekko.actor.typed.ActorSystem

import java.sql.{Connection, ResultSet}
import java.time.{Instant, OffsetDateTime, ZoneOffset}
import scala.annotation.targetName
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Using

/**
 * The runtime relational database of an actor system (an embedded H2 file under `~/.fast`, opened
 * when the system starts). Queries are plain JDBC with every value bound as a parameter; they run
 * on the DB dispatcher and answer with futures.
 */
object RuntimeDb:

  /** True when the database of `system` is open and its schema created; false when it could not be opened. */
  def ready(system: ActorSystem[?]): Boolean = RuntimeStore(system).isReady

  /** The tables of `system`, queried on the given dispatchers' DB pool. */
  def tables(system: ActorSystem[?])(using dispatchers: RuntimeDispatchers): Tables =
    Tables(RuntimeStore(system), dispatchers.db)

  /** The tables of `system`, queried on `dispatchers`' DB pool. */
  @targetName("tablesOn")
  def tables(system: ActorSystem[?], dispatchers: RuntimeDispatchers): Tables =
    tables(system)(using dispatchers)

  /** The append-only event logs of `system`, read on its DB pool. */
  def appendLog(system: ActorSystem[?]): AppendLog =
    AppendLog(RuntimeStore(system), AgentRuntimeDispatchers(system).db)

  /**
   * Access to the tables. `f` runs synchronously on one connection and must not keep the
   * repositories beyond its return; `write` runs it in a transaction.
   */
  final class Tables private[RuntimeDb] (store: RuntimeStore, ec: ExecutionContext):
    def read[A](f: Repos => A): Future[A] = store.withConnection(ec)(c => f(Repos(c)))
    def write[A](f: Repos => A): Future[A] = store.inTransaction(ec)(c => f(Repos(c)))

  /** The repositories of one connection. */
  final class Repos private[RuntimeDb] (c: Connection):
    val sessions: SessionRepo = SessionRepo(c)
    val runs: RunRepo         = RunRepo(c)
    val goals: GoalRepo       = GoalRepo(c)
    val teams: TeamRepo       = TeamRepo(c)
    val jobs: JobRepo         = JobRepo(c)
    val channel: ChannelRepo  = ChannelRepo(c)

  /** Rows of `sessions`. */
  final class SessionRepo private[RuntimeDb] (c: Connection):
    def byId(sessionId: String): Option[Session] =
      rows(c, "SELECT id, tenant_id, project_id, workspace_id, engine_kind FROM sessions WHERE id = ?",
        sessionId) { rs =>
        Session(rs.getString(1), rs.getString(2), opt(rs, 3), opt(rs, 4), opt(rs, 5))
      }.headOption

    /** Binds the session to the workspace with hash `workspaceId`. */
    def bindWorkspace(sessionId: String, workspaceId: String, at: Instant): Int =
      update(c, "UPDATE sessions SET workspace_id = ?, updated_at = ? WHERE id = ?", workspaceId, at.atOffset(ZoneOffset.UTC), sessionId)

    /** The session's `run_mode` and `model_settings_json`. */
    def runSettings(sessionId: String): (Option[String], Option[String]) =
      rows(c, "SELECT run_mode, model_settings_json FROM sessions WHERE id = ?", sessionId)(rs => (opt(rs, 1), opt(rs, 2)))
        .headOption.getOrElse((None, None))

    /** Sets `run_mode` or `model_settings_json` of a session. */
    def setRunSetting(sessionId: String, column: "run_mode" | "model_settings_json", value: String, at: Instant): Int =
      update(c, s"UPDATE sessions SET $column = ?, updated_at = ? WHERE id = ?", value, at.atOffset(ZoneOffset.UTC), sessionId)

    /** Sets the engine kind of a session (`None` = the default engine); the number of rows changed. */
    def setEngineKind(sessionId: String, engineKind: Option[String], at: Instant): Int =
      update(c, "UPDATE sessions SET engine_kind = ?, updated_at = ? WHERE id = ?",
        engineKind.orNull, at.atOffset(ZoneOffset.UTC), sessionId)

  /** Rows of `runs`, oldest first. */
  final class RunRepo private[RuntimeDb] (c: Connection):
    /** Adds a run with status `running`; a goal's step run names its goal and step. */
    def start(runId: String, sessionId: String, agentId: Option[String], parentRunId: Option[String], runMode: String,
        triggerKey: Option[String], goalId: Option[String] = None, stepId: Option[String] = None): Unit =
      update(c, "INSERT INTO runs (id, session_id, agent_id, parent_run_id, status, run_mode, trigger_key, goal_id, step_id) " +
        "VALUES (?, ?, ?, ?, 'running', ?, ?, ?, ?)",
        runId, sessionId, agentId.orNull, parentRunId.orNull, runMode, triggerKey.orNull, goalId.orNull, stepId.orNull)

    /** Sets the status of a run; the number of rows changed. */
    def setStatus(runId: String, status: String, at: Instant): Int =
      update(c, "UPDATE runs SET status = ?, updated_at = ? WHERE id = ?", status, at.atOffset(ZoneOffset.UTC), runId)

    /** Runs of the session whose status is running, paused or waiting for the user. */
    def openBySession(sessionId: String): Vector[Run] =
      rows(c, s"SELECT $RunColumns FROM runs WHERE session_id = ? AND status IN $OpenRunIn ORDER BY created_at, id",
        (sessionId +: OpenRunStatuses)*)(run)

    def bySession(sessionId: String): Vector[Run] =
      rows(c, s"SELECT $RunColumns FROM runs WHERE session_id = ? ORDER BY created_at, id", sessionId)(run)

    def byId(runId: String): Option[Run] =
      rows(c, s"SELECT $RunColumns FROM runs WHERE id = ?", runId)(run).headOption

  /** Rows of `goals`. */
  final class GoalRepo private[RuntimeDb] (c: Connection):
    def byId(goalId: String): Option[Goal] =
      rows(c, s"SELECT $GoalColumns FROM goals WHERE id = ?", goalId)(goal).headOption

    /** Goals started from the session, oldest first. */
    def byOriginSession(sessionId: String): Seq[Goal] =
      rows(c, s"SELECT $GoalColumns FROM goals WHERE origin_session_id = ? ORDER BY created_at, id", sessionId)(goal)

    /** The tenant and app whose Meta entity holds the goal. */
    def owner(goalId: String): Option[(String, String)] =
      rows(c, "SELECT tenant_id, app_id FROM goals WHERE id = ? AND tenant_id IS NOT NULL AND app_id IS NOT NULL", goalId)(rs =>
        (rs.getString(1), rs.getString(2))).headOption

  /** The member agents of teams. */
  final class TeamRepo private[RuntimeDb] (c: Connection):
    /** The team's members in their order; none for an unknown team. */
    def members(teamId: String): Vector[TeamMemberItem] =
      teamMembers(c, teamId)

  /** Scheduled jobs across tenants, for the scheduler. */
  final class JobRepo private[RuntimeDb] (c: Connection):
    /** The active jobs whose next firing is at or before `at`, as (job id, tenant id, app id), earliest first. */
    def due(at: Instant): Vector[(String, String, String)] =
      rows(c, "SELECT id, tenant_id, app_id FROM scheduled_jobs WHERE status = 'active' AND next_fire_at IS NOT NULL " +
        "AND next_fire_at <= ? ORDER BY next_fire_at, id", at.atOffset(ZoneOffset.UTC))(rs => (rs.getString(1), rs.getString(2), rs.getString(3)))

  /** The channel's records: messages, session lines, traces, and the session rows it lists. */
  final class ChannelRepo private[RuntimeDb] (c: Connection):
    private val MessageCols =
      "id, created_at, message_origin, role, message_type, content, payload_json, tool_name, tool_call_id, status"

    def appendLine(sessionId: String, lineNo: Int, turn: Int, encoded: String, fieldsJson: String): Unit =
      update(c, "MERGE INTO session_lines (session_id, line_no, turn, encoded, fields_json) KEY (session_id, line_no) " +
        "VALUES (?, ?, ?, ?, ?)", sessionId, lineNo, turn, encoded, fieldsJson)

    /** Stores a message at the end of the session's transcript. */
    def appendMessage(sessionId: String, runId: Option[String], m: ChannelMessage): Unit =
      update(c, "INSERT INTO messages (id, session_id, seq, run_id, role, message_type, content, payload_json, tool_name, " +
        "tool_call_id, status, message_origin) VALUES (?, ?, (SELECT COALESCE(MAX(seq), 0) + 1 FROM messages WHERE session_id = ?), " +
        "?, ?, ?, ?, ?, ?, ?, ?, ?)", m.id, sessionId, sessionId, runId.orNull, m.role, m.messageType, m.content.orNull,
        m.payloadJson.orNull, m.toolName.orNull, m.toolCallId.orNull, m.status.orNull, m.messageOrigin.orNull)

    /** The newest `limit` messages before `beforeMessageId` (all when it is not given), oldest first, and whether older ones exist. */
    def messages(sessionId: String, limit: Int, beforeMessageId: Option[String]): (Vector[ChannelMessage], Boolean) =
      val before = beforeMessageId.flatMap(id =>
        rows(c, "SELECT seq FROM messages WHERE session_id = ? AND id = ?", sessionId, id)(_.getLong(1)).headOption)
        .getOrElse(Long.MaxValue)
      val newest = rows(c, s"SELECT $MessageCols FROM messages WHERE session_id = ? AND seq < ? ORDER BY seq DESC LIMIT ?",
        sessionId, before, limit.toLong + 1) { rs =>
        ChannelMessage(rs.getString(1), Option(rs.getObject(2, classOf[OffsetDateTime])).map(_.toInstant.toString), opt(rs, 3),
          rs.getString(4), rs.getString(5), opt(rs, 6), opt(rs, 7), opt(rs, 8), opt(rs, 9), opt(rs, 10))
      }
      (newest.take(limit).reverse, newest.size > limit)

    /** The user message that started run `runId` of the session. */
    def userText(sessionId: String, runId: String): Option[String] =
      rows(c, "SELECT content FROM messages WHERE session_id = ? AND run_id = ? AND role = 'user' ORDER BY seq LIMIT 1",
        sessionId, runId)(opt(_, 1)).headOption.flatten

    /** The body of the session's plan `planId`: the content of its `plan` message. */
    def planBody(sessionId: String, planId: String): Option[String] =
      rows(c, "SELECT content FROM messages WHERE session_id = ? AND id = ? AND message_type = ?",
        sessionId, planId, MessageType.text(MessageType.Plan))(opt(_, 1)).headOption.flatten

    /** Replaces the content and payload of the session's plan `planId`; false when the session has no such plan. */
    def updatePlan(sessionId: String, planId: String, content: String, payloadJson: String): Boolean =
      update(c, "UPDATE messages SET content = ?, payload_json = ? WHERE session_id = ? AND id = ? AND message_type = ?",
        content, payloadJson, sessionId, planId, MessageType.text(MessageType.Plan)) > 0

    /** The number of user messages: one per exchange. */
    def exchangeCount(sessionId: String): Int =
      rows(c, "SELECT COUNT(*) FROM messages WHERE session_id = ? AND role = 'user'", sessionId)(_.getInt(1)).head

    /** The sessions bound to the workspace `workspaceHash`, newest first. */
    def sessions(workspaceHash: String, limit: Int): Vector[SessionRow] =
      rows(c, "SELECT s.id, s.updated_at, (SELECT COUNT(*) FROM messages m WHERE m.session_id = s.id), s.title, s.summary, " +
        "s.run_mode, s.model_settings_json, s.engine_kind FROM sessions s WHERE s.workspace_id = ? AND s.status <> 'deleted' " +
        "ORDER BY s.updated_at DESC, s.id LIMIT ?", workspaceHash, limit) { rs =>
        SessionRow(rs.getString(1), Option(rs.getObject(2, classOf[OffsetDateTime])).map(_.toInstant.toString), rs.getInt(3),
          opt(rs, 4), opt(rs, 5), opt(rs, 6), opt(rs, 7), opt(rs, 8))
      }

    def title(sessionId: String): Option[String] =
      rows(c, "SELECT title FROM sessions WHERE id = ?", sessionId)(opt(_, 1)).headOption.flatten

    def trace(kind: String, name: String, sessionId: Option[String], runId: Option[String], detail: Option[String]): Unit =
      update(c, "INSERT INTO traces (kind, name, session_id, run_id, detail) VALUES (?, ?, ?, ?, ?)",
        kind, name, sessionId.orNull, runId.orNull, detail.orNull)

  /** The append-only logs. */
  final class AppendLog private[RuntimeDb] (store: RuntimeStore, ec: ExecutionContext):
    val sessionEvents: SessionEventLog = SessionEventLog(store, ec)

  /** The per-session event log, numbered by `seq` from 1. */
  final class SessionEventLog private[RuntimeDb] (store: RuntimeStore, ec: ExecutionContext):
    /** Highest seq stored for the session; 0 when it has none. */
    def maxSeq(sessionId: String): Future[Long] =
      store.withConnection(ec) { c =>
        rows(c, "SELECT COALESCE(MAX(seq), 0) FROM session_events WHERE session_id = ?", sessionId)(
          _.getLong(1)).head
      }

    /** Stores the envelope at `seq` of the session's log. */
    def append(sessionId: String, seq: Long, envelopeJson: String): Future[Unit] =
      store.withConnection(ec) { c =>
        update(c, "INSERT INTO session_events (session_id, seq, envelope_json) VALUES (?, ?, ?)", sessionId, seq, envelopeJson)
        ()
      }

    /** Events of the session after `afterSeq`, in seq order, at most `MaxBatch` of them. */
    def after(sessionId: String, afterSeq: Long): Future[Vector[SessionEvent]] =
      store.withConnection(ec) { c =>
        rows(c, "SELECT seq, envelope_json FROM session_events WHERE session_id = ? AND seq > ? ORDER BY seq LIMIT ?",
          sessionId, afterSeq, MaxBatch)(rs => SessionEvent(rs.getLong(1), rs.getString(2)))
      }

  private val MaxBatch = 500

  private val RunColumns =
    "id, session_id, agent_id, parent_run_id, goal_id, step_id, status, run_mode, trigger_key, " +
      "pending_approval_id, pending_approval_json, pending_question_id, pending_question_json"

  private val GoalColumns =
    "id, origin_session_id, team_id, name, statement, acceptance, status, workflow_snapshot, budget_json, " +
      "loop_agent_id, result_summary, escalate_actions, reason, current_step_ids, active_run_ids, progress_json, " +
      "updated_at"

  private def run(rs: ResultSet): Run =
    Run(rs.getString(1), rs.getString(2), opt(rs, 3), opt(rs, 4), opt(rs, 5), opt(rs, 6), opt(rs, 7),
      opt(rs, 8), opt(rs, 9), opt(rs, 10), opt(rs, 11), opt(rs, 12), opt(rs, 13))

  private def goal(rs: ResultSet): Goal =
    Goal(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), opt(rs, 6),
      rs.getString(7), opt(rs, 8), opt(rs, 9), opt(rs, 10), opt(rs, 11), strings(rs, 12), opt(rs, 13),
      strings(rs, 14), strings(rs, 15), opt(rs, 16),
      Option(rs.getObject(17, classOf[OffsetDateTime])).map(_.toInstant))

  private[shard] def opt(rs: ResultSet, col: Int): Option[String] = Option(rs.getString(col))

  /** The member agents of the team in their order; none for an unknown team. */
  private[shard] def teamMembers(c: Connection, teamId: String): Vector[TeamMemberItem] =
    rows(c, "SELECT name, team_role, id FROM agents WHERE team_id = ? ORDER BY team_position, created_at, id", teamId)(rs =>
      TeamMemberItem(rs.getString(1), Option(rs.getString(2)).getOrElse(""), rs.getString(3)))

  /** An SQL array of strings; NULL reads as empty. */
  private[shard] def strings(rs: ResultSet, col: Int): List[String] =
    Option(rs.getArray(col)) match
      case None => Nil
      case Some(a) =>
        try a.getArray.asInstanceOf[Array[AnyRef]].toList.collect { case s: String => s }
        finally a.free()

  /** The open run statuses ([[ai.fenvatra.agent.bridge.OpenRun]]) as query parameters, and their `IN` placeholders. */
  private[shard] val OpenRunStatuses: Seq[String] = OpenRun.toSeq
  private[shard] val OpenRunIn: String = OpenRunStatuses.map(_ => "?").mkString("(", ", ", ")")

  private[shard] def rows[A](c: Connection, sql: String, params: Any*)(read: ResultSet => A): Vector[A] =
    Using.resource(c.prepareStatement(sql)) { ps =>
      params.zipWithIndex.foreach((p, i) => ps.setObject(i + 1, p.asInstanceOf[AnyRef]))
      Using.resource(ps.executeQuery()) { rs =>
        val out = Vector.newBuilder[A]
        while rs.next() do out += read(rs)
        out.result()
      }
    }

  private[shard] def update(c: Connection, sql: String, params: Any*): Int =
    Using.resource(c.prepareStatement(sql)) { ps =>
      params.zipWithIndex.foreach((p, i) => ps.setObject(i + 1, p.asInstanceOf[AnyRef]))
      ps.executeUpdate()
    }
