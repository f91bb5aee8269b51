package ai.fenvatra.agent.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.{Json, JsonObject}
import io.circe.parser.parse

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.Executors

/** Stand-in for an OpenAI-compatible LLM provider: a vendor's chat-completions HTTP API, which cannot
  * be had on this machine. It serves on 127.0.0.1 at the port given as the first argument (`0` = any
  * free port), prints one line `http://127.0.0.1:<port>/v1` to stdout, and serves until killed.
  *
  * Every answer is computed from the request; nothing is canned. Endpoints:
  *  - `GET /v1/models`: the two models of the stand-in (`standin-small`, `standin-large`).
  *  - `POST /v1/chat/completions`: a `chat.completion` object, or with `"stream": true` a stream of
  *    `chat.completion.chunk` server-sent events ending with `data: [DONE]`.
  *  - anything else: 404 with an OpenAI-style error JSON. Unknown model: 404; bad JSON: 400.
  * A request that carries an `Authorization` header must carry `Bearer <non-empty>` (else 401); a
  * request without the header is accepted.
  *
  * Answer rules, first match wins:
  *  1. The last message is a `tool` message: `Tool <name> returned: <first 2000 chars of its content>`,
  *     the name taken from the assistant `tool_calls` entry with the same id.
  *  2. A line of the last `user` message, trimmed, starts with one of the prefixes below and the request
  *     offers a tool of the mapped name: one call of that tool (finish_reason `tool_calls`):
  *     `run: <command>` → `shell`; `bg: <command>` → `shell` with the second value `true` (its background
  *     flag); `read: <path>` → `read_file`; `write: <path>` plus the message's
  *     following lines as content → `write_file`; `ask: <question>` → `ask_human`;
  *     `agent: <name> <task>` → `call_agent`; `goal: <name> | <statement>` → `goal`;
  *     `plan: <name> | <body>` → `plan`. The values go, in
  *     order, to the tool schema's `required` names, then its other `properties` names in their order,
  *     then to the default names `command`, `path`/`content`, `question`, `name`/`task`, `name`/`statement`,
  *     `name`/`body`.
  *  3. The system messages or the last user message contain "title" (any case): a title made of the first
  *     up to 6 words, trimmed of punctuation, of the last user message's lines that do not ask for the
  *     title. Else, if they contain "summar": `Summary: ` plus the first sentence (at most 200 chars) of
  *     each earlier non-system message (or of each such line when there is no earlier message), joined.
  *  4. Else `You said: <last user text>`, plus ` (turn <n>)` when there are n > 1 user messages.
  * A text answer longer than `max_tokens * 4` chars is cut there with finish_reason `length`.
  * `usage`: prompt_tokens = chars of the messages / 4, completion_tokens = chars of the answer / 4,
  * each at least 1.
  */
object LlmProviderStandIn:

  /** The models this stand-in serves, with their context lengths: its configuration. */
  private val Models: List[(String, Int)] = List("standin-small" -> 32768, "standin-large" -> 131072)

  /** What a completion answers: a text, or one call of a tool with its arguments as a JSON string. */
  private enum Answer:
    case Text(text: String, finish: String)
    case Call(id: String, name: String, arguments: String)

  /** A tool-call prefix of a user line, the tool it maps to, the argument names used when the tool's
    * schema names too few, and how the rest of the line (and the lines after it) give the values.
    */
  private final case class Prefix(prefix: String, tool: String, defaults: List[String],
                                  values: (String, List[String]) => Option[List[String]])

  private def one(rest: String): Option[List[String]] = Option.when(rest.nonEmpty)(List(rest))

  private val Prefixes: List[Prefix] = List(
    Prefix("run:", "shell", List("command"), (rest, _) => one(rest)),
    Prefix("bg:", "shell", List("command", "background"), (rest, _) => one(rest).map(_ :+ "true")),
    Prefix("read:", "read_file", List("path"), (rest, _) => one(rest)),
    Prefix("write:", "write_file", List("path", "content"),
      (rest, after) => one(rest).map(_ :+ after.mkString("\n"))),
    Prefix("ask:", "ask_human", List("question"), (rest, _) => one(rest)),
    Prefix("agent:", "call_agent", List("name", "task"), (rest, _) =>
      rest.split("\\s+", 2) match
        case Array(name, task) if name.nonEmpty && task.trim.nonEmpty => Some(List(name, task.trim))
        case _ => None),
    Prefix("goal:", "goal", List("name", "statement"), (rest, _) =>
      rest.split("\\|", 2).map(_.trim) match
        case Array(name, statement) if name.nonEmpty && statement.nonEmpty => Some(List(name, statement))
        case _ => None),
    Prefix("plan:", "plan", List("name", "body"), (rest, _) =>
      rest.split("\\|", 2).map(_.trim) match
        case Array(name, body) if name.nonEmpty && body.nonEmpty => Some(List(name, body))
        case _ => None)
  )

  /** Binds the server on 127.0.0.1 at `port` (`0` = any free port) and starts serving. */
  def start(port: Int): HttpServer =
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", exchange => handle(exchange))
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
    server

  /** Binds the server, prints its base URL and serves until the process is killed. */
  def main(args: Array[String]): Unit =
    val server = start(args.headOption.map(_.trim.toInt).getOrElse(0))
    println(s"http://127.0.0.1:${server.getAddress.getPort}/v1")
    System.out.flush()
    Thread.currentThread().join()

  /** Routes one request; any failure becomes a 500 error JSON when the headers are not yet sent. */
  private def handle(ex: HttpExchange): Unit =
    try
      val path = ex.getRequestURI.getPath.stripSuffix("/")
      val auth = Option(ex.getRequestHeaders.getFirst("Authorization"))
      if auth.exists(h => !h.startsWith("Bearer ") || h.drop(7).trim.isEmpty) then
        sendError(ex, 401, "Invalid Authorization header: expected 'Bearer <api key>'", "invalid_api_key")
      else (ex.getRequestMethod, path) match
        case ("GET", "/v1/models") => sendJson(ex, 200, models)
        case ("POST", "/v1/chat/completions") => chat(ex)
        case (method, _) => sendError(ex, 404, s"Unknown request: $method $path", "not_found")
    catch case e: Exception =>
      if ex.getResponseCode < 0 then sendError(ex, 500, s"Stand-in failure: $e", "server_error", "server_error")
    finally ex.close()

  private def models: Json = Json.obj(
    "object" -> Json.fromString("list"),
    "data" -> Json.fromValues(Models.map((id, context) => Json.obj(
      "id" -> Json.fromString(id), "object" -> Json.fromString("model"),
      "owned_by" -> Json.fromString("stand-in"), "context_length" -> Json.fromInt(context)))))

  /** Answers a chat-completions request, streamed or not. */
  private def chat(ex: HttpExchange): Unit =
    parse(String(ex.getRequestBody.readAllBytes(), UTF_8)).toOption.flatMap(_.asObject) match
      case None => sendError(ex, 400, "The request body is not a JSON object", "invalid_json")
      case Some(req) =>
        val model = req("model").flatMap(_.asString).getOrElse("")
        val messages = req("messages").flatMap(_.asArray).getOrElse(Vector.empty).flatMap(_.asObject)
        if !Models.exists(_._1 == model) then
          sendError(ex, 404, s"The model '$model' does not exist", "model_not_found")
        else if messages.isEmpty then
          sendError(ex, 400, "'messages' must be a non-empty array of message objects", "invalid_messages")
        else
          val tools = req("tools").flatMap(_.asArray).getOrElse(Vector.empty)
            .flatMap(_.hcursor.downField("function").focus.flatMap(_.asObject))
            .flatMap(f => f("name").flatMap(_.asString).map(_ -> f("parameters").flatMap(_.asObject)))
            .toMap
          val maxChars = req("max_tokens").flatMap(_.asNumber).flatMap(_.toInt).filter(_ > 0).map(_ * 4)
          val answer = answerFor(messages, tools) match
            case Answer.Text(text, _) if maxChars.exists(_ < text.length) =>
              Answer.Text(text.take(maxChars.get), "length")
            case other => other
          val promptTokens = math.max(1, messages.map(m => text(m).length + callsOf(m).map(_.noSpaces.length).sum).sum / 4)
          val completionTokens = math.max(1, (answer match
            case Answer.Text(t, _) => t.length
            case Answer.Call(_, name, arguments) => name.length + arguments.length) / 4)
          val usage = Json.obj("prompt_tokens" -> Json.fromInt(promptTokens),
            "completion_tokens" -> Json.fromInt(completionTokens),
            "total_tokens" -> Json.fromInt(promptTokens + completionTokens))
          val head = Head("chatcmpl-" + UUID.randomUUID().toString.replace("-", ""),
            System.currentTimeMillis() / 1000, model)
          if req("stream").flatMap(_.asBoolean).contains(true) then stream(ex, head, answer, usage)
          else sendJson(ex, 200, completion(head, answer, usage))

  /** The fields shared by a completion and each of its chunks. */
  private final case class Head(id: String, created: Long, model: String):
    def fields(kind: String): List[(String, Json)] = List("id" -> Json.fromString(id),
      "object" -> Json.fromString(kind), "created" -> Json.fromLong(created), "model" -> Json.fromString(model))

  private def finishOf(answer: Answer): String = answer match
    case Answer.Text(_, finish) => finish
    case _: Answer.Call => "tool_calls"

  private def completion(head: Head, answer: Answer, usage: Json): Json =
    val message = answer match
      case Answer.Text(text, _) => Json.obj("role" -> Json.fromString("assistant"), "content" -> Json.fromString(text))
      case Answer.Call(id, name, arguments) => Json.obj("role" -> Json.fromString("assistant"),
        "content" -> Json.Null, "tool_calls" -> Json.arr(Json.obj("id" -> Json.fromString(id),
          "type" -> Json.fromString("function"),
          "function" -> Json.obj("name" -> Json.fromString(name), "arguments" -> Json.fromString(arguments)))))
    Json.fromFields(head.fields("chat.completion") ++ List(
      "choices" -> Json.arr(Json.obj("index" -> Json.fromInt(0), "message" -> message,
        "finish_reason" -> Json.fromString(finishOf(answer)))),
      "usage" -> usage))

  /** Sends the answer as server-sent `chat.completion.chunk` events, then `[DONE]`. */
  private def stream(ex: HttpExchange, head: Head, answer: Answer, usage: Json): Unit =
    ex.getResponseHeaders.set("Content-Type", "text/event-stream")
    ex.getResponseHeaders.set("Cache-Control", "no-cache")
    ex.sendResponseHeaders(200, 0)
    val out = ex.getResponseBody
    def send(data: String): Unit =
      out.write(s"data: $data\n\n".getBytes(UTF_8))
      out.flush()
    def chunk(delta: Json, finish: Json = Json.Null, extra: List[(String, Json)] = Nil): Unit =
      send(Json.fromFields(head.fields("chat.completion.chunk") ++ List("choices" -> Json.arr(Json.obj(
        "index" -> Json.fromInt(0), "delta" -> delta, "finish_reason" -> finish))) ++ extra).noSpaces)
    def calls(fields: (String, Json)*): Json =
      Json.obj("tool_calls" -> Json.arr(Json.fromFields(("index" -> Json.fromInt(0)) +: fields)))
    chunk(Json.obj("role" -> Json.fromString("assistant")))
    answer match
      case Answer.Text(text, _) =>
        val words = text.split(" ", -1).toList
        val pieces = words.grouped(3).map(_.mkString(" ")).toList
        pieces.zipWithIndex.foreach((piece, i) =>
          val content = if i < pieces.length - 1 then piece + " " else piece
          if content.nonEmpty then chunk(Json.obj("content" -> Json.fromString(content))))
      case Answer.Call(id, name, arguments) =>
        chunk(calls("id" -> Json.fromString(id), "type" -> Json.fromString("function"),
          "function" -> Json.obj("name" -> Json.fromString(name), "arguments" -> Json.fromString(""))))
        thirds(arguments).foreach(piece =>
          chunk(calls("function" -> Json.obj("arguments" -> Json.fromString(piece)))))
    chunk(Json.obj(), Json.fromString(finishOf(answer)), List("usage" -> usage))
    send("[DONE]")

  /** Splits a string into up to three pieces, never inside a surrogate pair. */
  private def thirds(s: String): List[String] =
    def cut(i: Int): Int = if i > 0 && i < s.length && Character.isLowSurrogate(s.charAt(i)) then i + 1 else i
    val a = cut(s.length / 3)
    val b = math.max(a, cut(2 * s.length / 3))
    List(s.substring(0, a), s.substring(a, b), s.substring(b)).filter(_.nonEmpty)

  /** The text of a message: its string content, or its text parts joined by newlines. */
  private def text(m: JsonObject): String = m("content") match
    case Some(c) if c.isString => c.asString.getOrElse("")
    case Some(c) if c.isArray => c.asArray.getOrElse(Vector.empty).flatMap(_.asObject)
      .filter(_("type").flatMap(_.asString).contains("text")).flatMap(_("text").flatMap(_.asString)).mkString("\n")
    case _ => ""

  private def role(m: JsonObject): String = m("role").flatMap(_.asString).getOrElse("")

  private def callsOf(m: JsonObject): Vector[Json] = m("tool_calls").flatMap(_.asArray).getOrElse(Vector.empty)

  /** Applies the answer rules of the top comment to the conversation. */
  private def answerFor(messages: Vector[JsonObject], tools: Map[String, Option[JsonObject]]): Answer =
    val last = messages.last
    val users = messages.filter(role(_) == "user")
    val userText = users.lastOption.map(text).getOrElse("")
    if role(last) == "tool" then
      val callId = last("tool_call_id").flatMap(_.asString).getOrElse("")
      val name = messages.flatMap(callsOf).map(_.hcursor)
        .find(_.get[String]("id").toOption.contains(callId))
        .flatMap(_.downField("function").get[String]("name").toOption)
        .getOrElse(s"call $callId")
      Answer.Text(s"Tool $name returned: ${text(last).take(2000)}", "stop")
    else
      toolCall(userText, tools).getOrElse {
        val asked = (messages.filter(role(_) == "system").map(text) :+ userText).mkString("\n").toLowerCase
        def material(word: String) = userText.linesIterator.filterNot(_.toLowerCase.contains(word)).toList
        if asked.contains("title") then
          val words = (material("title") match
            case Nil => userText
            case lines => lines.mkString(" ")).split("\\s+").toList
          Answer.Text(words.map(_.replaceAll("^\\p{Punct}+|\\p{Punct}+$", "")).filter(_.nonEmpty).take(6).mkString(" "), "stop")
        else if asked.contains("summar") then
          val earlier = messages.init.filter(m => role(m) != "system").map(text).filter(_.trim.nonEmpty).toList
          val items = if earlier.nonEmpty then earlier else material("summar").filter(_.trim.nonEmpty) match
            case Nil => List(userText)
            case lines => lines
          Answer.Text("Summary: " + items.map(firstSentence).mkString(" "), "stop")
        else
          val turn = if users.length > 1 then s" (turn ${users.length})" else ""
          Answer.Text(s"You said: $userText$turn", "stop")
      }

  /** The first sentence of a text (up to `.`, `!` or `?` followed by a space or the end), at most 200 chars. */
  private def firstSentence(s: String): String =
    val t = s.trim.replaceAll("\\s+", " ")
    val end = "[.!?](\\s|$)".r.findFirstMatchIn(t).map(_.start + 1).getOrElse(t.length)
    t.take(math.min(end, 200))

  /** Rule 2: the first user line with a prefix whose tool the request offers, as a call of that tool. */
  private def toolCall(userText: String, tools: Map[String, Option[JsonObject]]): Option[Answer] =
    val lines = userText.linesIterator.toList
    lines.indices.iterator.flatMap { i =>
      val line = lines(i).trim
      Prefixes.iterator.filter(p => line.startsWith(p.prefix) && tools.contains(p.tool)).flatMap { p =>
        p.values(line.drop(p.prefix.length).trim, lines.drop(i + 1)).map { values =>
          val schema = tools(p.tool)
          val required = schema.flatMap(_("required")).flatMap(_.asArray).getOrElse(Vector.empty).flatMap(_.asString)
          val properties = schema.flatMap(_("properties")).flatMap(_.asObject)
          val named = (required ++ properties.map(_.keys.toVector).getOrElse(Vector.empty)).distinct
          val names = values.indices.map(k => named.lift(k).getOrElse(p.defaults(k)))
          // A value goes out as the type its property declares: a boolean or a string.
          def typed(name: String, value: String): Json =
            if properties.flatMap(_(name)).flatMap(_.hcursor.get[String]("type").toOption).contains("boolean") then
              Json.fromBoolean(value == "true")
            else Json.fromString(value)
          val arguments = Json.fromFields(names.zip(values).map((n, v) => n -> typed(n, v))).noSpaces
          Answer.Call("call_" + UUID.randomUUID().toString.replace("-", "").take(24), p.tool, arguments)
        }
      }
    }.nextOption()

  private def sendJson(ex: HttpExchange, status: Int, json: Json): Unit =
    val bytes = json.noSpaces.getBytes(UTF_8)
    ex.getResponseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.length.toLong)
    ex.getResponseBody.write(bytes)

  private def sendError(ex: HttpExchange, status: Int, message: String, code: String,
                        kind: String = "invalid_request_error"): Unit =
    sendJson(ex, status, Json.obj("error" -> Json.obj("message" -> Json.fromString(message),
      "type" -> Json.fromString(kind), "param" -> Json.Null, "code" -> Json.fromString(code))))
