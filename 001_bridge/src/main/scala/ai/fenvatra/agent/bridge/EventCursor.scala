package ai.fenvatra.agent.bridge

import io.circe.parser.*
import ai.fenvatra.agent.channel.*

val LiveUiTypes: Set[String] = Set(
  "ProcUpdated",
  "TaskUpdated",
  "BackgroundTaskOutputDelta",
)

val TailRiverTypes: Set[String] = Set(
  "SubagentStarted",
  "SubagentUpdated",
  "SubagentFinished",
  "QuestionBatchRequested",
  "QuestionBatchResolved",
  "ApprovalRequested",
  "ApprovalResolved",
  "ApprovalExpired",
)

/** Rows whose payload type is one of the subagent, question or approval events. */
def isTailRiverRow(row: EventRow): Boolean =
  // An unparseable envelope or a payload without a string type counts as not matching.
  parse(row.envelopeJson).toOption
    .flatMap(_.hcursor.downField("payload").get[String]("type").toOption)
    .exists(TailRiverTypes.contains)

def isLiveUiRow(row: EventRow): Boolean =
  parse(row.envelopeJson).toOption
    .flatMap(_.hcursor.downField("payload").get[String]("type").toOption)
    .exists(LiveUiTypes.contains)

def isGapRow(row: EventRow): Boolean =
  parse(row.envelopeJson).toOption
    .flatMap(_.hcursor.downField("payload").get[String]("type").toOption)
    .contains("gap")

def isDshLiveRow(row: EventRow): Boolean =
  parse(row.envelopeJson).toOption
    .flatMap(_.hcursor.downField("payload").get[String]("type").toOption)
    .exists(t => t == "dsh_caps" || t == "dsh_queue")

/** Rows whose payload type is an error or a goal change. */
def isIdleWireRow(row: EventRow): Boolean =
  parse(row.envelopeJson).toOption
    .flatMap(_.hcursor.downField("payload").get[String]("type").toOption)
    .exists(t => t == "error" || t == "dsh_goal_changed")

/**
 * Last seq contiguous with the fallback. Live UI, gap and dsh live rows take their seq in the
 * session's log like any other row, so they link the chain too.
 */
def persistCursor(rows: List[EventRow], fallback: Long): Long =
  // Sorting and de-duplicating lets repeated or out-of-order seqs still chain; seqs of zero or
  // below are ignored. Unparseable rows are not filtered out here.
  val seqs = rows.iterator
    .map(_.seq)
    .filter(_ > 0L)
    .toArray
    .sorted
    .distinct
  var cur = fallback
  var stop = false
  // Example: fallback 5 and seqs 3, 6, 7, 9 give 7. 3 is skipped because it is not above the
  // cursor, and the gap before 9 stops the scan.
  for s <- seqs if !stop do
    if s == cur + 1L then cur = s
    else if s > cur + 1L then stop = true
  cur
