package ai.fenvatra.agent.loop

import io.circe.{Json, parser}

/**
 * How far a goal's loop got: the steps that passed, the number of steps, and when the goal is
 * escalated why (`run_failed`: a step's run failed; `verdict`: a step's verdict did not pass;
 * `no_verdict`: a step ended without one). Stored as the goal's progress JSON.
 */
final case class GoalProgress(passedSteps: List[String], totalSteps: Int, escalateKind: String):
  def json: String =
    Json.obj(
      "passedSteps" -> Json.fromValues(passedSteps.map(Json.fromString)),
      "totalSteps" -> Json.fromInt(totalSteps),
      "escalateKind" -> Json.fromString(escalateKind)
    ).noSpaces

object GoalProgress:
  /** The progress a goal stored; none yet (or unreadable) reads as nothing done, not escalated. */
  def read(progressJson: Option[String]): GoalProgress =
    val c = progressJson.flatMap(parser.parse(_).toOption).getOrElse(Json.obj()).hcursor
    GoalProgress(c.get[List[String]]("passedSteps").getOrElse(Nil), c.get[Int]("totalSteps").getOrElse(0),
      c.get[String]("escalateKind").getOrElse(""))
