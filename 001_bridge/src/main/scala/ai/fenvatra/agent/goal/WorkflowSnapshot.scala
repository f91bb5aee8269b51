package ai.fenvatra.agent.goal

import io.circe.{Json, parser}

/**
 * A goal's workflow: its steps in the order they run. Stored as JSON text
 * `{"nodes":[{"id":"step-1","use":"work","task":"…","agent":"coder"}, …]}`, where `use` is the
 * step's display name, `task` what the step is to do and `agent` the team member (by name or
 * role) that runs it.
 */
final case class WorkflowSnapshot(nodes: Vector[WorkflowSnapshot.Node]):
  /** The snapshot as the JSON text it is stored as. */
  def json: String =
    Json.obj("nodes" -> Json.fromValues(nodes.map { n =>
      Json.fromFields(List("id" -> Json.fromString(n.id), "use" -> Json.fromString(n.use)) ++
        n.task.map("task" -> Json.fromString(_)) ++ n.agent.map("agent" -> Json.fromString(_)))
    })).noSpaces

object WorkflowSnapshot:
  /** One step. */
  final case class Node(id: String, use: String, task: Option[String], agent: Option[String])

  /**
   * Reads a stored snapshot; `Left` with the reason when it is not JSON, has no `nodes` array, or a
   * node lacks its `id`. A node without `use` shows as its id.
   */
  def parse(raw: String): Either[String, WorkflowSnapshot] =
    for
      json <- parser.parse(raw).left.map(e => s"workflow is not JSON: ${e.message}")
      nodes <- json.hcursor.downField("nodes").focus.flatMap(_.asArray).toRight("workflow has no nodes array")
      read <- nodes.zipWithIndex.foldLeft[Either[String, Vector[Node]]](Right(Vector.empty)) { case (acc, (n, i)) =>
        acc.flatMap { done =>
          val c = n.hcursor
          def text(key: String) = c.get[String](key).toOption.map(_.trim).filter(_.nonEmpty)
          text("id").toRight(s"workflow node $i has no id").map(id => done :+ Node(id, text("use").getOrElse(id), text("task"), text("agent")))
        }
      }
    yield WorkflowSnapshot(read)
