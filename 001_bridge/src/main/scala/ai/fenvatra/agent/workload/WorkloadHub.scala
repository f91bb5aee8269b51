package ai.fenvatra.agent.workload

import org.apache.pekko.actor.typed.ActorSystem
import org.slf4j.LoggerFactory

import java.time.Clock
import java.util.concurrent.{ConcurrentHashMap, CopyOnWriteArrayList}
import java.util.concurrent.atomic.AtomicReference
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

/** A work item that landed in a session: a goal whose loop started (to watch), or a run (to attach). */
final case class FireLanded(workId: WorkId, sessionId: String, clientMessageId: Option[String], text: String)

/** The kind of a child work item. */
enum WorkKind:
  /** A run that does one step of a goal. */
  case Step

/** A child work item as a client lists it under its parent. */
final case class ChildWorkRow(
  kind: WorkKind,
  id: WorkId,
  parentRef: Option[WorkId],
  title: String,
  status: String,
  summary: Option[String],
  outputPreview: Option[String],
  goalId: Option[String],
  stepId: Option[String]
)

/** A change of a child work item of session `sessionId`. */
final case class ChildWork(sessionId: String, row: ChildWorkRow)

/**
 * The workloads of this process: the live goal loops, the listeners told when work lands in a
 * session or a child work item changes, and the job scheduler.
 */
object WorkloadHub:
  private val log = LoggerFactory.getLogger("ai.fenvatra.agent.workload.WorkloadHub")
  private val bound = AtomicReference[Option[ActorSystem[?]]](None)
  private val handles = ConcurrentHashMap[String, WorkHandle]()
  private val landedListeners = CopyOnWriteArrayList[FireLanded => Unit]()
  private val childListeners = CopyOnWriteArrayList[ChildWork => Unit]()

  /**
   * Binds the workloads to `system` and starts the job scheduler, which fires each active
   * scheduled job when its next firing time on `clock` has come. The program's start calls this
   * once, after the actor system is up.
   */
  def start(system: ActorSystem[?], clock: Clock = Clock.systemUTC()): Unit =
    bind(system)
    JobScheduler.start(system, clock)

  /** What `Workloads.resolve` needs. */
  def wiring: WorkWiring = WorkWiring(bound.get)

  /** Calls `f` whenever work lands in a session. */
  def onFireLanded(f: FireLanded => Unit): Unit = landedListeners.add(f)

  /** Calls `f` whenever a child work item changes. */
  def onChildWork(f: ChildWork => Unit): Unit = childListeners.add(f)

  /** Binds the workloads to `system` (the latest bound system serves run handles). */
  private def bind(system: ActorSystem[?]): Unit = bound.set(Some(system))

  /** Registers the handle of a live work item; false when one is already registered under `id`. */
  private[agent] def claim(id: WorkId, handle: WorkHandle): Boolean = handles.putIfAbsent(WorkId.value(id), handle) == null

  /** Forgets the handle of a work item that ended. */
  private[agent] def release(id: WorkId): Unit = handles.remove(WorkId.value(id))

  private[agent] def live(id: WorkId): Option[WorkHandle] = Option(handles.get(WorkId.value(id)))

  private[agent] def landed(l: FireLanded): Unit = tell(landedListeners.asScala, l)

  private[agent] def childWork(c: ChildWork): Unit = tell(childListeners.asScala, c)

  private def tell[A](listeners: Iterable[A => Unit], a: A): Unit =
    listeners.foreach(f => try f(a) catch case NonFatal(e) => log.warn("workload listener failed: {}", e.toString))
