package ai.fenvatra.agent.guardrail

import java.nio.file.{Path, Paths}
import scala.util.Try

/** Folders outside the workspace that agent access may be granted to, and those it never may. */
object ExternalDirs:
  /** The tool name under which a trusted external directory is saved as an approval rule. */
  val Tool: String = "external_dir"

  /** Credential folders and files under the home folder. */
  private val homeCredentials = List(".ssh", ".gnupg", ".aws", ".azure", ".kube", ".docker", ".config/gcloud",
    ".password-store", ".netrc", ".git-credentials", "Library/Keychains", ".fast/policies")

  /** System folders of Linux and macOS. */
  private val systemDirs = List("/etc", "/bin", "/sbin", "/usr", "/boot", "/dev", "/proc", "/sys", "/System",
    "/Library", "/private/etc")

  /** The home's credential folders and files (home from `user.home`). */
  def credentialPaths: List[Path] =
    val home = Paths.get(System.getProperty("user.home")).toAbsolutePath.normalize
    homeCredentials.map(home.resolve)

  /**
   * True when `path` is, lies inside, or contains one of the home's credential folders or a system folder,
   * so that `/`, the home folder itself, `~/.ssh/keys` and `/etc` are all sensitive; also true for a path
   * that is not valid.
   */
  def isSensitive(path: String): Boolean =
    Try(Paths.get(path).toAbsolutePath.normalize).toOption.forall { p =>
      (credentialPaths ++ systemDirs.map(Paths.get(_))).exists(s => p.startsWith(s) || s.startsWith(p))
    }
