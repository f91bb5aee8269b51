package ai.fenvatra.agent.channel

/** How the model of a run is chosen. */
object RunSampling:
  /**
   * The model when one was chosen explicitly: trimmed, and `None` when absent, blank or the
   * configured default (`default`), which leaves the choice to the session's own model.
   */
  def explicitModel(model: Option[String]): Option[String] =
    model.map(_.trim).filter(m => m.nonEmpty && m != "default")
