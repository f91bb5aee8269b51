/*
 * Shapes the text used when a skill runs from a slash command: the echoed task, a title source,
 * the prompt sent after submit, and the attach payload with the skill envelope and its root
 * folder. postSubmitPrompt strips the same /name prefix that task adds, so "/goal ship it" becomes
 * "ship it" plus the goal directive.
 */
package ai.fenvatra.agent.bridge.skills

import ai.fenvatra.agent.catalog.SkillL1
import ai.fenvatra.agent.channel.AgentAttachProtocol
import ai.fenvatra.agent.prompt.SkillEnvelope

import java.nio.file.Path

object SkillSlashRun:

  def defaultTask(skillName: String): String = s"/$skillName"

  def task(skillName: String, args: String): String =
    val trimmed = args.trim
    // Blank or whitespace-only args fall back to the bare command, so task("x", "  ") gives "/x".
    if trimmed.nonEmpty then s"/$skillName $trimmed" else defaultTask(skillName)

  def titleSource(skillName: String, l1: SkillL1, args: String): String =
    val desc    = l1.description.trim
    val trimmed = args.trim
    // Blank parts are dropped so no empty separators appear; "lint", "", " a " gives "lint | a".
    List(skillName.trim, desc, trimmed).filter(_.nonEmpty).mkString(" | ")

  /** User prompt after a skill slash command; the goal and loop skills get a tool-call directive appended. */
  def postSubmitPrompt(skillName: String, taskText: String): String =
    val slash = s"/$skillName"
    val rest  =
      if taskText.startsWith(slash) then taskText.drop(slash.length).trim
      else taskText.trim
    val base = if rest.nonEmpty then rest else s"Use the skill $skillName"
    skillName.trim.toLowerCase match
      case "goal" =>
        s"$base\n\n" +
          "Call the goal tool now. Arguments MUST include action=plan (never omit), plus statement, " +
          "acceptance, and members_json. Example: {\"action\":\"plan\",\"statement\":\"…\",\"acceptance\":\"…\",\"members_json\":\"[…]\"}. " +
          "Do not research, shell, or write the deliverable in this turn."
      case "loop" =>
        s"$base\n\n" +
          "Call the schedule tool with action=create (kind=session_loop) now. " +
          "Do not execute the recurring task yourself."
      case _ => base

  def slashPayload(
      skillName: String,
      l1: SkillL1,
      taskText: String
  ): AgentAttachProtocol.SkillSlashPayload =
    val envelope = SkillEnvelope.formatL1(l1.name, l1.description, l1.instructions, l1.location)
    val root     =
      // The root is the absolute, normalized parent folder of the skill's location, or None when
      // the location is absent or has no parent.
      l1.location.flatMap(loc => Option(Path.of(loc).getParent).map(_.toAbsolutePath.normalize.toString))
    AgentAttachProtocol.SkillSlashPayload(skillName, envelope, taskText, root)

  def displayName(agentId: String): Option[String] =
    // Only ephemeral agent ids get a display name; "ephemeral:lint" gives "skill: lint".
    Option.when(agentId.startsWith("ephemeral:"))(s"skill: ${agentId.stripPrefix("ephemeral:")}")
