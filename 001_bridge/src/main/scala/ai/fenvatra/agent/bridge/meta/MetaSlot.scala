package ai.fenvatra.agent.bridge.meta

/** Closed vocabulary of slots. */
enum MetaSlot:
  /**
   * Declaration order fixes each case's ordinal and the order of values, so reordering changes
   * both.
   */
  case Teams, Team, Agents, Agent, Rules, ScheduledJobs, ScheduledJobRuns
