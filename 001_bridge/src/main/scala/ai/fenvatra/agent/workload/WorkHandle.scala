package ai.fenvatra.agent.workload

import scala.concurrent.Future

/** Control of a live work item: a goal's loop or a run. */
trait WorkHandle:
  /** Where steering notes go; `None` when the work takes none. */
  def steer: Option[SteerPort]
  def control: WorkControl

/** Takes steering notes for a live work item. */
trait SteerPort:
  /** Queues `note`; a goal applies it at its next step boundary, a run before its next model call. */
  def steer(note: String): Future[SteerAck]

/** Pauses, resumes and cancels a live work item. */
trait WorkControl:
  def pause(): Future[ControlAck]
  def resume(): Future[ControlAck]
  def cancel(reason: String): Future[ControlAck]

/** The answer to a steering note. */
enum SteerAck:
  case Accepted
  case Rejected(why: String)

/** The answer to a control request. */
enum ControlAck:
  case Accepted
  /** The work could not do it now, e.g. pausing a goal that is already paused. */
  case Failed(detail: String)
  /** The work never does it, e.g. pausing a single run. */
  case Unsupported(action: String)
