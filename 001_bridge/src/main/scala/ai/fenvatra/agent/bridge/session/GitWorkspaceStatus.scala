/*
 * Answers a git workspace status command by resolving the workspace to a slot, asking git whether
 * the slot root is inside a work tree, and, if it is, reading the porcelain status and current
 * branch. Each path through status ends in one command result written through the JSON writer. The
 * steps return Either values, so the first Left decides whether the reply is a slot error or a
 * soft error. Otherwise the reply reports an unavailable tree or a ready tree with its changed
 * files. Every git call goes through runGit, which spawns the process with a timeout and sorts the
 * outcome into a GitRun case.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.JsonEvents
import ai.fenvatra.agent.bridge.BridgeReply
import ai.fenvatra.agent.channel.AgentAttachProtocol
import ai.fenvatra.agent.shard.DiskFail
import io.circe.Json
import io.circe.syntax.given
import org.slf4j.LoggerFactory

import java.io.{ByteArrayOutputStream, IOException}
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/** Read-only git working-tree status for one workspace. */
class GitWorkspaceStatus(
  writer: JsonEvents,
  dispatchers: ai.fenvatra.agent.dispatch.RuntimeDispatchers
):
  private val log = LoggerFactory.getLogger(classOf[GitWorkspaceStatus])
  /**
   * The probe gets a shorter limit than the status and branch reads, which each use
   * StatusTimeoutMs.
   */
  private val ProbeTimeoutMs = 800L
  private val StatusTimeoutMs = 2000L

  /**
   * The Future in status runs on this context, built by BridgeReply.wrapping from the bridge fs
   * dispatcher, so the blocking process waits happen there.
   */
  private given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.fs)

  /**
   * For example, when the probe returns Right(false), the reply has status "success" and
   * available=false, and git status is never run.
   */
  def status(cmd: AgentAttachProtocol.Command.GitWorkspaceStatus): Future[Unit] =
    Future {
      resolveWorkspaceSlot(cmd.workspaceId) match
        case Left(code)                 => failNoSlot(cmd.requestId, code)
        case Right((hash, root))        => probe(root) match
          case Left(msg)                => failSoft(cmd.requestId, hash, msg)
          case Right(false)             => okUnavailable(cmd.requestId, hash)
          case Right(true)              => readStatus(root) match
            case Left(msg)              => failSoft(cmd.requestId, hash, msg)
            case Right((branch, files)) => okReady(cmd.requestId, hash, branch, files)
    }

  private enum GitRun:
    case Ok(out: String)
    case Failed(code: Int, out: String)
    case TimedOut
    case SpawnFailed

  /** Not in work tree => exit≠0 or stdout not "true". */
  private def probe(root: Path): Either[String, Boolean] =
    // A non-zero exit, such as 128 outside a repository, means "not a work tree" and becomes
    // Right(false). Only timeouts and spawn failures become Left, which the caller reports as a
    // soft error.
    runGit(root, List("rev-parse", "--is-inside-work-tree"), ProbeTimeoutMs) match
      case GitRun.Failed(_, _) => Right(false)
      case GitRun.Ok(out)      => Right(out.trim == "true")
      case _                   => Left("git probe failed")

  private def readStatus(root: Path): Either[String, (String, Vector[GitFileChange])] =
    // core.quotePath=false makes git print non-ASCII paths as raw UTF-8 rather than octal escapes.
    // -uall lists each untracked file instead of collapsing it into its directory.
    runGit(root, List("-c", "core.quotePath=false", "status", "--porcelain", "-uall"), StatusTimeoutMs) match
      case GitRun.Failed(_, _) => Left("git status failed")
      case GitRun.Ok(out)      =>
        val files = parseGitPorcelain(out)
        // branch --show-current prints nothing on a detached HEAD, so empty output falls back to
        // rev-parse --abbrev-ref, which prints "HEAD" in that case. If both fail or print nothing,
        // the result is Left even though status succeeded.
        val branch = runGit(root, List("branch", "--show-current"), StatusTimeoutMs) match
          case GitRun.Ok(b) if b.trim.nonEmpty => Some(b.trim)
          case _ =>
            runGit(root, List("rev-parse", "--abbrev-ref", "HEAD"), StatusTimeoutMs) match
              case GitRun.Ok(b) if b.trim.nonEmpty => Some(b.trim)
              case _                                => None
        branch match
          case None    => Left("git branch unresolved")
          case Some(b) => Right((b, files))
      case _            => Left("git status failed")

  private def runGit(cwd: Path, args: List[String], timeoutMs: Long): GitRun =
    try
      // Arguments go straight to the process without a shell, so paths and options need no
      // quoting.
      val pb = new ProcessBuilder(("git" :: args).asJava)
      pb.directory(cwd.toFile)
      // Warnings on stderr are dropped, so they never reach the porcelain parser; the single drain
      // thread then empties stdout alone.
      pb.redirectError(ProcessBuilder.Redirect.DISCARD)
      val proc = pb.start()
      // Git's output is read on a separate thread so a full pipe cannot block git and
      // turn a normal run into a timeout.
      val buf = new ByteArrayOutputStream
      val drain = new Thread(
        () =>
          try proc.getInputStream.transferTo(buf): Unit
          catch case _: IOException => (),
        "git-ws-drain"
      )
      drain.setDaemon(true)
      drain.start()
      val finished = proc.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
      if !finished then
        // The killed process's partial output is dropped; the drain thread gets up to 500 ms to
        // finish before the timeout result is returned.
        proc.destroyForcibly()
        drain.join(500)
        GitRun.TimedOut
      else
        // After exit, this waits up to timeoutMs (at least 1 ms) for the drain to finish, so buf
        // holds the output before it is read.
        drain.join(math.max(timeoutMs, 1L))
        val code = proc.exitValue()
        // Trailing newlines are stripped here, and the callers also trim before comparing.
        val out = buf.toString(StandardCharsets.UTF_8).stripTrailing()
        // For `git status`, only exit code 128 counts as a failure
        if code == 0 then GitRun.Ok(out)
        else if args.contains("status") && code != 128 then GitRun.Ok(out)
        else GitRun.Failed(code, out)
    catch
      // Exceptions from start or waitFor, for example git not found or a missing cwd, become
      // SpawnFailed, which both callers report as Left.
      case e: Exception =>
        log.debug("[git-workspace-status] git {} failed: {}", args.mkString(" "), e.getMessage)
        GitRun.SpawnFailed

  private def okReady(requestId: String, hash: String, branch: String, files: Vector[GitFileChange]): Unit =
    // dirty is true exactly when the parsed file list is non-empty, and each kind is sent as its
    // toString.
    val payload = Json.obj(
      "available" -> true.asJson,
      "branch" -> branch.asJson,
      "dirty" -> files.nonEmpty.asJson,
      "files" -> files
        .map(f =>
          Json.obj(
            "path" -> f.path.asJson,
            "kind" -> f.kind.toString.asJson
          )
        )
        .asJson
    )
    writer.commandResult(
      "GitWorkspaceStatus",
      s"branch=$branch files=${files.size}",
      "success",
      pathHash = Some(hash),
      git = Some(payload),
      requestId = Some(requestId),
      replyTo = BridgeReply.current,
      stampSession = false
    )

  private def okUnavailable(requestId: String, hash: String): Unit =
    val payload = Json.obj("available" -> false.asJson)
    writer.commandResult(
      "GitWorkspaceStatus",
      "not a git work tree",
      "success",
      pathHash = Some(hash),
      git = Some(payload),
      requestId = Some(requestId),
      replyTo = BridgeReply.current,
      stampSession = false
    )

  private def failSoft(requestId: String, hash: String, msg: String): Unit =
    // A soft error carries the path hash but no git payload, and it is logged only at debug level.
    writer.commandResult(
      "GitWorkspaceStatus",
      msg,
      "error",
      pathHash = Some(hash),
      requestId = Some(requestId),
      replyTo = BridgeReply.current,
      stampSession = false
    )
    log.debug("[git-workspace-status] soft-fail requestId={} msg={}", requestId, msg)

  private def failNoSlot(requestId: String, code: DiskFail): Unit =
    // NoSlot maps explicitly; any other code is lowercased with underscores turned into hyphens,
    // so a name Foo_Bar becomes "foo-bar". pathHash is None because no slot was resolved.
    val wire = code match
      case DiskFail.NoSlot => "no-slot"
      case other           => other.toString.toLowerCase.replace('_', '-')
    val payload = Json.obj("code" -> wire.asJson)
    writer.commandResult(
      "GitWorkspaceStatus",
      wire,
      "error",
      pathHash = None,
      git = Some(payload),
      requestId = Some(requestId),
      replyTo = BridgeReply.current,
      stampSession = false
    )
    log.warn("[git-workspace-status] no-slot requestId={}", requestId)
