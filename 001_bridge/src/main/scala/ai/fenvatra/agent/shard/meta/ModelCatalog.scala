package ai.fenvatra.agent.shard.meta

import io.circe.JsonObject
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/**
 * The models that the enabled providers of the default tenant offer, as their model lists say,
 * rebuilt from the Meta entity after a provider changes.
 */
object ModelCatalog:

  /**
   * One model of a provider. `supportsThinking`, `supportedEfforts` and `defaultEffort` are read from
   * the model's keys of the same names, when it has them.
   */
  final case class Entry(
      modelId: String,
      displayName: String,
      supportsThinking: Boolean = false,
      supportedEfforts: Seq[String] = Nil,
      defaultEffort: Option[String] = None
  )

  @volatile private var entries: Vector[Entry] = Vector.empty

  /** The catalogue as last rebuilt. */
  def current: Vector[Entry] = entries

  /** Rebuilds the catalogue; fails, keeping the old one, when the providers cannot be read. */
  def refresh(system: ActorSystem[?]): Future[Vector[Entry]] =
    given Timeout = Timeout(15.seconds)
    given ExecutionContext = system.executionContext
    MetaShard.ref(system).ask[Either[String, Vector[MetaEntity.ProviderItem]]](MetaEntity.Cmd.ListProviders(_)).flatMap {
      case Left(err) => Future.failed(new IllegalStateException(err))
      case Right(providers) =>
        val built = for
          p <- providers if p.enabled
          m <- MetaStore.models(p.modelsJson) if MetaStore.modelEnabled(m)
          id <- m("id").flatMap(_.asString)
        yield Entry(
          id,
          text(m, "displayName").getOrElse(id),
          m("supportsThinking").flatMap(_.asBoolean).getOrElse(false),
          m("supportedEfforts").flatMap(_.asArray).map(_.flatMap(_.asString)).getOrElse(Nil),
          text(m, "defaultEffort")
        )
        entries = built
        Future.successful(built)
    }

  private def text(m: JsonObject, key: String): Option[String] = m(key).flatMap(_.asString)
