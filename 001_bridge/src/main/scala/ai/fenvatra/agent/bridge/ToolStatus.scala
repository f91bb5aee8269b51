package ai.fenvatra.agent.bridge

/** Observable status emitted by a tool block, with its lowercase label. */
enum ToolStatus(val label: String):
  /**
   * Each label is the lowercase case name; renaming a case keeps its label.
   */
  case Running
      extends ToolStatus("running")
  case Success
      extends ToolStatus("success")
  case Failed extends ToolStatus("failed")
  case Blocked
      extends ToolStatus("blocked")
  case Approval
      extends ToolStatus("approval")
