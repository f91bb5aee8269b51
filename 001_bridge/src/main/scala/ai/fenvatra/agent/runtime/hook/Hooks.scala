package ai.fenvatra.agent.runtime.hook

import java.util.concurrent.CopyOnWriteArrayList
import scala.annotation.targetName
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/**
 * The global hook registry. A workspace-bind hook is asked before a workspace slot is bound to a
 * workspace: `Some(reason)` refuses the bind, `None` lets it go on.
 */
object Hooks:
  /** Decides whether slot `slotId` may be bound to workspace `workspaceId`; `Some(reason)` refuses. */
  type WorkspaceBindHook = (String, String) => Future[Option[String]]

  private val workspaceBindHooks = new CopyOnWriteArrayList[WorkspaceBindHook]()

  /** Registers a workspace-bind hook; the returned function removes it again. */
  def onWorkspaceBind(hook: WorkspaceBindHook): () => Unit =
    workspaceBindHooks.add(hook)
    () => { workspaceBindHooks.remove(hook); () }

  /** The registered workspace-bind hooks, in the order they were registered. */
  private[hook] def bindHooks: List[WorkspaceBindHook] = workspaceBindHooks.asScala.toList

/**
 * Settles the binding of slot `slotId` to workspace `workspaceId`: asks each workspace-bind hook
 * of [[Hooks]] in turn, and on the first refusal answers `Left(reason)` without running `body`.
 * When every hook accepts, `body` runs and its value is returned in `Right`. A hook or a body that
 * throws fails the future.
 */
def settleWorkspaceBind[A](slotId: String, workspaceId: String)(body: => A)(using ExecutionContext): Future[Either[String, A]] =
  def ask(hooks: List[Hooks.WorkspaceBindHook]): Future[Option[String]] = hooks match
    case Nil => Future.successful(None)
    case hook :: rest =>
      Future.delegate(hook(slotId, workspaceId)).flatMap {
        case Some(reason) => Future.successful(Some(reason))
        case None         => ask(rest)
      }
  ask(Hooks.bindHooks).map {
    case Some(reason) => Left(reason)
    case None         => Right(body)
  }

/** As the by-name form, with the body given as a function; the hooks decide whether it is called. */
@targetName("settleWorkspaceBindThunk")
def settleWorkspaceBind[A](slotId: String, workspaceId: String)(body: () => A)(using ExecutionContext): Future[Either[String, A]] =
  settleWorkspaceBind[A](slotId, workspaceId)(body())
