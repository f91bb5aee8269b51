package ai.fenvatra.agent.bridge.approval

import io.circe.{Json, parser}

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import scala.util.Try

/**
 * The saved approval rules that let a tool call proceed without asking: user rules in
 * `~/.fast/policies/whitelist.json`, workspace rules in `<workspace>/.fast/policies/whitelist.json`.
 * Session rules are not saved here.
 */
final class Whitelist(userHome: Path, workspaceRoot: Path):
  private def file(scope: RuleScope): Option[Path] = scope match
    case RuleScope.User      => Some(userHome.resolve(".fast").resolve("policies").resolve("whitelist.json"))
    case RuleScope.Workspace => Some(workspaceRoot.resolve(".fast").resolve("policies").resolve("whitelist.json"))
    case RuleScope.Session   => None

  /** The saved rules of both files. */
  def rules: Vector[Rule] = Vector(RuleScope.User, RuleScope.Workspace).flatMap(read)

  /** True when a saved rule for `tool` matches `context` (a command or a path). */
  def allows(tool: String, context: String): Boolean = rules.exists(r => r.tool == tool && matches(r.kind, context))

  /** Saves `rule` in the file of its scope; `Left` with the reason when it cannot be saved. */
  def add(rule: Rule): Either[String, Rule] =
    file(rule.scope).toRight(s"${rule.scope} rules are not saved").flatMap { f =>
      Try {
        Files.createDirectories(f.getParent)
        val all = (read(rule.scope) :+ rule).map(Whitelist.encode)
        Files.writeString(f, Json.fromValues(all).spaces2, UTF_8)
        rule
      }.toEither.left.map(e => Option(e.getMessage).getOrElse(e.toString))
    }

  private def read(scope: RuleScope): Vector[Rule] =
    file(scope).filter(Files.isRegularFile(_)).toVector.flatMap { f =>
      parser.parse(Files.readString(f, UTF_8)).toOption.flatMap(_.asArray).getOrElse(Vector.empty).flatMap(Whitelist.decode(_, scope))
    }

private object Whitelist:
  def encode(r: Rule): Json =
    val (kind, value) = r.kind match
      case RuleKind.Cmd(p)  => ("cmd", p)
      case RuleKind.Path(p) => ("path", p)
      case RuleKind.Args(p) => ("args", p)
    Json.obj("tool" -> Json.fromString(r.tool), "kind" -> Json.fromString(kind), "value" -> Json.fromString(value),
      "createdAt" -> Json.fromLong(r.createdAt))

  def decode(j: Json, scope: RuleScope): Option[Rule] =
    val c = j.hcursor
    for
      tool  <- c.get[String]("tool").toOption
      value <- c.get[String]("value").toOption
      kind  <- c.get[String]("kind").toOption.collect {
                 case "cmd"  => RuleKind.Cmd(value)
                 case "path" => RuleKind.Path(value)
                 case "args" => RuleKind.Args(value)
               }
    yield Rule(tool, kind, scope, c.get[Long]("createdAt").getOrElse(0L))
