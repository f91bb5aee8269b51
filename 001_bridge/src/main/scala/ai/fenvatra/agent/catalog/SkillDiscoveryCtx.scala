package ai.fenvatra.agent.catalog

import java.nio.file.Path

/** Where discovery looks for skills.
  *
  * @param userRoots           the user's skill roots, searched in order
  * @param projectSkillsDir    the project's `<workspace>/.agents/skills`, if there is a workspace
  * @param projectSkillAllowed whether the project's skills are included
  * @param builtinRoot         the root of the projected built-in skills
  * @param disabled            the skills turned off (`plugins.skills.disabled`), as `<scope>:<name>` keys
  */
final case class SkillDiscoveryCtx(
    userRoots: List[Path],
    projectSkillsDir: Option[Path],
    projectSkillAllowed: Boolean,
    builtinRoot: Path = BuiltinSkillProjection.current,
    disabled: Set[String] = Set.empty
)

object SkillDiscoveryCtx:

  /** The user's skill root, `~/.agents/skills`, where user-scope skills are created and installed. */
  def defaultUserRoots: List[Path] =
    List(Path.of(System.getProperty("user.home"), ".agents", "skills"))
