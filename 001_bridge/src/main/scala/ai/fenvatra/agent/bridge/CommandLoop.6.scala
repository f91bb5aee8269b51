// This part of CommandLoop handles the session commands: resume, switch, delete and title, plus restoring a session's window.
// Members used here and declared in other parts of the class:
// private def hydrateKind(sessionId: String, refresh: Boolean): Future[Unit]
// private def sessionManager: Sessions
// private def sessionsFor(sessionId: String): Sessions
// private def trackSession(sessionId: String, workspaceHash: String): Unit
// private def turnFor(sessionId: String): SessionTurn
// private def attachChrome(sessionId: String, lastEventSeq: Long): Future[Long]
// private def childOpen(sessionId: String): Boolean
// private def abortSubagentTail(sessionId: String): Unit
// private def armSubagentTail(sessionId: String, immediate: Boolean): Unit
package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.LLMModelLookup
import ai.fenvatra.agent.admin.AdminSecurity
import ai.fenvatra.agent.checkpoint.Backends
import ai.fenvatra.agent.shard.checkpoint.CheckpointShard
import ai.fenvatra.agent.shard.session.MessageExchangeWindows

import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

final class CommandLoop:

  // ── /resume command ─────────────────────────────────────────────

  private def handleResumeCommandAsync(args: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Resume is refused only while the current session's turn is routing, so a running turn is
    // never switched away from mid-flight.
    if turnFor(sessionManager.sessionId).isRouting then
      writer.commandResult("resume", "Cannot resume while a turn is running.", "error")
      Future.successful(())
    else
      val trimmed = args.trim
      // An empty argument and "latest" (any case) both resume the most recent session.
      if trimmed.isEmpty || trimmed.equalsIgnoreCase("latest") then
        sessionManager.continueLatestAsync().flatMap:
          case Some(_) =>
            // Tracking comes before the switch because emitSessionSwitch reads
            // sessionManager.sessionId, which resume has just changed.
            trackSession(sessionManager.sessionId, sessionManager.projectHashValue)
            emitSessionSwitch().map: _ =>
              writer.commandResult("resume", s"Resumed latest session ${sessionManager.sessionId.take(8)}.")
          case None =>
            writer.commandResult("resume", "No previous session to resume.")
            Future.successful(())
      else
        resolveSessionIdAsync(trimmed).flatMap: target =>
          sessionManager.resumeAsync(target).flatMap:
            case Some(_) =>
              trackSession(sessionManager.sessionId, sessionManager.projectHashValue)
              emitSessionSwitch().map: _ =>
                writer.commandResult("resume", s"Resumed session ${sessionManager.sessionId.take(8)}.")
            case None =>
              writer.commandResult("resume", s"Session not found: $trimmed", "error")
              Future.successful(())

  private def resolveSessionIdAsync(input: String): Future[String] =
    given ExecutionContext = bridgeCommands
    // Only the 50 sessions returned here are searched. An exact id wins over a prefix, and among
    // several prefix matches the first in list order is taken. Unmatched input is passed through
    // unchanged, so resumeAsync or deleteSessionAsync decides whether it exists.
    sessionManager.listSessionsAsync(50).map: sessions =>
      sessions.find(_.id == input).map(_.id)
        .orElse(sessions.find(_.id.startsWith(input)).map(_.id))
        .getOrElse(input)

  /** Restores the session's trailing message window and writes session.restored (and, when asked, ready)
   *  on the connection-local stream of the given reply target. */
  private def emitSessionRestoredWindow(
    sessionId: String,
    limit: Int,
    emitReady: Boolean,
    replyTo: Option[String] = BridgeReply.current,
  ): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Zero or negative limits fall back to the default window size.
    val lim = if limit <= 0 then MessageExchangeWindows.DefaultLimit else limit
    val manager = sessionsFor(sessionId)
    opened.session(sessionId).restore(None, lim).flatMap: page =>
      Future {
        // The reply target is read when the method is called and set again inside this task, so
        // output reaches the requester even though it is written later.
        replyTo.foreach(BridgeReply.set)
        BridgeReply.withConnectionLocalStream:
          val turns = manager.turnsFromRows(page.rows)
          writer.sessionRestored(sessionId, turns, page.hasMoreOlder, page.totalExchangeCount)
          if emitReady then
            currentModel.set(manager.model)
            writer.ready(
              currentModel.get(),
              LLMModelLookup.displayName(currentModel.get()),
              config.maxTurns,
              config.standalone,
              manager.workspacePath.toString,
              Some(sessionId),
              None,
              Some(page.rows.count(r => r.role == "user" || r.role == "assistant")),
              AdminSecurity.adminUrl,
            )
      }(using bridgeCommands)

  /** Switch the active session: hydrate it, emit its trailing message window and ready, then reattach
   *  its chrome and sub-agent tail. */
  private def emitSessionSwitch(limit: Int = MessageExchangeWindows.DefaultLimit): Future[Unit] =
    given ExecutionContext = bridgeCommands
    // Abort every sub-agent tail except the current session's.
    val keep = sessionManager.sessionId
    // Other sessions' sub-agent tails are aborted before hydration, so they stop while the new
    // session loads.
    subagentTails.keys.asScala.foreach(sid => if sid != keep then abortSubagentTail(sid))
    hydrateKind(keep, refresh = true).flatMap: _ =>
      emitSessionRestoredWindow(keep, limit, emitReady = true).flatMap: _ =>
        // Attaching from sequence 0 replays chrome from the start. The returned sequence is stored
        // as the cursor before the tail is re-armed, so the tail continues from there.
        attachChrome(keep, lastEventSeq = 0L).map: seq =>
          subagentCursor.put(keep, seq)
          // Re-arm the tail only if this session still has an open child.
          if childOpen(keep) then armSubagentTail(keep, immediate = true)

  // ── /delete-session, /title ─────────────────────────────────────

  private def handleDeleteSessionAsync(args: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    val trimmed = args.trim
    if trimmed.isEmpty then
      writer.commandResult("delete-session", "Usage: /delete-session <id>", "error")
      Future.successful(())
    else
      resolveSessionIdAsync(trimmed).flatMap: id =>
        sessionManager.deleteSessionAsync(id).flatMap: deleted =>
          if deleted then
            // Prune the deleted session's checkpoints in the workspace's slot when a backend is enabled.
            if Backends.isAnyEnabled then
              val slotId = s"workspace:${sessionManager.projectHashValue}"
              CheckpointShard.ref(system, slotId) ! ai.fenvatra.agent.shard.checkpoint.CheckpointEntity.Cmd.PruneSession(ai.fenvatra.agent.runtime.db.Tenancy.DefaultTenant, id)
            sessionManager.listInfosAsync().map: infos =>
              writer.sessionsList(infos)
              // The message echoes the typed prefix, not the resolved id.
              writer.commandResult("delete-session", s"Deleted session ${trimmed.take(8)}.")
          else
            writer.commandResult("delete-session", s"Could not delete session $trimmed.", "error")
            Future.successful(())

  private def handleTitleCommandAsync(args: String): Future[Unit] =
    given ExecutionContext = bridgeCommands
    val title = args.trim
    if title.isEmpty then
      sessionManager.titleAsync.map: current =>
        writer.commandResult("title", current.map(t => s"Title: \"$t\"").getOrElse("No title set. Usage: /title <name>"))
    else
      // Sets the current session's title.
      val sessionId = sessionManager.sessionId
      workspaces.setSessionTitleAsync(sessionId, title, field = "title")
