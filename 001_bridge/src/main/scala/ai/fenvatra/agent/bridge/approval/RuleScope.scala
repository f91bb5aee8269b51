package ai.fenvatra.agent.bridge.approval

/** Where a saved approval rule lives. */
enum RuleScope:
  /**
   * A saved rule takes exactly one of these three scopes.
   */
  case Session
  case User
  case Workspace
