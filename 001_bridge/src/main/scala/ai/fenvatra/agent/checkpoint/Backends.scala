package ai.fenvatra.agent.checkpoint

import ai.fenvatra.agent.runtime.db.StorageSwitches

/** Whether workspace checkpoints are kept, from the checkpoint backend setting. */
object Backends:
  /** True when the configured backend is `git`, the one backend that keeps checkpoints. */
  def isEnabled: Boolean = StorageSwitches.checkpointBackend == "git"
