package ai.fenvatra.agent.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.syntax.*

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.concurrent.Executors
import scala.jdk.CollectionConverters.*
import scala.util.{Try, Using}

/** Stand-in for the skills market's search API (a public web service), which cannot be reached here. It
  * serves on 127.0.0.1 at the given port (`0` = any free port) from a local market folder laid out as
  * `<folder>/<owner>/<repo>/<skill>/SKILL.md`, the layout the `npx` stand-in installs from.
  *
  * `GET /api/search?q=<words>&limit=<n>` answers `{"query":…,"skills":[{"id","skillId","name","description",
  * "source","installs"}]}`: the skills whose name, description, folder name or `owner/repo` contain every
  * word of `q` (any case), most installed first, then by id, at most `limit` (default 40, 1 to 100).
  * `installs` counts the lines `<owner>/<repo>/<skill>` of `<folder>/installs.log`, which the `npx`
  * stand-in appends to. The folder is read on every request. Without `q`, or with a bad `limit`: 400;
  * another path: 404; another method: 405.
  */
object SkillMarketStandIn:

  /** One skill of the market folder. */
  private final case class Listed(owner: String, repo: String, skillId: String, name: String, description: String):
    def source: String = s"$owner/$repo"
    def id: String     = s"$source/$skillId"

  /** Starts the server on 127.0.0.1:`port` over the market `folder`. */
  def start(port: Int, folder: Path): HttpServer =
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.setExecutor(Executors.newCachedThreadPool())
    server.createContext("/", ex => Try(handle(ex, folder)).recover { case e => reply(ex, 500, error(e.toString)) })
    server.start()
    server

  /** Arguments: the port (default 0) and the market folder (default `$FAST_SKILLS_MARKET_DIR`, else
    * `stubs/market`). Prints the base URL and serves until killed.
    */
  def main(args: Array[String]): Unit =
    val port   = args.headOption.map(_.toInt).getOrElse(0)
    val folder = args.lift(1).orElse(sys.env.get("FAST_SKILLS_MARKET_DIR")).map(Path.of(_)).getOrElse(Path.of("stubs", "market"))
    val server = start(port, folder.toAbsolutePath.normalize)
    println(s"http://127.0.0.1:${server.getAddress.getPort}")

  private def handle(ex: HttpExchange, folder: Path): Unit =
    if ex.getRequestURI.getPath != "/api/search" then reply(ex, 404, error(s"no such path: ${ex.getRequestURI.getPath}"))
    else if ex.getRequestMethod != "GET" then reply(ex, 405, error("only GET"))
    else
      val params = Option(ex.getRequestURI.getRawQuery).toList.flatMap(_.split('&')).flatMap { kv =>
        kv.split("=", 2) match
          case Array(k, v) => Some(URLDecoder.decode(k, UTF_8) -> URLDecoder.decode(v, UTF_8))
          case Array(k)    => Some(URLDecoder.decode(k, UTF_8) -> "")
          case _           => None
      }.toMap
      val limit = params.get("limit").fold(Option(40))(_.toIntOption).filter(n => n >= 1 && n <= 100)
      (params.get("q").map(_.trim).filter(_.nonEmpty), limit) match
        case (None, _) => reply(ex, 400, error("q required"))
        case (_, None) => reply(ex, 400, error("limit must be a number from 1 to 100"))
        case (Some(q), Some(n)) =>
          val words    = q.toLowerCase.split("\\s+").toList
          val installs = countInstalls(folder)
          val found = skills(folder)
            .filter(s => words.forall(w => List(s.name, s.description, s.skillId, s.source).exists(_.toLowerCase.contains(w))))
            .sortBy(s => (-installs.getOrElse(s.id, 0), s.id))
            .take(n)
          reply(ex, 200, Json.obj(
            "query"  -> q.asJson,
            "skills" -> Json.fromValues(found.map(s => Json.obj(
              "id"          -> s.id.asJson,
              "skillId"     -> s.skillId.asJson,
              "name"        -> s.name.asJson,
              "description" -> s.description.asJson,
              "source"      -> s.source.asJson,
              "installs"    -> installs.getOrElse(s.id, 0).asJson
            )))
          ))

  private def children(dir: Path): List[Path] =
    if !Files.isDirectory(dir) then Nil
    else Using.resource(Files.list(dir))(_.iterator().asScala.filter(Files.isDirectory(_)).toList.sortBy(_.getFileName.toString))

  private def skills(folder: Path): List[Listed] =
    for
      owner <- children(folder)
      repo  <- children(owner)
      skill <- children(repo)
      file = skill.resolve("SKILL.md") if Files.isRegularFile(file)
    yield
      val header = headerFields(Files.readString(file, UTF_8))
      val id     = skill.getFileName.toString
      Listed(owner.getFileName.toString, repo.getFileName.toString, id, header.getOrElse("name", id), header.getOrElse("description", ""))

  /** The `key: value` lines of the header between the first two `---` lines. */
  private def headerFields(text: String): Map[String, String] =
    val lines = text.linesIterator.toList
    if !lines.headOption.exists(_.trim == "---") then Map.empty
    else
      lines.drop(1).takeWhile(_.trim != "---").flatMap { l =>
        l.split(":", 2) match
          case Array(k, v) if !l.startsWith(" ") => Some(k.trim.toLowerCase -> v.trim.stripPrefix("\"").stripSuffix("\""))
          case _                                  => None
      }.toMap

  private def countInstalls(folder: Path): Map[String, Int] =
    val log = folder.resolve("installs.log")
    if !Files.isRegularFile(log) then Map.empty
    else Files.readAllLines(log, UTF_8).asScala.map(_.trim).filter(_.nonEmpty).groupMapReduce(identity)(_ => 1)(_ + _)

  private def error(message: String): Json = Json.obj("error" -> message.asJson)

  private def reply(ex: HttpExchange, code: Int, body: Json): Unit =
    val bytes = body.noSpaces.getBytes(UTF_8)
    ex.getResponseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(code, bytes.length.toLong)
    Using.resource(ex.getResponseBody)(_.write(bytes))
