/*
 * Describes the tools the built-in engine offers the model and handles the model's calls to them.
 * Each tool is a (name, schema) pair in `All`, built by the `function`, `string` and `strings`
 * helpers. `offered` filters that list by run mode, and `modeLine` gives the matching sentence for
 * the system message. When the model calls a tool, `arguments` parses its JSON text and `flat`
 * turns it into strings. `goalSteps` turns the goal tool's steps into workflow nodes, and
 * `describe` puts a disk failure into words for the model.
 */
package ai.fenvatra.agent.runtime.engine

import ai.fenvatra.agent.bridge.approval.ApprovalMode
import ai.fenvatra.agent.channel.RunMode
import ai.fenvatra.agent.goal.WorkflowSnapshot
import ai.fenvatra.agent.shard.DiskFail
import io.circe.{Json, JsonObject}

/** The tools the built-in engine offers the model, as OpenAI function tools with JSON schemas. */
object RunTools:
  /**
   * Each name is both the key of its entry in `All` and the function name inside that schema, so
   * the model sees the same name that `offered` filters on.
   */
  val ReadFile = "read_file"
  val WriteFile = "write_file"
  val Shell = "shell"
  val AskHuman = "ask_human"
  val CallAgent = "call_agent"
  val Goal = "goal"
  /** Writes the session's plan: offered in `plan` mode only. */
  val Plan = "plan"
  val Schedule = "schedule"

  /** The tools that change the workspace: not offered in `plan` and `ask` modes. */
  val Writing: Set[String] = Set(WriteFile, Shell)

  /**
   * Schema of one string property with its description; `strings` below is the same for an array
   * of strings.
   */
  private def string(description: String): Json =
    Json.obj("type" -> Json.fromString("string"), "description" -> Json.fromString(description))

  private def strings(description: String): Json =
    Json.obj("type" -> Json.fromString("array"), "items" -> Json.obj("type" -> Json.fromString("string")),
      "description" -> Json.fromString(description))

  /**
   * Wraps a JSON-schema object in the chat-completions function-tool envelope. `required` only
   * lists property names and is not checked against `properties`.
   */
  private def function(name: String, description: String, required: List[String], properties: (String, Json)*): Json =
    Json.obj("type" -> Json.fromString("function"), "function" -> Json.obj(
      "name" -> Json.fromString(name),
      "description" -> Json.fromString(description),
      "parameters" -> Json.obj(
        "type" -> Json.fromString("object"),
        "properties" -> Json.fromFields(properties),
        "required" -> Json.fromValues(required.map(Json.fromString)))))

  /**
   * The order of this vector is the order in which `offered` hands the tools to the model.
   */
  private val All: Vector[(String, Json)] = Vector(
    ReadFile -> function(ReadFile, "Read a UTF-8 text file of the workspace.", List("path"),
      "path" -> string("Path of the file, relative to the workspace root.")),
    WriteFile -> function(WriteFile, "Write a text file of the workspace, replacing its content.", List("path", "content"),
      "path" -> string("Path of the file, relative to the workspace root."),
      "content" -> string("The whole new content of the file.")),
    Shell -> function(Shell, "Run a bash command in the workspace root.", List("command"),
      "command" -> string("The command line."),
      "background" -> Json.obj("type" -> Json.fromString("boolean"),
        "description" -> Json.fromString("Start it in the background and answer at once with its process id."))),
    AskHuman -> function(AskHuman, "Ask the user a question and wait for the answer.", List("question"),
      "question" -> string("The question."),
      "options" -> strings("Answers the user can pick from; the user may also write their own.")),
    CallAgent -> function(CallAgent, "Give a task to another agent and wait for its answer.", List("name", "task"),
      "name" -> string("Name of the agent."),
      "task" -> string("What the agent is to do.")),
    Goal -> function(Goal, "Plan a goal: an outcome, how to tell it is reached, and the steps that reach it. The goal waits " +
      "for the user's confirmation; once confirmed, its steps run one after another in this session.", List("name", "statement"),
      "name" -> string("A short name of the goal."),
      "statement" -> string("What is to be achieved."),
      "acceptance" -> string("How to tell that the goal is reached."),
      "steps" -> Json.obj("type" -> Json.fromString("array"),
        "items" -> Json.obj("type" -> Json.fromString("object"), "properties" -> Json.obj(
          "title" -> string("A short name of the step."),
          "task" -> string("What the step is to do."),
          "agent" -> string("The team member (name or role) that does the step."))),
        "description" -> Json.fromString("The steps in order; without them the goal is worked on, then checked.")),
      "team" -> string("The team (id or name) whose members do the steps."),
      "action" -> string("What to do with the goal: `plan` (the only action)."),
      "members_json" -> string("Without a team: the members that do the steps, as a JSON array of {\"name\", \"role\", " +
        "\"brief\"}; they become the goal's team.")),
    Plan -> function(Plan, "Write the plan of this session: a new plan, or with `planId` a new version of that plan. The user " +
      "builds it once it is ready.", List("name", "body"),
      "name" -> string("A short name of the plan."),
      "body" -> string("The whole plan: what is to be done, step by step, as the run that builds it is to do it."),
      "overview" -> string("The plan in one or two sentences."),
      "todos" -> strings("The plan's steps as short items, in order."),
      "planId" -> string("The id of the plan to update; without it a new plan is made.")),
    Schedule -> function(Schedule, "Create a loop in this session: a scheduled job of kind session_loop whose prompt runs here " +
      "at each time its cron expression gives.", List("cron", "prompt"),
      "cron" -> string("A five-field cron expression (minute hour day-of-month month day-of-week)."),
      "prompt" -> string("What each run of the loop is asked."),
      "action" -> string("`create` (the only action)."),
      "kind" -> string("`session_loop` (the only kind)."),
      "timezone" -> string("The time zone of the cron expression; UTC without it.")))

  /**
   * The steps the `goal` tool's `steps` give, numbered `step-1`, `step-2`, …: each a text (its task)
   * or an object with `title`, `task` and `agent`. Without any, the goal is worked on, then checked
   * against its acceptance (or its statement).
   */
  def goalSteps(steps: Vector[Json], statement: String, acceptance: Option[String]): Vector[WorkflowSnapshot.Node] =
    // Gives None when the key is missing, its value is not a string, or the trimmed text is empty.
    def field(o: JsonObject, key: String) = o(key).flatMap(_.asString).map(_.trim).filter(_.nonEmpty)
    val named: Vector[(Option[String], Option[String], Option[String])] =
      // A plain string step becomes a task with no title or agent. An object gives all three
      // fields. Any other JSON value, such as a number or null, is dropped by the flatMap.
      steps.flatMap(s => s.asString.map(t => (None, Some(t.trim).filter(_.nonEmpty), None))
        .orElse(s.asObject.map(o => (field(o, "title"), field(o, "task"), field(o, "agent")))))
      .filter((title, task, _) => title.nonEmpty || task.nonEmpty)
    // With no usable step, falls back to two steps. For example, a statement "ship v2" with no
    // acceptance gives a "work" step with task "ship v2" and a "verify" step that checks "ship
    // v2".
    val listed = if named.nonEmpty then named
      else Vector((Some("work"), Some(statement), None), (Some("verify"), Some(s"Check that the goal is reached: ${acceptance.getOrElse(statement)}"), None))
    // Numbering comes after filtering, so ids stay consecutive. For example, `["", "Fix tests",
    // {"agent":"a"}]` keeps only "Fix tests", which becomes `step-1` with the default title "step
    // 1". An entry with only an agent is dropped at the filter above.
    listed.zipWithIndex.map { case ((title, task, agent), i) => WorkflowSnapshot.Node(s"step-${i + 1}", title.getOrElse(s"step ${i + 1}"), task, agent) }

  /** Whether a mode lets the run change the workspace. */
  def writes(mode: RunMode): Boolean = ApprovalMode.from(mode).isDefined

  /** The tools offered in a mode. */
  def offered(mode: RunMode): Vector[Json] =
    // Keeps a tool when the mode writes or the tool is not in `Writing`, and keeps `plan` only in
    // plan mode. In a mode that does not write and is not plan, five tools remain: read_file,
    // ask_human, call_agent, goal and schedule.
    All.collect { case (name, schema) if (writes(mode) || !Writing(name)) && (name != Plan || mode == RunMode.Plan) => schema }

  /** The line of the system message that tells the model what its mode allows. */
  def modeLine(mode: RunMode): String = mode match
    // One case for each of the four modes; the wording should agree with what `offered` gives each
    // mode.
    case RunMode.Agent => "Mode: agent. You may read and write files and run commands; writes and commands wait for the user's approval."
    case RunMode.Yolo  => "Mode: yolo. You may read and write files and run commands without asking."
    case RunMode.Plan  => "Mode: plan. Read and ask only: work out a plan and write it with the plan tool; do not change any file."
    case RunMode.Ask   => "Mode: ask. Read and ask only: answer the user's question; do not change any file."

  /** A tool call's arguments as a JSON object; an empty text is an empty object. */
  def arguments(text: String): Either[String, JsonObject] =
    // Blank or whitespace-only text counts as no arguments. A parse error returns circe's message,
    // and valid JSON that is not an object, such as an array, returns the fixed message.
    if text.trim.isEmpty then Right(JsonObject.empty)
    else io.circe.parser.parse(text).left.map(_.message).flatMap(_.asObject.toRight("the arguments are not a JSON object"))

  /** The arguments as a flat map of strings: strings as they are, other values as JSON text. */
  def flat(args: JsonObject): Map[String, String] =
    // For example, `{"path":"a","n":3,"o":{"x":1}}` gives path→a, n→3 and o→`{"x":1}`, with nested
    // values written as compact JSON text.
    args.toList.map((k, v) => k -> v.asString.getOrElse(v.noSpaces)).toMap

  /** Why a workspace file operation on `path` was refused, in words for the model. */
  def describe(fail: DiskFail, path: String): String = fail match
    // One sentence for each failure kind, naming the path. The size quoted for `TooLarge` is text
    // only and is not checked here.
    case DiskFail.Outside  => s"$path is outside the workspace"
    case DiskFail.TooLarge => s"$path is larger than a text read allows (2 MiB)"
    case DiskFail.Binary   => s"$path is not a UTF-8 text file"
    case DiskFail.Missing  => s"$path does not exist"
    case DiskFail.IsDir    => s"$path is a directory"
    case DiskFail.Conflict => s"$path changed while it was being written"
    case DiskFail.Busy     => s"the workspace is busy; $path was not touched"
    case DiskFail.NoSlot   => s"the workspace is unknown; $path was not touched"
