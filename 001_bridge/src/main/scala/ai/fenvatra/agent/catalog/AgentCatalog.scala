package ai.fenvatra.agent.catalog

import ai.fenvatra.agent.bridge.skills.scopeWire
import org.apache.pekko.actor.typed.{ActorSystem, Extension, ExtensionId}

import scala.concurrent.{ExecutionContext, Future}

/** Why a skill could not be loaded. */
final case class SkillLoadError(message: String)

/** The skills an agent can use, read from disk on each call: the project's (when allowed), the user's and the
  * built-in ones. One catalog serves an actor system; its lookups run as futures on the caller's context,
  * since they read files.
  */
final class AgentCatalog private () extends Extension:

  /** The skills a user can run, each name once: a project skill hides a user skill of the same name, and both
    * hide a built-in one; a disabled skill is left out.
    */
  def listAllSkillsL0(ctx: SkillDiscoveryCtx)(using ExecutionContext): Future[List[SkillL0]] =
    Future(AgentCatalog.runnable(ctx).map(e => SkillL0(e.name, e.description, badge(e.scope))).toList)

  /** The skill `name` (any case, a leading `/` ignored) of [[listAllSkillsL0]] with its instructions. */
  def loadSkillL1(name: String, ctx: SkillDiscoveryCtx)(using ExecutionContext): Future[Either[SkillLoadError, SkillL1]] =
    Future {
      val wanted = name.trim.stripPrefix("/")
      AgentCatalog.runnable(ctx).find(_.name.equalsIgnoreCase(wanted)) match
        case None => Left(SkillLoadError(s"Unknown skill: $wanted"))
        case Some(e) =>
          SkillDoc.read(e.path) match
            case None => Left(SkillLoadError(s"Cannot read skill $wanted at ${e.path}"))
            case Some(doc) =>
              Right(SkillL1(e.name, e.description, doc.instructions, Some(e.path.toAbsolutePath.normalize.toString)))
    }

  private def badge(scope: SkillScope): Option[String] = scope match
    case SkillScope.Project => Some("project")
    case SkillScope.Builtin => Some("builtin")
    case SkillScope.User    => None

object AgentCatalog extends ExtensionId[AgentCatalog]:

  def createExtension(system: ActorSystem[?]): AgentCatalog = new AgentCatalog

  /** The catalog of `system`. */
  def fromSystem(using system: ActorSystem[?]): AgentCatalog = apply(system)

  /** Every skill found, in the order project (when allowed), user roots, built-in; a name may occur in more
    * than one scope.
    */
  def skillIndex(ctx: SkillDiscoveryCtx): Vector[SkillEntry] =
    val project = ctx.projectSkillsDir.filter(_ => ctx.projectSkillAllowed).toVector
      .flatMap(ExternalSkills.at(_, SkillScope.Project))
    val user = ctx.userRoots.toVector.flatMap(ExternalSkills.at(_, SkillScope.User))
    project ++ user ++ ExternalSkills.at(ctx.builtinRoot, SkillScope.Builtin)

  /** The first skill of each name (any case) in [[skillIndex]] order, of those not disabled. */
  private def runnable(ctx: SkillDiscoveryCtx): Vector[SkillEntry] =
    skillIndex(ctx).filterNot(e => ctx.disabled(s"${scopeWire(e.scope)}:${e.name}")).distinctBy(_.name.toLowerCase)
