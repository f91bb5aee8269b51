package ai.fenvatra.agent.runtime.engine

import io.circe.{ACursor, Json}
import io.circe.parser.parse

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets
import java.time.Duration
import scala.collection.mutable

/**
 * What one model call answered: its text, the tool calls it asks for, and the tokens it used. Its
 * reasoning is only handed on, piece by piece, to `onReasoning`.
 */
final case class ModelReply(content: String, toolCalls: Vector[ToolCall], totalTokens: Option[Long])

/** A model call that failed; the message says why, in words a user can act on. */
final class ModelCallFailed(message: String) extends Exception(message)

/**
 * Calls an OpenAI-compatible `POST {baseUrl}/chat/completions` with `stream: true` and reads the
 * server-sent events (`data:` lines up to `data: [DONE]`): text and reasoning pieces are handed on
 * as they come, tool-call pieces are put together by their index.
 */
object ChatCompletions:
  private val client: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(15))
    .version(HttpClient.Version.HTTP_1_1)
    .build()

  /** The JSON of a message in the chat-completions format. */
  def messageJson(m: ChatMessage): Json =
    val calls = Option.when(m.toolCalls.nonEmpty)("tool_calls" -> Json.fromValues(m.toolCalls.map(c => Json.obj(
      "id" -> Json.fromString(c.id), "type" -> Json.fromString("function"),
      "function" -> Json.obj("name" -> Json.fromString(c.name), "arguments" -> Json.fromString(c.arguments))))))
    val content =
      if m.content.isEmpty && m.toolCalls.nonEmpty then Json.Null
      else if m.parts.nonEmpty then Json.fromValues(textPart(m.content) +: m.parts)
      else Json.fromString(m.content)
    Json.fromFields(List("role" -> Json.fromString(m.role), "content" -> content) ++ calls ++
      m.toolCallId.map("tool_call_id" -> Json.fromString(_)) ++ m.name.map("name" -> Json.fromString(_)))

  /** A `text` content part. */
  def textPart(text: String): Json = Json.obj("type" -> Json.fromString("text"), "text" -> Json.fromString(text))

  /** An `image_url` content part holding the image as a base64 data URL. */
  def imagePart(mediaType: String, data: String): Json =
    Json.obj("type" -> Json.fromString("image_url"), "image_url" -> Json.obj("url" -> Json.fromString(s"data:$mediaType;base64,$data")))

  /**
   * Makes one streamed call. `onContent` and `onReasoning` get each piece as it arrives; `onStream`
   * gets the response body once it is open, so that a cancel can close it. Throws
   * `ModelCallFailed` for an HTTP error (with the provider's message), a refused connection or a
   * stream that cannot be read; an interrupt of the calling thread ends the call.
   */
  def call(route: ModelRoute, messages: Vector[ChatMessage], tools: Vector[Json],
           onContent: String => Unit, onReasoning: String => Unit, onStream: InputStream => Unit): ModelReply =
    val body = Json.fromFields(List(
      "model" -> Json.fromString(route.model),
      "stream" -> Json.True,
      "stream_options" -> Json.obj("include_usage" -> Json.True),
      "messages" -> Json.fromValues(messages.map(messageJson))) ++
      Option.when(tools.nonEmpty)("tools" -> Json.fromValues(tools)))
    val url = route.baseUrl.stripSuffix("/") + "/chat/completions"
    val builder =
      try HttpRequest.newBuilder(URI.create(url))
      catch case e: IllegalArgumentException => throw ModelCallFailed(s"bad provider URL $url: ${e.getMessage}")
    builder.header("Content-Type", "application/json").header("Accept", "text/event-stream")
      .timeout(Duration.ofMinutes(10))
      .POST(HttpRequest.BodyPublishers.ofString(body.noSpaces, StandardCharsets.UTF_8))
    route.credential.filter(_.nonEmpty).foreach(c => builder.header("Authorization", s"Bearer $c"))
    val response =
      try client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream())
      catch
        case e: InterruptedException => throw e
        case e: java.io.IOException =>
          val why = Option(e.getMessage).filter(_.nonEmpty).getOrElse(e.getClass.getSimpleName)
          throw ModelCallFailed(s"cannot reach the provider at ${route.baseUrl}: $why")
    val in = response.body()
    onStream(in)
    try
      if response.statusCode() / 100 != 2 then
        val text = String(in.readAllBytes(), StandardCharsets.UTF_8)
        val message = parse(text).toOption.flatMap(_.hcursor.downField("error").downField("message").as[String].toOption)
          .getOrElse(text.take(500))
        throw ModelCallFailed(s"provider answered HTTP ${response.statusCode()}: $message")
      readStream(in, onContent, onReasoning)
    finally in.close()

  /** A tool call being put together from its pieces. */
  private final class CallParts(var id: String, var name: String, val arguments: StringBuilder)

  private def readStream(in: InputStream, onContent: String => Unit, onReasoning: String => Unit): ModelReply =
    val reader = BufferedReader(InputStreamReader(in, StandardCharsets.UTF_8))
    val content = StringBuilder()
    val calls = mutable.TreeMap.empty[Int, CallParts]
    var tokens = Option.empty[Long]
    var finished = false
    var done = false
    def str(c: ACursor): Option[String] = c.as[String].toOption.filter(_.nonEmpty)
    while !done do
      val line =
        try reader.readLine()
        catch case e: java.io.IOException =>
          if Thread.currentThread().isInterrupted then throw InterruptedException("model call interrupted")
          throw ModelCallFailed(s"the provider's stream broke: ${e.getMessage}")
      if line == null then done = true
      else if line.startsWith("data:") then
        val data = line.drop(5).trim
        if data == "[DONE]" then
          finished = true
          done = true
        else if data.nonEmpty then
          val chunk = parse(data).getOrElse(throw ModelCallFailed(s"the provider sent a bad stream line: ${data.take(200)}"))
          val c = chunk.hcursor
          str(c.downField("error").downField("message")).foreach(m => throw ModelCallFailed(s"provider error: $m"))
          c.downField("usage").downField("total_tokens").as[Long].toOption.foreach(t => tokens = Some(t))
          val choice = c.downField("choices").downN(0)
          val delta = choice.downField("delta")
          str(delta.downField("reasoning_content")).orElse(str(delta.downField("reasoning"))).foreach(onReasoning)
          str(delta.downField("content")).foreach { piece =>
            content.append(piece)
            onContent(piece)
          }
          delta.downField("tool_calls").as[Vector[Json]].toOption.getOrElse(Vector.empty).zipWithIndex.foreach { (tc, i) =>
            val t = tc.hcursor
            val index = t.downField("index").as[Int].getOrElse(i)
            val parts = calls.getOrElseUpdate(index, CallParts("", "", StringBuilder()))
            str(t.downField("id")).foreach(parts.id = _)
            str(t.downField("function").downField("name")).foreach(n => parts.name = parts.name + n)
            str(t.downField("function").downField("arguments")).foreach(parts.arguments.append)
          }
          if str(choice.downField("finish_reason")).isDefined then finished = true
    if !finished then throw ModelCallFailed("the provider's stream ended before the answer was complete")
    val toolCalls = calls.toVector.map { (index, p) =>
      ToolCall(if p.id.nonEmpty then p.id else s"call_$index", p.name, p.arguments.toString)
    }
    ModelReply(content.toString, toolCalls, tokens)
