package ai.fenvatra.agent.runtime.db

/** Storage choices read from settings (a system property, else an environment variable). */
object StorageSwitches:
  /**
   * Name of the checkpoint backend: the system property `fast.checkpoint.backend`, else the
   * environment variable `FAST_CHECKPOINT_BACKEND`, lower-cased; `git` when neither is set.
   */
  def checkpointBackend: String =
    sys.props.get("fast.checkpoint.backend")
      .orElse(sys.env.get("FAST_CHECKPOINT_BACKEND"))
      .map(_.trim.toLowerCase)
      .filter(_.nonEmpty)
      .getOrElse("git")
