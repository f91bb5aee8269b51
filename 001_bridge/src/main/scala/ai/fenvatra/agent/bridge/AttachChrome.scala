package ai.fenvatra.agent.bridge

import io.circe.*
import io.circe.parser.parse
import org.apache.pekko.actor.typed.{ActorSystem, Scheduler}
import org.apache.pekko.util.Timeout
import ai.fenvatra.agent.channel.EventRow
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.observe.AgentEvents.{AskUserQuestionInput, QuestionOption}
import ai.fenvatra.agent.runtime.db.TenantCtx
import ai.fenvatra.agent.shard.{RuntimeDb, WorkspaceTools}
import ai.fenvatra.agent.shard.proc.{ProcessSupervisor, WorkspaceExecutorEntity, WorkspaceExecutorShard}
import ai.fenvatra.agent.shard.session.{FollowUpSurface, SessionEntity, SessionShard}
import ai.fenvatra.agent.storage.rel.table.Run

import scala.concurrent.{ExecutionContext, Future}

/** Run statuses that count as open on attach: their pending ask/approval and child chrome are re-emitted. */
val OpenRun = Set("running", "paused", "waiting_question", "waiting_approval")

/** Attach-time chrome: the surfaces a fresh client needs beyond the committed log — the follow-up
  * queue, the pending ask/approval of every open run, and live subagent/proc state. */
object AttachChrome:

  /** Paint the attach chrome onto `writer`: hydrate the pinned goal, emit the follow-up queue, the
    * pending ask/approval of every open run, and the running subagents/procs. Returns the session's
    * last committed seq (`nextSeq - 1`, never below 0). */
  def paint(sessionId: String, system: ActorSystem[?], writer: JsonEvents,
            hydrateGoal: String => Future[Unit])(using
      ExecutionContext, Timeout, Scheduler, RuntimeDispatchers): Future[Long] =
    for
      // The steps run one after another, and a failed snapshot ask or a failed hydrateGoal fails
      // the whole paint.
      state <- SessionShard.ref(system, sessionId).ask[SessionEntity.State](SessionEntity.Cmd.Snapshot(_))
      _     <- hydrateGoal(sessionId)
      // With the runtime DB not ready there are no runs, so no ask, approval or subagent chrome is
      // emitted.
      runs  <- if RuntimeDb.ready(system) then RuntimeDb.tables(system).read(_.runs.openBySession(sessionId)) else Future.successful(Vector.empty[Run])
      procs <- sessionProcs(system, sessionId)
    yield
      // All open-state events are emitted inside the writer's session scope for this session.
      writer.withSessionId(sessionId) { emitOpen(sessionId, state, runs, procs, writer) }
      // For example, nextSeq 5 returns 4, and nextSeq 0 returns 0 rather than -1.
      math.max(0L, state.nextSeq - 1L)

  def emitOpen(sessionId: String, state: SessionEntity.State, runs: Vector[Run],
               procs: Vector[ProcessSupervisor.ProcSummary], writer: JsonEvents): Unit =
    // Follow-up queue.
    val surface = FollowUpSurface.from(state)
    writer.followUpChanged(surface.paused, surface.itemsJson, surface.notice)

    // Pending ask + approval per open run without a goal, read back off the Run row's pending-envelope
    // columns. Runs with a parent link also surface as subagent chrome.
    runs.filter(r => r.status.exists(OpenRun.contains) && r.goalId.forall(_.isEmpty)).foreach { r =>
      // Only the waiting_approval, waiting_question and paused statuses emit anything here. A
      // paused run may emit both an approval and a question.
      emitHitl(r, writer)
      if r.parentRunId.exists(_.nonEmpty) then emitChild(r, writer)
    }

    // Live procs, running ones only.
    procs.filter(_.status == "running").foreach { p =>
      // Empty run id, command or output file strings are sent as absent.
      writer.procUpdated(p.procId, p.status,
        Option(p.runId).filter(_.nonEmpty), Option(p.command).filter(_.nonEmpty),
        Option(p.outFile).filter(_.nonEmpty))
    }

  /** Re-emit the live chrome events (capability ad, follow-up queue, task updates) carried by the
    * given channel rows. Rows that don't parse and other event kinds are skipped. */
  def emitDshLive(rows: List[EventRow], writer: JsonEvents): Unit =
    rows.foreach { row =>
      parse(row.envelopeJson).toOption.foreach { json =>
        val p = json.hcursor.downField("payload")
        p.get[String]("type").toOption.foreach {
          // Per-session capability ad; missing flags read as false.
          case "dsh_caps" =>
            writer.dshCaps(
              sessionId = p.get[String]("sessionId").toOption.getOrElse(""),
              queue   = p.get[Boolean]("queue").toOption.getOrElse(false),
              goal    = p.get[Boolean]("goal").toOption.getOrElse(false),
              budget   = p.get[Boolean]("budget").toOption.getOrElse(false),
              question = p.get[Boolean]("question").toOption.getOrElse(false),
              slash    = p.get[Boolean]("slash").toOption.getOrElse(false))
          // Pass the live queue items through verbatim.
          case "dsh_queue" =>
            writer.dshQueue(
              sessionId = p.get[String]("sessionId").toOption.getOrElse(""),
              items   = p.downField("items").focus.getOrElse(Json.arr()))
          // Task updates are emitted only when id, kind and status are all present.
          case "TaskUpdated" =>
            val taskId = p.get[String]("taskId").toOption.getOrElse("")
            val kind   = p.get[String]("kind").toOption.getOrElse("")
            val status = p.get[String]("status").toOption.getOrElse("")
            if taskId.nonEmpty && kind.nonEmpty && status.nonEmpty then
              writer.taskUpdated(taskId, kind, status, p.get[String]("title").toOption.getOrElse(""),
                p.get[String]("detail").toOption.filter(_.nonEmpty))
          case _ => ()
        }
      }
    }

  // ── Procs ──────────────────────────────────────────────────────────────────

  /** Live procs: ask the session's workspace executor for the session's procs. Tenant, project and
    * workspace come from the session row; a missing row or a failed ask yields no procs. */
  private def sessionProcs(system: ActorSystem[?], sessionId: String)(using
      ExecutionContext, Timeout, Scheduler): Future[Vector[ProcessSupervisor.ProcSummary]] =
    if !RuntimeDb.ready(system) then Future.successful(Vector.empty)
    else
      // The caller's dispatchers are not in scope here, so the DB read gets its own from the
      // system.
      given RuntimeDispatchers = ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers(system)
      RuntimeDb.tables(system).read(_.sessions.byId(sessionId)).flatMap {
        case None => Future.successful(Vector.empty)
        case Some(session) =>
          // An empty workspace id is treated the same as no workspace when building the executor
          // slot.
          val ws = session.workspaceId.filter(_.nonEmpty)
          val slot = WorkspaceTools.slotId(TenantCtx(session.tenantId, session.projectId, ws))
          WorkspaceExecutorShard.ref(system, slot)
            .ask[Vector[ProcessSupervisor.ProcSummary]](ref =>
              WorkspaceExecutorEntity.Cmd.ListProcs(sessionId, ref, false))
      }.recover { case t =>
        // A failed session read or ListProcs ask is only logged, so paint still completes with no
        // procs.
        System.err.println(s"[AttachChrome] ListProcs $sessionId: ${t.getMessage}")
        Vector.empty
      }

  // ── HITL (folded from the Run row's pending-envelope columns) ─────────────

  private def emitHitl(run: Run, writer: JsonEvents): Unit =
    val rid = run.id
    val st  = run.status.getOrElse("")
    if st == "waiting_approval" || st == "paused" then
      run.pendingApprovalId.filter(_.nonEmpty)
        .orElse(jsonStr(run.pendingApprovalJson, "approvalId")).foreach { id =>
          val c = cursor(run.pendingApprovalJson)
          writer.approvalRequested(rid, rid, id, field(c, "tool"), field(c, "description"),
            field(c, "risk"), field(c, "context"), field(c, "note"))
        }
    if st == "waiting_question" || st == "paused" then
      val qJson = run.pendingQuestionJson.filter(_.nonEmpty)
      val qid   = run.pendingQuestionId.filter(_.nonEmpty).orElse(jsonStr(qJson, "questionId"))
      qJson match
        case Some(raw) =>
          // Unparseable JSON gives no cursor, so a single question with empty text and default
          // options is emitted.
          val c = parse(raw).map(_.hcursor).toOption
          // A "questions" array marks a batch. Its id comes from the pendingQuestionId column, or
          // else from rpcId rather than questionId.
          if c.exists(_.downField("questions").focus.exists(_.isArray)) then
            writer.questionBatchRequested(rid, rid,
              run.pendingQuestionId.filter(_.nonEmpty).orElse(jsonStr(qJson, "rpcId")).getOrElse(""),
              c.flatMap(_.downField("questions").focus).getOrElse(Json.arr()))
          else writer.questionRequested(rid, rid, qid.getOrElse(""), questionInput(c))
        // Without question JSON, a question is emitted only if an id exists, and its input is
        // empty.
        case None => qid.foreach(id => writer.questionRequested(rid, rid, id, questionInput(None)))

  private def emitChild(run: Run, writer: JsonEvents): Unit =
    val child  = run.id
    val parent = run.parentRunId.filter(_.nonEmpty)
    // The title falls back from triggerKey to runMode to the child run id.
    val title  = run.triggerKey.filter(_.nonEmpty).orElse(run.runMode).getOrElse(child)
    writer.subagentStarted(parent.getOrElse(""), child, run.runMode.getOrElse(""), title)
    // A run with no status is reported as running.
    writer.childWorkChanged("subagent", child, parent, title, run.status.getOrElse("running"), None)
    writer.taskUpdated(child, "subagent", run.status.getOrElse("running"), title)

  private def cursor(raw: Option[String]): Option[HCursor] =
    raw.flatMap(s => parse(s).toOption).map(_.hcursor)

  private def field(c: Option[HCursor], key: String): String =
    c.flatMap(_.get[String](key).toOption).getOrElse("")

  private def jsonStr(raw: Option[String], key: String): Option[String] =
    cursor(raw).flatMap(_.get[String](key).toOption).filter(_.nonEmpty)

  private def questionInput(c: Option[HCursor]): AskUserQuestionInput =
    // An empty or missing question falls back to the "text" field.
    val question = c.flatMap(_.get[String]("question").toOption).filter(_.nonEmpty)
      .orElse(c.flatMap(_.get[String]("text").toOption).filter(_.nonEmpty)).getOrElse("")
    // Options with a blank id or label after trimming are dropped, and a missing options array
    // yields none.
    val options = c.flatMap(_.downField("options").as[List[Json]].toOption).getOrElse(Nil).flatMap { j =>
      val o = j.hcursor
      for
        id    <- o.get[String]("id").toOption.map(_.trim).filter(_.nonEmpty)
        label <- o.get[String]("label").toOption.map(_.trim).filter(_.nonEmpty)
      yield QuestionOption(id = id, label = label,
        description = o.get[String]("description").toOption.map(_.trim).filter(_.nonEmpty),
        recommended = o.get[Boolean]("recommended").toOption.getOrElse(false))
    }
    // allowCustom defaults to true when absent or not a boolean.
    AskUserQuestionInput(title = c.flatMap(_.get[String]("title").toOption).filter(_.nonEmpty),
      question = question, options = options,
      allowCustom = c.flatMap(_.get[Boolean]("allowCustom").toOption).getOrElse(true))
