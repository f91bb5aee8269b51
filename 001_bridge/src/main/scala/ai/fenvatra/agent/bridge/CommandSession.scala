/*
 * Parses a JSON message into a local command and picks the session a command targets, with blank
 * ids falling back.
 */
package ai.fenvatra.agent.bridge

import io.circe.Json

object CommandSession:
  def resolveSessionId(requested: Option[String], activeSessionId: String): String =
    requested.map(_.trim).filter(_.nonEmpty).getOrElse(activeSessionId.trim)

  def parseLocalCommand(json: Json): Option[(String, String, Option[String], Boolean)] =
    val cursor = json.hcursor
    // A missing type or any type other than "command" yields None; missing fields default to empty
    // strings, no session and false.
    cursor.get[String]("type").toOption.collect { case "command" =>
      (
        cursor.get[String]("name").getOrElse(""),
        cursor.get[String]("args").getOrElse(""),
        cursor.get[String]("sessionId").toOption.map(_.trim).filter(_.nonEmpty),
        cursor.get[Boolean]("generateTitle").getOrElse(false),
      )
    }
