package ai.fenvatra.agent.shard.proc

import ai.fenvatra.agent.shard.proc.ProcessSupervisor.ProcSummary
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{ActorRef, Behavior, PostStop}

import java.nio.file.Path
import scala.util.control.NonFatal

/**
 * The executor of one workspace slot: it starts, lists and kills the background processes of the
 * sessions that work in that slot. Processes still running when the entity stops are killed.
 */
object WorkspaceExecutorEntity:

  sealed trait Cmd
  object Cmd:
    /** Lists the processes of a session in start order; with `active`, only the running ones. */
    final case class ListProcs(sessionId: String, replyTo: ActorRef[Vector[ProcSummary]], active: Boolean) extends Cmd
    /** Starts `bash -c command` in `workspace` for a run; the summary of the new process, or why it could not start. */
    final case class Start(sessionId: String, runId: String, command: String, workspace: Path,
                           replyTo: ActorRef[Either[String, ProcSummary]]) extends Cmd
    /** Kills a process and what it started; its summary, or an error when no such process is known. */
    final case class Kill(procId: String, replyTo: ActorRef[Either[String, ProcSummary]]) extends Cmd
    /** Answers the summary once the process is no longer running (at once when it has ended); None when unknown. */
    final case class AwaitEnd(procId: String, replyTo: ActorRef[Option[ProcSummary]]) extends Cmd
    private[proc] final case class Ended(procId: String, exitCode: Int) extends Cmd

  /** A process with its summary and who waits for its end. */
  private final case class Entry(summary: ProcSummary, process: Process, waiters: List[ActorRef[Option[ProcSummary]]])

  def apply(slotId: String): Behavior[Cmd] =
    Behaviors.setup(ctx => running(ctx, Vector.empty))

  private def running(ctx: ActorContext[Cmd], procs: Vector[Entry]): Behavior[Cmd] =
    def updated(procId: String)(f: Entry => Entry): Vector[Entry] =
      procs.map(e => if e.summary.procId == procId then f(e) else e)
    Behaviors.receiveMessage[Cmd] {
      case Cmd.ListProcs(sessionId, replyTo, active) =>
        // An empty session id lists the processes of every session in the workspace.
        replyTo ! procs.map(_.summary).filter(p => (sessionId.isEmpty || p.sessionId == sessionId) && (!active || p.status == ProcessSupervisor.Running))
        Behaviors.same
      case Cmd.Start(sessionId, runId, command, workspace, replyTo) =>
        val procId = ProcessSupervisor.newProcId()
        try
          val (process, out) = ProcessSupervisor.launch(procId, command, workspace)
          val summary = ProcSummary(procId, sessionId, runId, command, ProcessSupervisor.Running, out.toString, "background")
          val self = ctx.self
          process.onExit().thenAccept(p => self ! Cmd.Ended(procId, p.exitValue()))
          replyTo ! Right(summary)
          running(ctx, procs :+ Entry(summary, process, Nil))
        catch case NonFatal(e) =>
          replyTo ! Left(s"cannot start `$command`: ${e.getMessage}")
          Behaviors.same
      case Cmd.Kill(procId, replyTo) =>
        procs.find(_.summary.procId == procId) match
          case None =>
            replyTo ! Left(s"no process $procId")
            Behaviors.same
          case Some(entry) if entry.summary.status != ProcessSupervisor.Running =>
            replyTo ! Right(entry.summary)
            Behaviors.same
          case Some(entry) =>
            ProcessSupervisor.destroyTree(entry.process)
            val killed = entry.summary.copy(status = ProcessSupervisor.Killed)
            replyTo ! Right(killed)
            // The waiters hear of the end when the process has exited (Ended).
            running(ctx, updated(procId)(_.copy(summary = killed)))
      case Cmd.AwaitEnd(procId, replyTo) =>
        procs.find(_.summary.procId == procId) match
          case None =>
            replyTo ! None
            Behaviors.same
          case Some(entry) if !entry.process.isAlive && entry.summary.status != ProcessSupervisor.Running =>
            replyTo ! Some(entry.summary)
            Behaviors.same
          case Some(_) =>
            running(ctx, updated(procId)(e => e.copy(waiters = replyTo :: e.waiters)))
      case Cmd.Ended(procId, exitCode) =>
        val next = updated(procId) { e =>
          val status = if e.summary.status == ProcessSupervisor.Killed then ProcessSupervisor.Killed else ProcessSupervisor.Exited
          val summary = e.summary.copy(status = status, exitCode = Some(exitCode))
          e.waiters.foreach(_ ! Some(summary))
          Entry(summary, e.process, Nil)
        }
        running(ctx, next)
    }.receiveSignal { case (_, PostStop) =>
      procs.filter(_.process.isAlive).foreach(e => ProcessSupervisor.destroyTree(e.process))
      Behaviors.same
    }
