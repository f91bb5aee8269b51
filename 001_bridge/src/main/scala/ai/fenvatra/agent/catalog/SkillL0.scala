package ai.fenvatra.agent.catalog

/** A skill as it is listed: its name, its description, and a badge naming its scope when that is not the
  * user's own (`project` or `builtin`).
  */
final case class SkillL0(name: String, description: String, badge: Option[String])
