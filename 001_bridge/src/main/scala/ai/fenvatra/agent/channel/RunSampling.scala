package ai.fenvatra.agent.channel

/** How the model of a run is chosen. */
object RunSampling:
  /** The model when one was chosen explicitly: trimmed, and `None` when absent or blank. */
  def explicitModel(model: Option[String]): Option[String] =
    model.map(_.trim).filter(_.nonEmpty)
