package ai.fenvatra.agent.catalog

/** Where a skill comes from: the project's `<workspace>/.agents/skills`, a user root, or the built-in set. */
enum SkillScope:
  case Project, User, Builtin
