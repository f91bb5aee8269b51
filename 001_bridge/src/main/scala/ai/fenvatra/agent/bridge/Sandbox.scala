package ai.fenvatra.agent.bridge

import java.nio.file.{Path, Paths}

import ai.fenvatra.agent.bridge.approval.{Rule, RuleKind, RuleScope, Whitelist}
import ai.fenvatra.agent.guardrail.{ExternalDirs, SandboxDetect, SandboxMode, SandboxModeConfig}
import ai.fenvatra.agent.sandbox.{NetworkConfig, SandboxAllows, SandboxPolicy, SandboxSettings}

import scala.util.Try

/**
 * Renderers for the `/sandbox …` command surface: the durable write-path
 * allowlist (`/sandbox allow`, `/sandbox allows`), the external-directory trust store
 * (`/sandbox trust`), and the OS sandbox [[SandboxMode|backend selector]]
 * (`/sandbox mode` / `/sandbox status`).
 *
 * `renderStatus` takes its srt probe as a parameter, so it is testable without the
 * binary present:
 * {{{
 *   Sandbox.renderAllow("/tmp/out")        // -> "Sandbox write allowed permanently: /tmp/out…"
 *   Sandbox.renderTrust("~/code", root)    // -> "External directory trusted permanently: /Users/…/code…"
 *   Sandbox.renderStatus(root)             // -> "Sandbox status\n       |mode: seatbelt …"
 * }}}
 */
object Sandbox {

  /** `/sandbox allow <path>` — persist a writable path outside the workspace. */
  def renderAllow(path: String): String =
    if path.isEmpty then "Usage: /sandbox allow <path>"
    else
      SandboxAllows.add(path) match
        case Left(err) => err
        case Right(p)  =>
          s"Sandbox write allowed permanently: $p\n" +
            s"Saved to ~/.fast/policies/sandbox.json — sandboxed commands can now write there."

  /** `/sandbox allows` — list persisted writable paths. */
  def renderAllows(): String =
    val allows = SandboxAllows.allowWrite()
    if allows.isEmpty then "No extra sandbox write paths. Use /sandbox allow <path>."
    else ("Extra sandbox write paths (~/.fast/policies/sandbox.json):" :: allows.map(p => s"  $p")).mkString("\n")

  /** `/sandbox trust <dir>` — persist a trusted external directory. */
  def renderTrust(dir: String, workspaceRoot: Path): String =
    if dir.isEmpty then "Usage: /sandbox trust <dir>"
    else
      val home = System.getProperty("user.home", "")
      // Expand a leading `~`.
      val expanded =
        // Only a bare "~" or a "~/" prefix is expanded; drop(1) keeps the slash, so "~/code" with
        // home "/Users/a" becomes "/Users/a/code".
        if dir == "~" then home
        else if dir.startsWith("~/") then home + dir.drop(1)
        else dir
      // toAbsolutePath resolves a relative dir against the process working directory, not
      // workspaceRoot, and normalize collapses "." and ".." segments; Try turns a path the
      // filesystem rejects into "not a valid path".
      Try(Paths.get(expanded).toAbsolutePath.normalize).toOption match
        case None => s"not a valid path: $dir"
        case Some(path) =>
          // The sensitivity check runs on the normalized absolute string, the same one stored in
          // the rule.
          if ExternalDirs.isSensitive(path.toString) then s"refusing to trust sensitive directory: $path"
          else
            val whitelist = new Whitelist(Paths.get(home), workspaceRoot)
            // The rule is user-scoped and stamped with the current epoch milliseconds.
            whitelist.add(Rule(ExternalDirs.Tool, RuleKind.Path(path.toString), RuleScope.User, System.currentTimeMillis)) match
              case Left(err) => s"failed to save trust rule: $err"
              case Right(_)  =>
                s"External directory trusted permanently: $path\n" +
                  s"Saved to ~/.fast/policies/whitelist.json — access no longer requires approval."

  /** Human description of one sandbox mode. */
  def describeMode(mode: SandboxMode): String = mode match
    case SandboxMode.Seatbelt =>
      "seatbelt: macOS sandbox-exec, allow-default (gemini-cli aligned). kill/lsof/open work in-sandbox; " +
        "ps/top via read-only inspection hatch; writes limited to workspace+caches."
    case SandboxMode.Srt =>
      "srt: strong isolation via sandbox-runtime (deny-default). Domain-filtered network; external signals " +
        "denied; ps/top still work via the inspection hatch."
    case SandboxMode.Off =>
      "off: no OS sandbox (claude-code/Cursor default posture). Safety relies on the approval gate."

  /** `/sandbox mode` — list the backends and mark the current one. */
  def renderModes(current: SandboxMode = SandboxModeConfig.current()): String =
    val lines = SandboxMode.values.map { mode =>
      // Exactly the current mode gets the "* " marker; the rest are padded to keep alignment.
      val marker = if mode == current then "* " else "  "
      marker + describeMode(mode)
    }
    s"""Sandbox mode: ${current.id}
       |${lines.mkString("\n")}
       |switch: /sandbox mode seatbelt|srt|off (or FAST_SANDBOX_MODE env)""".stripMargin

  /** `/sandbox status` — active backend, availability, the policy it would apply, and network config. */
  def renderStatus(workspaceRoot: Path, findSrt: String => Option[Path] = _ => SandboxDetect.srtOnPath()): String =
    val mode = SandboxModeConfig.current()
    // Status shows the policy built fresh for this workspace root, not one read back from a
    // running sandbox.
    val policy = SandboxPolicy.workspaceWrite(workspaceRoot)
    val settings = SandboxSettings.write(policy)
    // The default probe ignores this PATH argument and calls srtOnPath itself; only an injected
    // findSrt sees it.
    val srt = findSrt(sys.env.getOrElse("PATH", ""))
    // Availability reflects only whether srt was found, whatever mode is selected.
    val available = srt.isDefined
    // The install hint is appended only when srt is missing.
    val install = if available then "" else "\nfix: npm install -g @anthropic-ai/sandbox-runtime"
    s"""Sandbox status
       |mode: ${mode.id} — ${describeMode(mode)}
       |available: $available
       |srt: ${srt.map(_.toString).getOrElse("not found")}
       |platform: ${sys.props.getOrElse("os.name", "unknown")}
       |workspace: ${policy.workspaceRoot}
       |settings: $settings
       |network: ${NetworkConfig.formatPolicy(policy.network)}
       |networkConfig: default open; /sandbox network off|on|allow <domain...> or FAST_SANDBOX_NETWORK=open|deny
       |allowWrite: ${policy.allowWrite.map(_.toString).mkString(", ")}
       |denyRead: ${policy.denyRead.mkString(", ")}
       |denyWrite: ${policy.denyWrite.mkString(", ")}$install""".stripMargin

}
