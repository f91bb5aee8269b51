package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.bridge.context.ContextState
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel._
import ai.fenvatra.agent.engine._
import io.circe._
import io.circe.syntax._

import scala.concurrent.duration._

object CommandLoop:

  /** Plain-text summary of a context state; the second argument is ignored. */
  val contextSummaryFallback: (ContextState, String) => String = (ctx, _) =>
    s"Context State\n  version: ${ctx.version}\n  nodes: ${ctx.nodes.size}\n  artifacts: ${ctx.artifacts.size}"

  def steerPayload(cmd: Command.DshSteer): Json =
    Json.obj(
      "text" -> cmd.text.asJson,
      "images" -> Json.fromValues(cmd.images.map(i => Json.obj("mediaType" -> i.mediaType.asJson, "data" -> i.data.asJson)))
    )

  def queuePayload(cmd: Command.DshQueue): Json =
    Json.obj("itemId" -> cmd.itemId.asJson, "action" -> cmd.action.asJson)
      .deepMerge(cmd.text.fold(Json.obj())(t => Json.obj("text" -> t.asJson)))

  /**
   * Resolves a session id: a present, non-blank id is mapped through `idOf`;
   * an absent or blank id falls back to `defaultId`. Returns None when the
   * resolved id is not in `available`.
   */
  def callRuntime[A](
    sessionId: Option[String],
    idOf: String => String,
    defaultId: String,
    available: Set[String],
    get: String => Option[A]
  ): Option[A] =
    // idOf is applied only to a caller-supplied id, never to defaultId, and the final id must
    // still be in `available`.
    val id = sessionId.map(_.trim).filter(_.nonEmpty).map(idOf).getOrElse(defaultId)
    if available.contains(id) then get(id) else None

  /** Pure EngineCallResult -> (status,targetId,data,error?) mapping. */
  def wireCall(result: EngineCallResult): (String, String, Option[Json], Option[Json]) = result match
    case EngineCallResult.Value(value)    => ("success", "ok", Some(value), None)
    case EngineCallResult.Failed(error)   =>
      // targetId carries the error-code slug, or "error" when none is present.
      val code = error.hcursor.get[String]("code").toOption.getOrElse("error")
      ("error", code, None, Some(error))
    case EngineCallResult.Admitted(admit) => (admit.status, admit.targetId, None, None)

  /** Host-lane classifier. */
  def hostLevel(command: ClientCommand): Boolean = isHostLane(command)

  /** True when both titles, trimmed and with blanks treated as absent, are equal. */
  def titleRaceGuard(snapshotTitle: Option[String], currentTitle: Option[String]): Boolean =
    // Both absent or blank counts as equal, so Some("  ") vs None is true, as is Some(" A ") vs
    // Some("A").
    snapshotTitle.map(_.trim).filter(_.nonEmpty) == currentTitle.map(_.trim).filter(_.nonEmpty)

  /**
   * Skill-slash settle policy, pure: a user abort wins over the skill outcome and
   * yields an aborted result carrying `runCancelledReason`; otherwise the result
   * carries the skill outcome and final text.
   */
  def skillSlashSettle(
    userAbort: Boolean,
    skillOk: Boolean,
    finalText: Option[String] = None,
    runCancelledReason: Option[String] = None
  ): StreamResult =
    // On abort, skillOk and finalText are discarded.
    if userAbort then StreamResult(false, None, aborted = true, cancelReason = runCancelledReason)
    else StreamResult(skillOk, finalText, aborted = false, cancelReason = None)

  /** Stream loop limits, overridable through system properties. */
  def streamMaxIdle: FiniteDuration = durationProp("fast.bridge.stream-max-idle", 10.minutes)
  /** Defaults to [[streamMaxIdle]] when its own property is not set. */
  def streamMaxSilent: FiniteDuration =
    // An invalid value for this property falls back to the fixed 10 minutes, not to streamMaxIdle.
    if sys.props.contains("fast.bridge.stream-max-silent") then durationProp("fast.bridge.stream-max-silent", 10.minutes)
    else streamMaxIdle
  def streamMaxWall: FiniteDuration = durationProp("fast.bridge.stream-max-wall", 6.hours)

  /**
   * Parse failures and infinite values such as "Inf", which fail the cast to FiniteDuration, both
   * fall back to `default` instead of throwing.
   */
  private def durationProp(key: String, default: FiniteDuration): FiniteDuration =
    sys.props.get(key)
      .flatMap(raw => try Some(scala.concurrent.duration.Duration(raw).asInstanceOf[FiniteDuration]) catch { case _: Exception => None })
      .getOrElse(default)
end CommandLoop
