/*
 * Lists four task statuses; fromName needs the exact case name, else returns None.
 */
package ai.fenvatra.agent.bridge.context

enum TaskStatus:
  case Idle
  case InProgress
  case Failed
  case Completed

object TaskStatus:
  def fromName(name: String): Option[TaskStatus] =
    values.find(_.toString == name)
