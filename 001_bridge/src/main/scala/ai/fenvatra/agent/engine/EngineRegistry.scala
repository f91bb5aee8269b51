package ai.fenvatra.agent.engine

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/** The engine runtimes of this host, by id, with the engine settings kept under the home. */
final class EngineRegistry:
  private val runtimes = new ConcurrentHashMap[String, EngineRuntime]()

  /** Registers `rt` under its id, in place of any runtime registered under it before. */
  def register(rt: EngineRuntime): Unit = runtimes.put(rt.id, rt)

  /** The runtime registered under `id`. */
  def get(id: String): Option[EngineRuntime] = Option(runtimes.get(id))

  /** The default engine setting; `fast` when unset. */
  def defaultId: String = EngineState.load().defaultId

  /** The ids of the engines registered here and enabled. */
  def available: Set[String] =
    val state = EngineState.load()
    runtimes.keySet.asScala.toSet.filter(state.enabled)

  /** Closes every registered runtime and forgets it. */
  def close()(using ExecutionContext): Future[Unit] =
    val all = runtimes.values.asScala.toList
    runtimes.clear()
    Future.traverse(all)(rt => rt.close().recover { case _ => () }).map(_ => ())
