package ai.fenvatra.agent.bridge.approval

import ai.fenvatra.agent.channel.RunMode

/** Subset of [[RunMode]]s that are subject to tool approval.
 *
 *  Only Agent and Yolo map to a mode here; Plan and Ask have none. */
enum ApprovalMode:
  case Normal   // Agent mode
  case Yolo     // Yolo mode

object ApprovalMode:
  /** Map a [[RunMode]] to the matching [[ApprovalMode]], `None` for
   *  Plan and Ask. */
  def from(mode: RunMode): Option[ApprovalMode] = mode match
    // Agent is renamed to Normal here; Yolo is the only case whose name is shared by RunMode and
    // ApprovalMode.
    case RunMode.Agent  => Some(ApprovalMode.Normal)
    case RunMode.Yolo   => Some(ApprovalMode.Yolo)
    case RunMode.Plan   => None
    case RunMode.Ask    => None
