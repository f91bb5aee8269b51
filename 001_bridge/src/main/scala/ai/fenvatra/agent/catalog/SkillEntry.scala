package ai.fenvatra.agent.catalog

import java.nio.file.Path

/** One skill found by discovery.
  *
  * @param path         the skill's `SKILL.md`; its parent is the skill's folder
  * @param diskLocation where the user keeps the skill on disk; None for a built-in skill, whose file is a
  *                     projection of the program's own copy
  */
final case class SkillEntry(name: String, description: String, scope: SkillScope, path: Path, diskLocation: Option[String])
