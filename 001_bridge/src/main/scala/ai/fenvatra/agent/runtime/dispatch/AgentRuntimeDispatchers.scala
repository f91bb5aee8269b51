package ai.fenvatra.agent.runtime.dispatch

import ai.fenvatra.agent.dispatch.{BridgeDispatchers, RuntimeDispatchers}
import org.apache.pekko.actor.typed.{ActorSystem, DispatcherSelector}

/**
 * Builds the runtime's dispatchers from the ones configured for the actor system (`fast.dispatch.*`
 * in the bridge's `application.conf`). The actor system keeps one instance of each dispatcher, so
 * every call hands out the same pools.
 */
object AgentRuntimeDispatchers:
  private val Commands = "fast.dispatch.commands"
  private val Fs       = "fast.dispatch.fs"
  private val Poll     = "fast.dispatch.poll"
  private val Db       = "fast.dispatch.db"

  def apply(system: ActorSystem[?]): RuntimeDispatchers =
    def lookup(id: String) = system.dispatchers.lookup(DispatcherSelector.fromConfig(id))
    RuntimeDispatchers(
      BridgeDispatchers(lookup(Commands), lookup(Fs), lookup(Poll), system.scheduler),
      lookup(Db)
    )
