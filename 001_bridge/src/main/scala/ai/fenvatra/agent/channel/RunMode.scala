package ai.fenvatra.agent.channel

/** The mode a session's runs work in. */
enum RunMode:
  case Agent, Yolo, Plan, Ask
