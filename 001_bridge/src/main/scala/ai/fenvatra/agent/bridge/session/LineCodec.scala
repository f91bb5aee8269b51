/*
 * Converts stored session lines (messages, metadata, context mutations, events and checkpoints) to
 * and from circe JSON objects tagged by a type key, and hands context payloads to JsonCodec.
 * Decoding yields None for skipped or unknown tags. Untagged objects are read through a legacy
 * message path, and a missing timestamp falls back to the current instant. Encoders for restored
 * turns, steps, plans, tools and session info live alongside the codec. So do tool-call parsing
 * from message content and helpers that derive role, message type, turn number and trace labels
 * for each line.
 */
package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.context.JsonCodec
import io.circe.*
import io.circe.parser.*
import io.circe.syntax.*

import java.time.Instant

object LineCodec {

  /**
   * Discriminator key. Every encode branch writes it and decode dispatches on it, so lines written
   * with a different key would all fall into decodeLegacy.
   */
  private val TypeField = "$type"

  /**
   * Instants are written with toString (ISO-8601), which is the format parseInstant reads back. A
   * None Option field is written as JSON null rather than omitted.
   */
  def encode(line: SessionLine): Json = line match {
    case m: MessageRecord => Json.obj(
      TypeField -> "message".asJson,
      "role" -> m.role.asJson, "content" -> m.content.asJson, "ts" -> m.ts.toString.asJson,
      "toolCalls" -> m.toolCalls.map(tcs => tcs.map(tc => Json.obj(
        "id" -> tc.id.asJson, "name" -> tc.name.asJson, "arguments" -> tc.arguments.asJson,
        "status" -> tc.status.asJson, "summary" -> tc.summary.asJson)).asJson).getOrElse(Json.Null),
      "reasoning" -> m.reasoning.asJson,
      "toolCallId" -> m.toolCallId.asJson,
      "toolStatus" -> m.toolStatus.asJson,
      "origin" -> m.origin.asJson)
    case m: MetadataRecord => Json.obj(
      TypeField -> "metadata".asJson,
      "sessionId" -> m.sessionId.asJson, "projectHash" -> m.projectHash.asJson,
      "cwd" -> m.cwd.asJson, "model" -> m.model.asJson,
      "startTime" -> m.startTime.toString.asJson, "lastUpdated" -> m.lastUpdated.toString.asJson,
      "messageCount" -> m.messageCount.asJson)
    case m: ContextMutationRecord => Json.obj(
      TypeField -> "ctx_mutation".asJson,
      "mutations" -> m.mutations.map(JsonCodec.encodeMutation).asJson, "ts" -> m.ts.toString.asJson)
    case e: ContextEventRecord => Json.obj(
      TypeField -> "ctx_event".asJson,
      "event" -> JsonCodec.encodeEvent(e.event), "ts" -> e.ts.toString.asJson)
    case cp: ContextCheckpointRecord => Json.obj(
      TypeField -> "ctx_checkpoint".asJson,
      "state" -> JsonCodec.encodeState(cp.state), "ts" -> cp.ts.toString.asJson)
  }

  /**
   * An absent type key means a legacy line. A present but unrecognised tag yields None rather than
   * falling back.
   */
  def decode(json: Json): Option[SessionLine] = json.hcursor.get[String](TypeField).toOption match {
    case Some("message") => for {
      role    <- json.hcursor.get[String]("role").toOption
      content <- json.hcursor.get[String]("content").toOption
      // Only a missing ts defaults to now. A ts that is present but unparsable makes parseInstant
      // return None, so the whole record is dropped.
      tsStr    = json.hcursor.get[String]("ts").toOption.getOrElse(Instant.now().toString)
      ts      <- parseInstant(tsStr)
    } yield {
      // A null toolCalls (as encode writes for None) has a focus but no array, so this gives None
      // rather than an empty list.
      val tc = json.hcursor.downField("toolCalls").focus.flatMap(decodeToolCalls)
      // Empty strings collapse to None, so a Some("") field written by encode reads back as None.
      val reasoning = json.hcursor.get[String]("reasoning").toOption.filter(_.nonEmpty)
      val toolCallId = json.hcursor.get[String]("toolCallId").toOption.filter(_.nonEmpty)
      val toolStatus = json.hcursor.get[String]("toolStatus").toOption.filter(_.nonEmpty)
      val origin = json.hcursor.get[String]("origin").toOption.filter(_.nonEmpty)
      // Fields not passed here, such as the message type used by fields, keep the MessageRecord
      // defaults.
      MessageRecord(role, content, ts, tc, reasoning, toolCallId, toolStatus,
        origin = origin)
    }

    // All four string fields are required, and any absent one drops the record. A missing or
    // non-integer messageCount becomes 0.
    case Some("metadata") => for {
      sid <- json.hcursor.get[String]("sessionId").toOption
      ph  <- json.hcursor.get[String]("projectHash").toOption
      cwd <- json.hcursor.get[String]("cwd").toOption
      mod <- json.hcursor.get[String]("model").toOption
      stStr = json.hcursor.get[String]("startTime").toOption.getOrElse(Instant.now().toString)
      st  <- parseInstant(stStr)
      luStr = json.hcursor.get[String]("lastUpdated").toOption.getOrElse(Instant.now().toString)
      lu  <- parseInstant(luStr)
    } yield MetadataRecord(sid, ph, cwd, mod, st, lu, json.hcursor.get[Int]("messageCount").getOrElse(0))

    case Some("ctx_mutation") =>
      // A mutation that JsonCodec cannot decode is dropped on its own instead of failing the
      // record. A missing or non-array field gives an empty list.
      val mutations = json.hcursor.downField("mutations").focus
        .flatMap(_.asArray).map(_.flatMap(JsonCodec.decodeMutation).toList).getOrElse(Nil)
      val tsStr = json.hcursor.get[String]("ts").toOption.getOrElse(Instant.now().toString)
      parseInstant(tsStr).map(ts => ContextMutationRecord(mutations, ts))

    case Some("ctx_event") => for {
      ev  <- json.hcursor.downField("event").focus.flatMap(JsonCodec.decodeEvent)
      tsStr = json.hcursor.get[String]("ts").toOption.getOrElse(Instant.now().toString)
      ts  <- parseInstant(tsStr)
    } yield ContextEventRecord(ev, ts)

    // Old compaction records are skipped
    case Some("compaction") => None

    case Some("ctx_checkpoint") => for {
      st  <- json.hcursor.downField("state").focus.flatMap(JsonCodec.decodeState)
      tsStr = json.hcursor.get[String]("ts").toOption.getOrElse(Instant.now().toString)
      ts  <- parseInstant(tsStr)
    } yield ContextCheckpointRecord(st, ts)

    // Any tag not listed above is ignored and yields None.
    case Some(_) => None
    case None => decodeLegacy(json)
  }

  /**
   * Untagged lines carry only role, content and ts, and every other MessageRecord field takes its
   * default.
   */
  private def decodeLegacy(json: Json): Option[SessionLine] = for {
    role    <- json.hcursor.get[String]("role").toOption
    content <- json.hcursor.get[String]("content").toOption
    tsStr    = json.hcursor.get[String]("ts").toOption.getOrElse(Instant.now().toString)
    ts      <- parseInstant(tsStr)
  } yield MessageRecord(role, content, ts)

  private def decodeToolCalls(json: Json): Option[List[ToolCallRecord]] =
    // Wraps the array under "tool_calls" so the parsing in parseToolCallsJson is reused. A
    // non-array value gives None.
    json.asArray.map { items => parseToolCallsJson(io.circe.Json.obj("tool_calls" -> io.circe.Json.fromValues(items))).getOrElse(Nil) }

  private def parseInstant(s: String): Option[Instant] =
    // Catching Exception also covers DateTimeParseException on malformed text.
    try Some(Instant.parse(s)) catch { case _: Exception => None }

  given Encoder[RestoredTool] = Encoder.instance { t => Json.obj(
    "id"      -> t.id.asJson,
    "tool"    -> t.tool.asJson,
    "args"    -> t.args.asJson,
    "status"  -> t.status.asJson,
    "summary" -> t.summary.asJson)
  }

  given Encoder[RestoredPlan] = Encoder.instance { p => Json.obj(
    "planId"      -> p.planId.asJson,
    "name"        -> Option.when(p.name.nonEmpty)(p.name).asJson,
    "overview"    -> Option.when(p.overview.nonEmpty)(p.overview).asJson,
    "body"        -> Option.when(p.body.nonEmpty)(p.body).asJson,
    "payloadJson" -> Option.when(p.payloadJson.nonEmpty)(p.payloadJson).asJson,
    "todos"       -> parse(p.todosJson).toOption.getOrElse(Json.arr()))
  }

  given Encoder[RestoredStep] = Encoder.instance { s => Json.obj(
    "reasoning"       -> s.reasoning.asJson,
    "tools"           -> s.tools.asJson,
    "text"            -> s.text.asJson,
    "textBeforeTools" -> Option.when(s.textBeforeTools)(true).asJson,
    "plan"            -> s.plan.asJson)
  }

  given Encoder[RestoredTurn] = Encoder.instance { t =>
    val base = List(
      "turnId"        -> t.turnId.asJson,
      "userText"      -> t.userText.asJson,
      "assistantText" -> t.assistantText.asJson,
      "thinking"      -> t.thinking.asJson,
      "tools"         -> t.tools.asJson,
      "tokensUsed"    -> t.tokensUsed.asJson,
      "steps"         -> Option.when(t.steps.nonEmpty)(t.steps).asJson,
      "origin"        -> t.origin.filter(_.nonEmpty).asJson)
    // Unlike the base keys, these are added only when set. Absent, empty or false values leave the
    // key out entirely.
    val extras = List(
      t.userMessageType.filter(_.nonEmpty).map(_.asJson).map("userMessageType" -> _),
      t.planId.filter(_.nonEmpty).map(_.asJson).map("planId" -> _),
      t.planName.filter(_.nonEmpty).map(_.asJson).map("planName" -> _),
      t.supersedes.filter(_.nonEmpty).map(_.asJson).map("supersedes" -> _),
      if (t.supersedesFailed) Some("supersedesFailed" -> true.asJson) else None,
      t.assistantMessageType.filter(_.nonEmpty).map(_.asJson).map("assistantMessageType" -> _),
      t.goalId.filter(_.nonEmpty).map(_.asJson).map("goalId" -> _),
      t.goalStatus.filter(_.nonEmpty).map(_.asJson).map("goalStatus" -> _),
      t.goalStepId.filter(_.nonEmpty).map(_.asJson).map("goalStepId" -> _),
      t.goalAgentName.filter(_.nonEmpty).map(_.asJson).map("goalAgentName" -> _),
      t.goalVerdict.filter(_.nonEmpty).map(_.asJson).map("goalVerdict" -> _),
      if (t.failed) Some("failed" -> true.asJson) else None)
    Json.obj((base ++ extras.flatten)*)
  }

  given Encoder[Info] = Encoder.instance { s =>
    // A settings string that is not valid JSON omits modelSettings instead of failing the encode.
    val settingsJson: Option[Json] = s.modelSettingsJson.flatMap(raw => parse(raw).toOption)
    Json.obj((List(
      "id"           -> s.id.asJson,
      "title"        -> s.title.asJson,
      "summary"      -> s.summary.asJson,
      "lastModified" -> s.lastModified.toString.asJson,
      "messageCount" -> s.messageCount.asJson,
      "cwd"          -> s.cwd.asJson,
      "isCurrent"    -> s.isCurrent.asJson) ++
      s.runMode.map("runMode" -> _.asJson).toList ++
      s.engineKind.map("engineKind" -> _.asJson).toList ++
      settingsJson.map("modelSettings" -> _).toList)*)
  }

  def parseToolCalls(content: String): Option[List[ToolCallRecord]] = {
    val trimmed = content.trim
    // Plain text such as "Done." returns None at once, with no parse attempt.
    if (!trimmed.startsWith("{")) return None
    parse(trimmed).toOption.flatMap(parseToolCallsJson)
  }

  def parseToolCallsJson(json: Json): Option[List[ToolCallRecord]] =
    // A missing or non-array tool_calls gives None. Items without a string name are dropped from
    // the list.
    json.hcursor.downField("tool_calls").as[List[Json]].toOption.map { arr =>
      arr.flatMap(item => {
        val c = item.hcursor
        c.get[String]("name").toOption.map { name =>
          val args: Map[String, String] = c.downField("arguments").focus match {
            case Some(v) if v.isObject =>
              // Convert all object values to strings, including nested objects/arrays
              v.asObject.map(_.toMap.map { case (k, v) =>
                // For example, {"path":"a.txt","depth":2} becomes Map(path -> "a.txt", depth ->
                // "2"), and a nested object becomes its compact JSON text.
                k -> v.asString.getOrElse(v.noSpaces)
              }).getOrElse(Map.empty)
            // A string argument is stored under "input". Any other non-object value, such as an
            // array, is stored under "input" as compact JSON.
            case Some(v) if v.isString => Map("input" -> v.asString.getOrElse(""))
            case Some(v) => Map("input" -> v.noSpaces)
            case None =>
              // When the arguments field is absent this lookup also fails, so the result is an
              // empty map.
              c.get[Map[String, String]]("arguments").getOrElse(Map.empty)
          }
          ToolCallRecord(
            name = name,
            arguments = args,
            status = c.get[String]("status").toOption,
            summary = c.get[String]("summary").toOption,
            id = c.get[String]("id").toOption.filter(_.nonEmpty))
        }
      })
    }

  /** Role and message-type fields for a stored line. */
  def fields(record: SessionLine): Map[String, String] = {
    // Every non-message record reports the role "system".
    val role = record match {
      case m: MessageRecord => m.role
      case _                => "system"
    }
    val msgType = record match {
      case m: MessageRecord =>
        // The branches are checked in order, so a plan message from the tool role is still "plan".
        // Reasoning that comes with tool calls counts as "text".
        if (m.messageType.contains("plan")) "plan"
        else if (m.role == "tool")          "tool_result"
        else if (m.reasoning.isDefined && m.toolCalls.isEmpty) "reasoning"
        else "text"
      case _: ContextCheckpointRecord => "context_snapshot"
      case _: ContextMutationRecord   => "context_mutation"
      case _: ContextEventRecord      => "context_event"
      case _: MetadataRecord          => "metadata"
    }
    Map("role" -> role, "message_type" -> msgType)
  }

  /** Turn number for a record: metadata gets 0, everything else
   *  max(userMessageCount, 1). */
  def turnNo(record: SessionLine, userMessageCount: Int): Int = record match {
    // Unlike lineTurnNos, this does not give user messages their own number. Every non-metadata
    // record gets at least 1, including when the count is 0.
    case _: MetadataRecord => 0
    case _                 => math.max(userMessageCount, 1)
  }

  /** Walk a list of lines and assign each one a turn number — user
   *  messages get the running user-message count, metadata gets 0, and
   *  every other record gets `max(currentUserTurn, 1)`. Returned in
   *  source order. */
  def lineTurnNos(lines: List[SessionLine]): List[Int] = {
    // Worked example: [metadata, user, assistant, tool, user] maps to [0, 1, 1, 1, 2]. A non-user
    // record that comes before any user message gets 1.
    var userTurnIdx = 0
    lines.map {
      case _: MetadataRecord => 0
      case m: MessageRecord if m.role == "user" =>
        userTurnIdx += 1
        userTurnIdx
      case _ =>
        math.max(userTurnIdx, 1)
    }
  }

  /** Trace event (type + content) for a stored line. */
  def traceInfo(record: SessionLine, encoded: String): (String, String) = {
    val traceType = record match {
      // Roles are matched in order; a message with any other role falls to message_other.
      case m: MessageRecord if m.role == "user"      => "message_received"
      case m: MessageRecord if m.role == "assistant" => "message_emitted"
      case m: MessageRecord if m.role == "tool"      => "tool_execution"
      case _: MessageRecord                          => "message_other"
      case _: ContextCheckpointRecord => "context_checkpoint"
      case _: ContextMutationRecord   => "context_mutation"
      case _: ContextEventRecord      => "context_event"
      case _: MetadataRecord          => "session_metadata"
    }
    // Messages trace their raw content. Every other record uses the encoded text supplied by the
    // caller.
    val content = record match {
      case m: MessageRecord => m.content
      case _                => encoded
    }
    (traceType, content)
  }
}
