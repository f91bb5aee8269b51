package ai.fenvatra.agent.message

/** Submissions that ask the agent to build a plan. */
object PlanBuild:
  /**
   * The text shown and stored for a "build this plan" submission instead of the raw message:
   * `Build plan: <name>`, the plan id standing in for a blank name.
   */
  def displayContent(name: String, planId: String): String =
    val label = Option(name).map(_.trim).filter(_.nonEmpty).getOrElse(planId)
    s"Build plan: $label"
