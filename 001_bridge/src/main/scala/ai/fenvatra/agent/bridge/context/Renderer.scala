/*
 * Builds the message list for the model from a context state and a render request, picking nodes
 * in priority tiers, each held to its own token budget. Header messages, pinned intent and the
 * active task become fresh nodes, while stored nodes named in any node's abstractsIds are hidden
 * before the rest are split by kind. System prompts plus pinned nodes must fit maxTokens, or the
 * render returns a single error message. Selected nodes are deduplicated and restored to stored
 * order, with generated nodes placed ahead. The result also carries the included, dropped and
 * masked ids and a token breakdown.
 */
package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.Tokens
import ai.fenvatra.agent.bridge.CliMessage

import java.time.Instant

class Renderer extends ContextRenderer:

  override def render(state: ContextState, request: RenderRequest): RenderedContext =
    // Each header message becomes a node whose id comes from SystemPrompt kind, its content, the
    // current turn and its index, even when classifyHeader picks another kind.
    val headerNodes = request.headerMessages.zipWithIndex.map { case (message, idx) =>
      ContextNode(
        id = ContextNodeId.fromContent(ContextNodeKind.SystemPrompt, message.content, request.currentTurnId, idx),
        kind = classifyHeader(message.content),
        role = ContextRole.fromMessageRole(message.role),
        content = message.content,
        turnId = request.currentTurnId,
        createdAt = Instant.now(),
        approxTokens = Tokens.estimate(message.content)
      )
    }
    val budget = state.budget.budget
    val pinnedNodes = renderPinned(state)
    val taskNodes = renderTask(state)

    // A node listed in another node's abstractsIds is covered, so a summary hides the nodes it
    // stands for.
    val covered = state.nodes.flatMap(_.abstractsIds).toSet
    val visibleNodes = state.nodes.filterNot(n => covered.contains(n.id))
    val stateHeaderNodes = visibleNodes.filter(node =>
      node.kind == ContextNodeKind.SystemPrompt ||
      node.kind == ContextNodeKind.ProjectMemory ||
      node.kind == ContextNodeKind.SkillIndex
    )
    val summaryNodes = visibleNodes.filter(_.kind == ContextNodeKind.RollingSummary)
    val memoryNodes = visibleNodes.filter(_.kind == ContextNodeKind.RetrievedMemory)
    val toolNodes = visibleNodes.filter(node =>
      node.kind == ContextNodeKind.ToolResultNode ||
      node.kind == ContextNodeKind.MaskedToolResult
    )
    // Recent holds whatever no other tier claims. Stored PinnedIntent and ActiveTask nodes are
    // left out entirely, because those tiers are rebuilt from state.pinned and state.activeTask.
    val recentNodes = visibleNodes.filterNot(node =>
      Seq(
        ContextNodeKind.RollingSummary,
        ContextNodeKind.RetrievedMemory,
        ContextNodeKind.ToolResultNode,
        ContextNodeKind.MaskedToolResult,
        ContextNodeKind.SystemPrompt,
        ContextNodeKind.ProjectMemory,
        ContextNodeKind.SkillIndex,
        ContextNodeKind.PinnedIntent,
        ContextNodeKind.ActiveTask
      ).contains(node.kind)
    )

    // System prompts in p0a are never trimmed. Other header content in p0c is trimmed to
    // headerBudget.
    val p0a = headerNodes.filter(_.kind == ContextNodeKind.SystemPrompt) ++
      stateHeaderNodes.filter(_.kind == ContextNodeKind.SystemPrompt)
    val p0c = trimToBudget(
      headerNodes.filterNot(_.kind == ContextNodeKind.SystemPrompt) ++
        stateHeaderNodes.filterNot(_.kind == ContextNodeKind.SystemPrompt),
      budget.headerBudget
    )
    val p0b = pinnedNodes
    val p0Tokens = tokens(p0a ++ p0b)
    // Only p0a plus p0b is checked against maxTokens. On failure every visible node is reported
    // dropped and only the error is sent.
    if p0Tokens > budget.maxTokens then
      val err = "Context budget exceeded by core prompt and pinned constraints; narrow /pin constraints or start a new task."
      return RenderedContext(
        messages = List(CliMessage("system", err)),
        includedIds = Set.empty,
        droppedIds = visibleNodes.map(_.id).toSet,
        maskedIds = Set.empty,
        tokenBreakdown = TokenBreakdown(system = p0Tokens, total = p0Tokens),
        recoverableError = Some(err)
      )
    val task = trimToBudget(taskNodes, budget.activeTaskBudget)
    // Recent and tool tiers keep the newest nodes that fit, while the other tiers keep the
    // earliest.
    val recent = takeRightWithinBudget(recentNodes, budget.recentBudget)
    val summaries = trimToBudget(summaryNodes, budget.summaryBudget)
    val memories = trimToBudget(memoryNodes, budget.memoryBudget)
    val tools = takeRightWithinBudget(toolNodes, budget.toolPreviewBudget)

    // Deduplication keeps the first occurrence of an id value, so earlier tiers in this
    // concatenation win.
    val selected = (p0a ++ p0b ++ p0c ++ task ++ summaries ++ memories ++ recent ++ tools)
      .distinctBy(node => ContextNodeId.value(node.id))
    val selectedIds = selected.map(_.id).toSet
    val dropped = visibleNodes.map(_.id).toSet -- selectedIds
    val messages = selected
      .sortBy(node => orderKey(visibleNodes, node))
      .map(_.toCliMessage)
    val total = tokens(selected)
    RenderedContext(
      messages = messages,
      includedIds = selectedIds,
      droppedIds = dropped,
      maskedIds = selected.collect {
        case node if node.kind == ContextNodeKind.MaskedToolResult => node.id
      }.toSet,
      tokenBreakdown = TokenBreakdown(
        system = tokens(p0a ++ p0c),
        pinned = tokens(p0b),
        task = tokens(task),
        recent = tokens(recent),
        summary = tokens(summaries),
        memory = tokens(memories),
        tool = tokens(tools),
        total = total,
        compressionRatio = compressionRatio(visibleNodes, selected.toVector)
      )
    )

  /**
   * Skill markers are checked first, so text containing both "<skills>" and "AGENTS.md" becomes
   * SkillIndex.
   */
  private def classifyHeader(content: String): ContextNodeKind =
    if content.contains("Available skills") || content.contains("<skills>") then ContextNodeKind.SkillIndex
    else if content.contains("Project memory") || content.contains("AGENTS.md") then ContextNodeKind.ProjectMemory
    else ContextNodeKind.SystemPrompt

  private def renderPinned(state: ContextState): Vector[ContextNode] =
    // The goal gets index 0 and constraints start at 1, so their ids are built from distinct
    // indexes. The goal's estimate covers only the raw goal text, without the prefix.
    val goal = state.pinned.goal.toVector.map { g =>
      ContextNode(
        id = ContextNodeId.fromContent(ContextNodeKind.PinnedIntent, g, "pinned", 0),
        kind = ContextNodeKind.PinnedIntent,
        role = ContextRole.System,
        content = s"Pinned goal: $g",
        turnId = "pinned",
        createdAt = Instant.now(),
        approxTokens = Tokens.estimate(g)
      )
    }
    val constraints = state.pinned.constraints.zipWithIndex.map { case (constraint, idx) =>
      val content = s"Pinned ${constraint.kind}: ${constraint.text}"
      ContextNode(
        id = ContextNodeId.fromContent(ContextNodeKind.PinnedIntent, content, "pinned", idx + 1),
        kind = ContextNodeKind.PinnedIntent,
        role = ContextRole.System,
        content = content,
        turnId = "pinned",
        createdAt = Instant.now(),
        approxTokens = Tokens.estimate(content)
      )
    }
    goal ++ constraints

  private def renderTask(state: ContextState): Vector[ContextNode] =
    // The task node is omitted only when status is Idle and the goal is blank.
    if state.activeTask.status == TaskStatus.Idle && state.activeTask.goal.trim.isEmpty then Vector.empty
    else
      val steps =
        if state.activeTask.steps.isEmpty then ""
        else state.activeTask.steps.map(step => s"- ${step.status}: ${step.description}").mkString("\n")
      // With no steps, trim drops the trailing newline that the empty last line would leave.
      val content =
        s"""Active task:
           |goal: ${state.activeTask.goal}
           |status: ${state.activeTask.status}
           |$steps""".stripMargin.trim
      Vector(
        ContextNode(
          id = ContextNodeId.fromContent(ContextNodeKind.ActiveTask, content, "active_task", 0),
          kind = ContextNodeKind.ActiveTask,
          role = ContextRole.System,
          content = content,
          turnId = "active_task",
          createdAt = Instant.now(),
          approxTokens = Tokens.estimate(content)
        )
      )

  /**
   * Greedy first-fit that skips rather than stops. With budget 10 and costs 6, 5, 3, it keeps 6,
   * skips 5 (11 > 10) and keeps 3 (9).
   */
  private def trimToBudget(nodes: Iterable[ContextNode], budget: Int): Vector[ContextNode] =
    var used = 0
    nodes.toVector.flatMap { node =>
      val cost = costOf(node)
      if used + cost <= budget then
        used += cost
        Some(node)
      else
        None
    }

  /**
   * Same greedy fit, but scanning from the end, with order restored afterwards. With budget 10 and
   * costs 6, 5, 3, it keeps 3 and 5 (8), skips 6 (14) and returns 5, 3.
   */
  private def takeRightWithinBudget(nodes: Vector[ContextNode], budget: Int): Vector[ContextNode] =
    var used = 0
    val selected = nodes.reverse.flatMap { node =>
      val cost = costOf(node)
      if used + cost <= budget then
        used += cost
        Some(node)
      else
        None
    }
    selected.reverse

  private def tokens(nodes: Iterable[ContextNode]): Int =
    nodes.map(costOf).sum

  private def costOf(node: ContextNode): Int =
    // A non-positive approxTokens falls back to estimating from the content.
    if node.approxTokens > 0 then node.approxTokens else Tokens.estimate(node.content)

  /**
   * Stored nodes sort by their position in the visible list. Generated nodes get fixed negative
   * keys so they lead in the order system, pinned, project memory or skills, task. Any other
   * unknown node sorts last at 100000.
   */
  private def orderKey(base: Vector[ContextNode], node: ContextNode): Int =
    base.indexWhere(_.id == node.id) match
      case idx if idx >= 0 => idx
      case _ =>
        node.kind match
          case ContextNodeKind.SystemPrompt => -10_000
          case ContextNodeKind.PinnedIntent => -9_000
          case ContextNodeKind.ProjectMemory | ContextNodeKind.SkillIndex => -8_000
          case ContextNodeKind.ActiveTask => -7_000
          case _ => 100_000

  /**
   * Ratio of tokens saved. For example, 1000 visible and 250 selected gives 0.75. It can fall
   * below zero when generated header, pinned and task nodes outweigh what was cut.
   */
  private def compressionRatio(before: Vector[ContextNode], after: Vector[ContextNode]): Double =
    val beforeTokens = tokens(before)
    if beforeTokens <= 0 then 0.0
    else 1.0 - (tokens(after).toDouble / beforeTokens.toDouble)
