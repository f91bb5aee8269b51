package ai.fenvatra.agent.goal

import io.circe.parser

/** Step or run ids normalised: trimmed, blank ones dropped, each kept once in its first place. */
def idList(ids: List[String]): List[String] =
  ids.map(_.trim).filter(_.nonEmpty).distinct

/**
 * Ids carried in one string: a JSON array of strings (`["a","b"]`), else a list separated by commas
 * or whitespace (`a, b`); normalised as [[idList]]. Text that looks like a JSON array but is not one
 * is read as a separated list, with its brackets and quotes dropped.
 */
def decodeIdList(raw: String): List[String] =
  val text = raw.trim
  val fromJson =
    if text.startsWith("[") then parser.decode[List[String]](text).toOption
    else None
  fromJson match
    case Some(ids) => idList(ids)
    case None => idList(text.stripPrefix("[").stripSuffix("]").split("""[,\s]+""").toList.map(_.stripPrefix("\"").stripSuffix("\"")))
