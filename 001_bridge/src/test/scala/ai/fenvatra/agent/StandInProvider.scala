package ai.fenvatra.agent

import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import com.sun.net.httpserver.HttpServer
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.assertTrue

import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.{InetSocketAddress, URI}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.Await
import scala.concurrent.duration.*

/** Test help shared by the job tests: the provider stand-in as the default model, and waiting for a condition. */
object StandInProvider:
  /** Adds the stand-in `server` as a provider of `standin-small` and makes that model the default. */
  def asDefault(system: ActorSystem[?], server: HttpServer): Unit =
    given Timeout = Timeout(20.seconds)
    Await.result(MetaShard.ref(system).ask[Either[String, MetaEntity.ProviderItem]](MetaEntity.Cmd.UpsertProvider(None, None, "stand-in",
      Some(s"http://127.0.0.1:${server.getAddress.getPort}/v1"), None, None, None, Some("""[{"id":"standin-small"}]"""), _)), 60.seconds)
    Await.result(MetaShard.ref(system).ask[Either[String, MetaEntity.SettingItem]](MetaEntity.Cmd.PatchSettings("global", None, "models",
      """{"default":"standin-small"}""", None, _)), 60.seconds)

  /** A recording proxy in front of the stand-in `server`, started: what the provider received, each request body in order. */
  def recording(server: HttpServer): (HttpServer, ConcurrentLinkedQueue[String]) =
    val seen = ConcurrentLinkedQueue[String]()
    val upstream = s"http://127.0.0.1:${server.getAddress.getPort}"
    val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    proxy.createContext("/", ex => {
      val body = new String(ex.getRequestBody.readAllBytes(), UTF_8)
      seen.add(body)
      val forwarded = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(upstream + ex.getRequestURI))
        .header("Content-Type", "application/json").method(ex.getRequestMethod, HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofByteArray())
      ex.sendResponseHeaders(forwarded.statusCode(), forwarded.body().length.toLong)
      ex.getResponseBody.write(forwarded.body())
      ex.close()
    })
    proxy.start()
    (proxy, seen)

  /** Waits until `check` holds; fails with `what` after `within`. */
  def eventually(what: => String, within: FiniteDuration = 60.seconds)(check: => Boolean): Unit =
    val deadline = System.nanoTime() + within.toNanos
    while !check do
      assertTrue(System.nanoTime() < deadline, s"timed out waiting for $what")
      Thread.sleep(50)
