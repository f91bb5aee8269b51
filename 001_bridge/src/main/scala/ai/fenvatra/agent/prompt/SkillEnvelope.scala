package ai.fenvatra.agent.prompt

/** The instruction envelope a loaded skill travels in with the user's message: a tagged block, like the
  * environment blocks, that names the skill and holds its description and instructions.
  *
  * {{{
  * <skill name="review" location="/home/u/.agents/skills/review/SKILL.md">
  * <description>Review code changes</description>
  * <instructions>
  * …
  * </instructions>
  * </skill>
  * }}}
  * Relative paths in the instructions are relative to the folder of `location`.
  */
object SkillEnvelope:

  /** The envelope of a loaded skill; `location` is its `SKILL.md`, when it has one on disk. */
  def formatL1(name: String, description: String, instructions: String, location: Option[String]): String =
    val attrs = s""" name="${attr(name)}"""" + location.fold("")(l => s""" location="${attr(l)}"""")
    val desc  = Option(description).map(_.trim).filter(_.nonEmpty).fold("")(d => s"<description>$d</description>\n")
    s"<skill$attrs>\n$desc<instructions>\n${instructions.trim}\n</instructions>\n</skill>"

  private def attr(v: String): String =
    v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
