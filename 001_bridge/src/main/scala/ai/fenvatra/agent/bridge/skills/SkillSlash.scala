/*
 * Builds the discovery context and catalog calls behind the local slash skill listing, then turns
 * skill summaries into a command payload or a plain text list. A fresh context is built on each
 * listAllL0 and loadL1 call, so the trust gate and the disabled set apply per request. loadL1
 * reduces a catalog failure to its message string, so callers only handle text errors.
 */
package ai.fenvatra.agent.bridge.skills

import ai.fenvatra.agent.catalog.{
  AgentCatalog,
  ProjectSkillTrust,
  SkillDiscoveryCtx,
  SkillL0,
  SkillL1
}
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import io.circe.syntax.*
import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem

import java.nio.file.Path
import scala.concurrent.{ExecutionContext, Future}

/** Local `/` skill listing. */
object SkillSlash:

  def catalog(using system: ActorSystem[?]): AgentCatalog =
    AgentCatalog.fromSystem(using system)

  /**
   * Project skills come from <workspace>/.agents/skills. They are gated by
   * ProjectSkillTrust.allows(), which is read again on every call. The `disabled` skills are left out.
   */
  def discoveryCtx(workspaceRoot: Path, disabled: Set[String] = Set.empty): SkillDiscoveryCtx =
    // The path is only resolved, never checked for existence; a root of /w gives
    // /w/.agents/skills.
    val projectSkills = workspaceRoot.resolve(".agents").resolve("skills")
    SkillDiscoveryCtx(
      userRoots = SkillDiscoveryCtx.defaultUserRoots,
      projectSkillsDir = Some(projectSkills),
      projectSkillAllowed = ProjectSkillTrust.allows(),
      disabled = disabled
    )

  /** The skills turned off in the settings (`plugins.skills.disabled`), read anew on every call. */
  def disabled(system: ActorSystem[?])(using ExecutionContext): Future[Set[String]] =
    disabledKeys(None, None, system, AgentRuntimeDispatchers(system))

  def listAllL0(catalog: AgentCatalog, workspaceRoot: Path, disabled: Set[String] = Set.empty)(using
      ExecutionContext
  ): Future[List[SkillL0]] =
    catalog.listAllSkillsL0(discoveryCtx(workspaceRoot, disabled))

  def loadL1(catalog: AgentCatalog, workspaceRoot: Path, name: String, disabled: Set[String] = Set.empty)(using
      ExecutionContext
  ): Future[Either[String, SkillL1]] =
    catalog
      .loadSkillL1(name, discoveryCtx(workspaceRoot, disabled))
      .map:
        // Only the failure's message is kept, so callers see a plain string instead of the
        // catalog's failure type.
        case Left(fail) => Left(fail.message)
        case Right(l1)  => Right(l1)

  /** One advertised command entry per skill, with an optional badge. */
  def commandsAvailablePayload(skills: List[SkillL0]): List[Map[String, Json]] =
    skills.map: s =>
      val base = Map(
        "name"         -> s.name.asJson,
        "description"  -> s.description.asJson,
        "usage"        -> s"/${s.name}".asJson,
        "availability" -> "ready".asJson,
        "available"    -> true.asJson
      )
      // The badge key is added only when the skill has one; otherwise the entry keeps just the
      // five base keys.
      s.badge.fold(base)(b => base + ("badge" -> b.asJson))

  def formatList(skills: List[SkillL0], verbose: Boolean = false): String =
    if skills.isEmpty then "No skills visible via Catalog (user/project/builtin)."
    else
      val lines = skills.map:
        // Verbose lines put the description after a dash; both forms are indented by two spaces.
        case s if verbose => s"  ${s.name}  —  ${s.description}"
        case s            => s"  ${s.name}"
      (
        (s"Skills (${skills.size})" ::
          "─" * 40 ::
          Nil) ++
          lines ++
          ("" ::
            "Run with /<skill-name> [args] (activates skill, then continues in this session)." ::
            Nil)
      ).mkString("\n")
