package ai.fenvatra.agent.sandbox

import ai.fenvatra.agent.guardrail.ExternalDirs

import java.nio.file.{Path, Paths}

/**
 * What a sandboxed command may do: write only under `allowWrite` except under `denyWrite`, read anything
 * except under `denyRead`, and reach the network as `network` says.
 */
final case class SandboxPolicy(
  workspaceRoot: Path,
  network: NetworkPolicy,
  allowWrite: List[Path],
  denyRead: List[Path],
  denyWrite: List[Path],
)

object SandboxPolicy:
  /**
   * The policy for commands run in the workspace at `root`: writes to the workspace and the saved extra
   * paths, no reads of the home's credential folders, no writes to the approval policies of the home or the
   * workspace, and the effective network policy.
   */
  def workspaceWrite(root: Path): SandboxPolicy =
    val workspace = root.toAbsolutePath.normalize
    val home = Paths.get(System.getProperty("user.home")).toAbsolutePath.normalize
    SandboxPolicy(
      workspaceRoot = workspace,
      network = NetworkConfig.effective(sys.env),
      allowWrite = (workspace :: SandboxAllows.allowWrite()).distinct,
      denyRead = ExternalDirs.credentialPaths,
      denyWrite = List(home, workspace).map(_.resolve(".fast").resolve("policies")),
    )
