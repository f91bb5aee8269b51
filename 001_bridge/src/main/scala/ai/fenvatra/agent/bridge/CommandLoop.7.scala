package ai.fenvatra.agent.bridge

/** Owns the slash-command handlers and their rendering helpers. */

import ai.fenvatra.agent.shard.meta.MetaEntity
import org.apache.pekko.util.Timeout

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.*
import scala.util.control.NonFatal

private[bridge] final class CommandLoop:

  // ── Slash-command handlers ──────────────────────────────────────────────
  // `/rule …` — thin intent router onto the Meta shard; the shard owns
  // persistence. Scope: `--global` flag else the cwd's coding project. cwd for
  // a new project's workspace is the process dir. Async (asks the shard);
  // errors render as "error" command results.

  private def handleRuleSlashAsync(args: String, focused: String): Future[Unit] =
    import MetaEntity.Cmd
    import MetaEntity.pathHash
    import ai.fenvatra.agent.shard.meta.MetaShard
    import ai.fenvatra.agent.runtime.db.Tenancy
    given ExecutionContext = bridgeCommands
    given Timeout = Timeout(15.seconds)
    // Runs `body` under the focused session's id, when there is one, so the
    // async reply is attributed to the session that issued the command.
    def stamp[A](focused: String)(body: => A): A =
      if focused.nonEmpty then writer.withSessionId(focused)(body) else body
    val tokens = args.trim.split("\\s+").filter(_.nonEmpty).toList
    // Flags are pulled out wherever they appear, so a rule's text can never contain the words
    // --global or --project, and a repeated flag counts once.
    val (flags, rest) = tokens.partition(t => t == "--global" || t == "--project")
    val global = flags.contains("--global")
    val scope = if global then "global" else "project"
    val meta = MetaShard.ref(system)
    // Resolve the write scope: global, or the cwd's auto-registered coding project.
    def projectForWrite: Future[Either[String, Option[String]]] =
      // Global rules carry no project id.
      if global then Future.successful(Right(None))
      else workspaces.ensureCodingProjectFull(
        java.nio.file.Paths.get(System.getProperty("user.dir")).toAbsolutePath.normalize()
      ).map {
        case Right(r)  => Right(Some(r.projectId))
        case Left(err) => Left(err)
      }
    // For list: `--global` → global scope only; otherwise the cwd's coding
    // project, falling back to the default project unless `--project` was given.
    def projectForList: Future[Either[String, Option[String]]] =
      if global then Future.successful(Right(None))
      else if !flags.contains("--project") && flags.nonEmpty then
        Future.successful(Right(None))
      else
        val root = java.nio.file.Paths.get(System.getProperty("user.dir")).toAbsolutePath.normalize()
        val hash = pathHash(root)
        MetaShard.ref(system)
          .ask[Either[String, MetaEntity.WorkspaceMeta]](ref => Cmd.GetWorkspaceMeta(ref))
          .map {
            case Left(err)   => Left(err)
            case Right(meta) =>
              // A project matches when its workspace's path hash equals the hash of the process
              // directory.
              meta.projects.find(_.workspace.exists(_.pathHash.contains(hash))).map(_.id) match
                case Some(id) => Right(Some(id))
                case None if flags.contains("--project") =>
                  Left(s"no coding project for $root — register/open the workspace first")
                // Only an explicit --project turns a missing workspace project into an error;
                // otherwise listing uses the default project.
                case None => Right(Some(Tenancy.DefaultProjectId))
          }
    val fut: Future[Unit] = rest match
      // A bare "add" with no text falls through to the usage error.
      case "add" :: textParts if textParts.nonEmpty =>
        // Splitting on runs of whitespace means the stored text has single spaces, e.g. "add  be
        // terse" stores "be terse".
        val text = textParts.mkString(" ")
        projectForWrite.flatMap {
          case Left(err) => Future.successful(stamp(focused)(writer.commandResult("rule", err, "error")))
          case Right(projectId) =>
            meta.ask[Either[String, MetaEntity.RuleItem]](ref => Cmd.AddRule(scope, projectId, text, ref)).map {
              case Right(rule) => stamp(focused)(writer.commandResult("rule", s"Added rule ${rule.id} (${scope})"))
              case Left(err)   => stamp(focused)(writer.commandResult("rule", err, "error"))
            }
        }
      // Remove, enable and disable take exactly one id, and any flag given is ignored; extra
      // tokens fall to usage.
      case "remove" :: id :: Nil =>
        meta.ask[MetaEntity.StatusResult](ref => Cmd.RemoveRule(id, ref)).map { r =>
          if r.ok then stamp(focused)(writer.commandResult("rule", s"Removed rule $id"))
          else stamp(focused)(writer.commandResult("rule", r.detail, "error"))
        }
      case "enable" :: id :: Nil =>
        meta.ask[MetaEntity.StatusResult](ref => Cmd.SetRuleEnabled(id, true, ref)).map { r =>
          if r.ok then stamp(focused)(writer.commandResult("rule", s"Enabled rule $id"))
          else stamp(focused)(writer.commandResult("rule", r.detail, "error"))
        }
      case "disable" :: id :: Nil =>
        meta.ask[MetaEntity.StatusResult](ref => Cmd.SetRuleEnabled(id, false, ref)).map { r =>
          if r.ok then stamp(focused)(writer.commandResult("rule", s"Disabled rule $id"))
          else stamp(focused)(writer.commandResult("rule", r.detail, "error"))
        }
      // A bare /rule lists, and tokens after "list" are ignored.
      case "list" :: _ | Nil =>
        // With no flag, ListRules gets no scope filter; either flag narrows it to that scope.
        val listScope = if flags.isEmpty then None else Some(scope)
        projectForList.flatMap {
          case Left(err) => Future.successful(stamp(focused)(writer.commandResult("rule", err, "error")))
          case Right(projectId) =>
            meta.ask[Either[String, Vector[MetaEntity.RuleItem]]](ref => Cmd.ListRules(listScope, projectId, ref)).map {
              case Left(err)    => stamp(focused)(writer.commandResult("rule", err, "error"))
              case Right(rows)  =>
                if rows.isEmpty then
                  stamp(focused)(writer.commandResult("rule", "No rules. Use /rule add [--global|--project] <text>."))
                else
                  val lines = rows.map { r =>
                    val mark = if r.enabled then "on" else "off"
                    s"${r.id}  [$mark]  ${r.scope}  ${r.text}"
                  }
                  stamp(focused)(writer.commandResult("rule", (s"Rules" :: lines.toList).mkString("\n")))
            }
        }
      case _ =>
        Future.successful(stamp(focused)(writer.commandResult("rule",
          "Usage: /rule list|add|remove|enable|disable [--global|--project] …", "error")))
    // Turns non-fatal failures, such as an ask timing out after 15 seconds, into an error result,
    // so these never surface as a failed future.
    fut.recover { case NonFatal(e) => stamp(focused)(writer.commandResult("rule", e.getMessage, "error")) }
