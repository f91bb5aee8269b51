package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.bridge.host.{BridgeConnection, Connections}
import io.circe.Json
import org.slf4j.LoggerFactory

import java.util.concurrent.atomic.AtomicReference

/** Who gets an outbound envelope. Reply precedence: explicit `replyTo` (inbound
  * frame) -> TLS [[BridgeReply]] -> daemon [[hostPin]]; `command_result` prefers
  * [[hostPin]] over TLS.
  *
  * - `HelloOk`, `Attached`, `Heartbeat`, `Ack`, `HelloReject` -> only the reply target.
  * - `open_project_set` and other unsolicited broadcasts -> all `Hello`-d connections.
  * - `daemon_shutting_down` -> every connection.
  * Failed writes -> `onDisconnect` eviction.
  */
final class SessionRouter(registry: Connections):

  private val log = LoggerFactory.getLogger(getClass)
  /**
   * The pin is shared across threads, unlike the thread-local `BridgeReply`.
   */
  private val hostPin = new AtomicReference[Option[String]](None)

  /** Eviction hook. Defaults to a plain registry `remove`. */
  @volatile var onDisconnect: String => Unit = id => registry.remove(id)

  /** Bind `connectionId` as the reply target for the duration of `body`. */
  def withReplyTo[T](connectionId: String)(body: => T): T =
    // Nested calls restore the outer target on exit, even if `body` throws, so an inner reply
    // binding never leaks past its block.
    val prev = BridgeReply.current
    BridgeReply.set(connectionId)
    try body
    finally
      prev match
        case Some(id) => BridgeReply.set(id)
        case None     => BridgeReply.clear(connectionId)

  def pinReply(connectionId: String): Unit = hostPin.set(Some(connectionId))
  /** Clears the pin if it still names `connectionId`. */
  def unpinReply(connectionId: String): Unit = hostPin.updateAndGet(_.filterNot(_ == connectionId))
  def currentReply: Option[String] = BridgeReply.current.orElse(hostPin.get())

  def dispatch(json: Json, replyTo: Option[String] = None): Unit =
    // Serialized once, so every target receives identical bytes.
    val line = json.noSpaces
    // A frame without `type` becomes "", which falls through to the default broadcast.
    val eventType = json.hcursor.get[String]("type").toOption.getOrElse("")
    // An empty `sessionId` counts as absent, so such frames never take the session-stream branch.
    val sessionId = json.hcursor.get[String]("sessionId").toOption.filter(_.nonEmpty)
    val name = json.hcursor.get[String]("name").toOption
    val pin = hostPin.get()
    val tls = BridgeReply.current
    // `command_result` prefers `replyTo`, then `hostPin`, then TLS; other events prefer TLS over `hostPin`.
    val reply =
      if eventType == "command_result" then replyTo.orElse(pin).orElse(tls)
      else replyTo.orElse(tls).orElse(pin)
    val tgts = targets(eventType, sessionId, name, reply)
    if eventType == "command_result" then
      // Example: with no `replyTo`, pin "a" and TLS "b", the reply is "a" and the label is
      // "hostPin". "fallback" means no target was found.
      val src =
        if replyTo.isDefined then "explicit"
        else if pin.isDefined && reply == pin then "hostPin"
        else if tls.isDefined && reply == tls then "tls"
        else if reply.isEmpty then "fallback"
        else "mixed"
      log.info(
        s"bridge route command_result name=${name.getOrElse("?")} status=${json.hcursor.get[String]("status").toOption.getOrElse("?")} " +
          s"src=$src explicit=${replyTo.getOrElse("∅")} hostPin=${pin.getOrElse("∅")} tls=${tls.getOrElse("∅")} " +
          s"sessionId=${sessionId.getOrElse("∅")} targets=${tgts.map(c => s"${c.id.take(8)}/${c.clientKind.getOrElse("?")}/${c.clientId.getOrElse("?").take(16)}").mkString(",")}",
      )
    writeAll(tgts, line)

  def writeTo(connectionId: String, json: Json): Unit =
    // An unknown connection id writes nothing and evicts nothing.
    registry.get(connectionId).foreach(c => writeAll(List(c), json.noSpaces))

  private def writeAll(tgts: List[BridgeConnection], line: String): Unit =
    tgts.foreach: c =>
      // A failing connection is evicted but the loop keeps going, so one dead peer does not starve
      // the remaining targets.
      try c.writeLine(line)
      catch case t: Exception => failWrite(c.id, Option(t.getMessage).getOrElse(t.getClass.getSimpleName))

  private def failWrite(connectionId: String, message: String): Unit =
    log.warn(s"bridge write failed to $connectionId: $message")
    onDisconnect(connectionId)

  private def targets(
      eventType: String,
      sessionId: Option[String],
      commandName: Option[String],
      replyTo: Option[String],
  ): List[BridgeConnection] =
    eventType match
      // `Heartbeat` / handshake / ack frames -> the asking channel only.
      case "Heartbeat" | "HelloOk" | "Ack" | "HelloReject" | "Attached" =>
        replyTo.flatMap(registry.get).toList
      // Unsolicited broadcasts -> every `Hello`-d connection, else the reply target.
      case "skills_changed" | "engine_status" | "settings_changed" | "ready" | "workspace_meta" |
          "open_project_set" | "providers_changed" =>
        val helloed = registry.helloed
        if helloed.nonEmpty then helloed else replyTo.flatMap(registry.get).toList
      case "daemon_shutting_down" => registry.all
      case "command_result" =>
        // Reply target plus the session's attached peers; if none, every `Hello`-d connection.
        val replyConn = replyTo.flatMap(registry.get).toList
        val attached = sessionId.toList.flatMap(registry.attached)
        // A reply connection that is also attached to the session would otherwise receive the same
        // line twice.
        val merged = (replyConn ++ attached).distinctBy(_.id)
        if merged.nonEmpty then merged
        else if registry.helloed.nonEmpty then registry.helloed
        else replyTo.flatMap(registry.get).toList
      case "session_restored" | "session_history_page" =>
        if BridgeReply.connectionLocalStream then
          // Connection-local stream: only the reply target.
          replyTo.flatMap(registry.get).toList
        else
          // The asking connection, else the session's attached peers.
          val reply = replyTo.flatMap(registry.get).toList
          if reply.nonEmpty then reply
          else sessionId.toList.flatMap(registry.attached)
      // `sessionId.get` is safe here because the guard requires it to be defined.
      case stream if sessionId.isDefined && isSessionStream(stream) =>
        val reply = replyTo.flatMap(registry.get).toList
        if BridgeReply.connectionLocalStream && reply.nonEmpty then reply
        else
          // Every attached peer of the session, else the reply target, else one `Hello`-d connection.
          val attached = registry.attached(sessionId.get)
          if attached.nonEmpty then attached
          else if reply.nonEmpty then reply
          else registry.helloed.headOption.toList
      case _ =>
        val helloed = registry.helloed
        if helloed.nonEmpty then helloed else replyTo.flatMap(registry.get).toList

  private def isSessionStream(eventType: String): Boolean = eventType match
    case "turn_started" | "turn_finished" | "turn_cancelled" |
        "thinking_started" | "thinking_delta" | "thinking_finished" | "reasoning_delta" |
        "assistant_delta" | "assistant_message" | "tool_started" | "tool_finished" | "tool_output" |
        "approval_requested" | "approval_resolved" | "approval_expired" |
        "question_requested" | "question_answered" | "question_batch_requested" | "question_batch_resolved" |
        "subagent_started" | "subagent_updated" | "subagent_finished" |
        "final_answer" | "error" | "input_accepted" | "input_rejected" | "message_patched" |
        "agent_call_started" | "agent_call_finished" | "llm_network_wait" | "clarify" |
        "plan_build_submitted" | "run_done" | "run_failed" | "run_cancelled" | "run_exhausted" |
        "session_restored" | "session_history_page" => true
    case _ => false
