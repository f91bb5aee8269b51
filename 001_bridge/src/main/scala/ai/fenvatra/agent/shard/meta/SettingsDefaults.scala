package ai.fenvatra.agent.shard.meta

import io.circe.{Json, parser}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/**
 * The global settings namespaces of the default tenant that runs read as their defaults (e.g.
 * `models`), cached until a patch of `agents` or `models` drops them.
 */
object SettingsDefaults:
  private val cache = TrieMap.empty[(ActorSystem[?], String), Json]

  /** Drops every cached namespace. */
  def invalidateAll(): Unit = cache.clear()

  /** The `default` of the global `models` namespace, the model a run uses when it names none. */
  def defaultModel(system: ActorSystem[?]): Future[Option[String]] =
    global(system, "models").map(_.hcursor.get[String]("default").toOption)(using system.executionContext)

  /** The payload of the global namespace, `{}` when it was never set. */
  private def global(system: ActorSystem[?], namespace: String): Future[Json] =
    cache.get((system, namespace)) match
      case Some(payload) => Future.successful(payload)
      case None =>
        given Timeout = Timeout(15.seconds)
        given ExecutionContext = system.executionContext
        MetaShard.ref(system).ask[Either[String, Vector[MetaEntity.SettingItem]]](MetaEntity.Cmd.GetSettings("global", None, _)).flatMap {
          case Left(err) => Future.failed(new IllegalStateException(err))
          case Right(items) =>
            val payload = items.find(_.namespace == namespace).flatMap(i => parser.parse(i.payloadJson).toOption).getOrElse(Json.obj())
            cache.put((system, namespace), payload)
            Future.successful(payload)
        }
