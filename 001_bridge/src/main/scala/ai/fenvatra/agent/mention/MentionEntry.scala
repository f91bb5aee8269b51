package ai.fenvatra.agent.mention

/** How near to the scope a mentionable thing lives. */
enum Tier:
  case Workspace, Project, User, Builtin

  /** The lower-case name clients receive. */
  override def toString: String = productPrefix.toLowerCase

/** One mentionable thing.
  *
  * @param locator     what names it within its kind: a path relative to the workspace (`/`-separated) for
  *                    files and folders, the Meta id for sessions, teams and agents, the name for skills
  * @param summary     one line about it; may be empty
  * @param entityId    its Meta id, for sessions, teams and agents
  */
final case class MentionEntry(
    kind: RefKind,
    locator: String,
    displayName: String,
    summary: String,
    tier: Tier,
    entityId: Option[String]
):
  /** The mention text that resolves to it: `@<kind>:<locator>`. */
  def canonical: String = s"@${RefKind.wire(kind)}:$locator"

/** A suggestion and how well it matches the prefix (1 = exactly). */
final case class MentionItem(entry: MentionEntry, score: Double)

/** Suggestions of one kind and tier, best first. */
final case class MentionGroup(kind: RefKind, tier: Tier, items: Seq[MentionItem])

/** The outcome of resolving one mention: the entry when it is `Ok`, the equal matches when it is `Ambiguous`.
  *
  * @param actions what a client can do with the entry
  * @param hint    what the user can do about a status other than `Ok`
  */
final case class Resolution(
    status: ResolveStatus,
    entry: Option[MentionEntry],
    summary: Option[String],
    actions: List[String],
    hint: Option[String],
    candidates: Seq[MentionEntry]
)
