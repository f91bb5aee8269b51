package ai.fenvatra.agent.catalog

/** A skill as it is loaded for a run: its header, its instructions, and the path of its `SKILL.md`
  * (the skill's folder is that file's parent).
  */
final case class SkillL1(name: String, description: String, instructions: String, location: Option[String])
