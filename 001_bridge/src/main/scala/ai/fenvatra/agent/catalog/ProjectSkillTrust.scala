package ai.fenvatra.agent.catalog

/** Whether skills found in a project's `<workspace>/.agents/skills` may be run. They come with the
  * project's files, so they are not trusted unless the user says so: the system property
  * `fast.skills.trust-project` or else the environment variable `FAST_SKILLS_TRUST_PROJECT` set to
  * `true`, `yes`, `on` or `1`.
  */
object ProjectSkillTrust:

  val Property = "fast.skills.trust-project"
  val EnvVar   = "FAST_SKILLS_TRUST_PROJECT"

  /** Read anew on every call, so a change of the setting applies to the next lookup. */
  def allows(): Boolean =
    sys.props.get(Property).orElse(sys.env.get(EnvVar))
      .exists(v => Set("true", "yes", "on", "1").contains(v.trim.toLowerCase))
