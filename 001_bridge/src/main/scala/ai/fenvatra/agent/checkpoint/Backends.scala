package ai.fenvatra.agent.checkpoint

import ai.fenvatra.agent.runtime.db.StorageSwitches

/** Whether workspace checkpoints are kept, from the checkpoint backend setting. */
object Backends:
  /** Backend names that keep checkpoints; `off` (or any other name) keeps none. */
  private val Known = Set("git")

  /** True when the configured backend keeps checkpoints. */
  def isEnabled: Boolean = Known.contains(StorageSwitches.checkpointBackend)
