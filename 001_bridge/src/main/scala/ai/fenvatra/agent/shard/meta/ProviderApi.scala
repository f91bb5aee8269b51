package ai.fenvatra.agent.shard.meta

import io.circe.{Json, parser}

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Duration
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.FutureConverters.*

/** Calls to a provider's OpenAI-compatible API at its `baseUrl`: its model list and plain chat completions. */
object ProviderApi:

  /** What a call needs: the API base (e.g. `http://host/v1`), the key, and the model to call. */
  final case class Access(baseUrl: String, credential: Option[String], model: Option[String])

  private lazy val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

  /** Tests the provider: one small chat completion with its first enabled model, else a model listing. */
  def test(access: Access)(using ExecutionContext): Future[String] =
    access.model match
      case Some(model) => chat(access, Seq("user" -> "Reply with: ok"), 8).map(_ => s"ok: $model answered")
      case None => models(access).map(ms => s"ok: ${ms.size} models")

  /** The text of one chat completion of `messages` (role, content) by the access's model. */
  def chat(access: Access, messages: Seq[(String, String)], maxTokens: Int)(using ExecutionContext): Future[String] =
    val body = Json.obj(
      "model" -> Json.fromString(access.model.getOrElse("")),
      "messages" -> Json.fromValues(messages.map((role, content) =>
        Json.obj("role" -> Json.fromString(role), "content" -> Json.fromString(content)))),
      "max_tokens" -> Json.fromInt(maxTokens))
    call(access, "chat/completions", Some(body)).map(
      _.hcursor.downField("choices").downN(0).downField("message").get[String]("content").getOrElse(""))

  /** The provider's models (`GET …/models`). */
  def models(access: Access)(using ExecutionContext): Future[Vector[MetaEntity.SearchModelItem]] =
    call(access, "models", None).map { json =>
      json.hcursor.downField("data").focus.flatMap(_.asArray).getOrElse(Vector.empty).flatMap { m =>
        val c = m.hcursor
        c.get[String]("id").toOption.map(id =>
          MetaEntity.SearchModelItem(id, c.get[String]("name").getOrElse(id), c.get[Int]("context_length").toOption,
            c.get[String]("owned_by").toOption))
      }
    }

  /** A JSON call; a transport failure or a non-2xx answer fails with the reason the provider gave. */
  private def call(access: Access, path: String, body: Option[Json])(using ExecutionContext): Future[Json] =
    val url = access.baseUrl.stripSuffix("/") + "/" + path
    val base = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json")
    val withKey = access.credential.fold(base)(k => base.header("Authorization", s"Bearer $k"))
    val request = body.fold(withKey.GET())(b => withKey.POST(HttpRequest.BodyPublishers.ofString(b.noSpaces))).build()
    client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).asScala
      .recoverWith { case e => Future.failed(new IllegalStateException(s"cannot reach $url: ${Option(e.getMessage).getOrElse(e.getClass.getSimpleName)}")) }
      .flatMap { res =>
        val json = parser.parse(res.body()).getOrElse(Json.Null)
        if res.statusCode() / 100 == 2 then Future.successful(json)
        else
          val reason = json.hcursor.downField("error").get[String]("message").getOrElse(res.body().take(200))
          Future.failed(new IllegalStateException(s"HTTP ${res.statusCode()} from $url: $reason"))
      }
