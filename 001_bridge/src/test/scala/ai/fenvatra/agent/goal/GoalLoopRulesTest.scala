/*
 * Tests the rules a goal's loop relies on. It checks which verdict words count as a pass and how
 * `WorkflowSnapshot.parse` reads a node list and rejects bad ones. It also checks how
 * `RunTools.goalSteps` plans steps with or without an explicit list, and that `GoalProgress` and
 * `WorkId` read back what they write.
 */
package ai.fenvatra.agent.goal

import ai.fenvatra.agent.loop.GoalProgress
import ai.fenvatra.agent.runtime.engine.RunTools
import ai.fenvatra.agent.workload.WorkId
import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The rules a goal's loop rests on: which verdict passes, how its workflow is read and planned, what its progress and work ids say. */
class GoalLoopRulesTest {
  /**
   * Only the first word decides: "PASS" with trailing text passes, while "not passed" and
   * "passable" fail.
   */
  @Test def aVerdictPassesByItsFirstWord(): Unit = {
    assertTrue(GoalVerdict.passes("passed"))
    assertTrue(GoalVerdict.passes("PASS - all checks green"))
    // The stand-in's echo of a step prompt, with the turn count it appends.
    assertTrue(GoalVerdict.split("You said: step\nVerdict: passed (turn 3)")._2.exists(GoalVerdict.passes))
    assertFalse(GoalVerdict.passes("failed"))
    assertFalse(GoalVerdict.passes("not passed"))
    assertFalse(GoalVerdict.passes("passable"))
  }

  @Test def aWorkflowIsReadInOrderAndNeedsNodeIds(): Unit = {
    // A node with only an id uses that id for `use`, and leaves its task and agent empty.
    val read = WorkflowSnapshot.parse("""{"nodes":[{"id":"a","use":"build","task":"make it","agent":"coder"},{"id":"b"}]}""")
    assertEquals(Right(Vector(WorkflowSnapshot.Node("a", "build", Some("make it"), Some("coder")), WorkflowSnapshot.Node("b", "b", None, None))),
      read.map(_.nodes))
    // Parsing the snapshot's own JSON gives the same result back.
    assertEquals(read, read.flatMap(w => WorkflowSnapshot.parse(w.json)))
    // Node positions in the error count from zero, so the second node is number 1.
    assertEquals(Left("workflow node 1 has no id"), WorkflowSnapshot.parse("""{"nodes":[{"id":"a"},{"use":"x"}]}"""))
    // A top-level array is rejected, not read as a workflow.
    assertTrue(WorkflowSnapshot.parse("""[1,2]""").isLeft)
  }

  @Test def aGoalPlannedWithoutStepsIsWorkedOnThenChecked(): Unit = {
    // With no steps given, the plan is a work step on the goal, then a verify step whose task is
    // built from the criterion.
    val defaults = RunTools.goalSteps(Vector.empty, "tidy the notes", Some("no loose files"))
    assertEquals(Vector("step-1" -> "work", "step-2" -> "verify"), defaults.map(n => n.id -> n.use))
    assertEquals(Vector(Some("tidy the notes"), Some("Check that the goal is reached: no loose files")), defaults.map(_.task))
    // A plain string becomes a step's task, with the title "step N"; an object gives its title and
    // agent; the empty object yields no step.
    val listed = RunTools.goalSteps(Vector(Json.fromString("read the code"), Json.obj("title" -> Json.fromString("fix"),
      "agent" -> Json.fromString("coder")), Json.obj()), "s", None)
    assertEquals(Vector(WorkflowSnapshot.Node("step-1", "step 1", Some("read the code"), None),
      WorkflowSnapshot.Node("step-2", "fix", None, Some("coder"))), listed)
  }

  @Test def progressAndWorkIdsReadBack(): Unit = {
    // With nothing stored, progress reads as empty, with a count of zero.
    assertEquals(GoalProgress(Nil, 0, ""), GoalProgress.read(None))
    val blocked = GoalProgress(List("step-1"), 2, "run_failed")
    // Progress written to JSON reads back equal.
    assertEquals(blocked, GoalProgress.read(Some(blocked.json)))
    // Ids built for a goal or a run parse back to the matching part, and a run id's value has the
    // form `run:` plus the id.
    assertEquals(WorkId.Parts.Goal("g1"), WorkId.parts(WorkId.goal("g1")))
    assertEquals(WorkId.Parts.Run("r1"), WorkId.parts(WorkId.run("r1")))
    assertEquals("run:r1", WorkId.value(WorkId.run("r1")))
  }
}
