package ai.fenvatra.agent.mention

import ai.fenvatra.agent.catalog.{AgentCatalog, ProjectSkillTrust, SkillDiscoveryCtx, SkillScope}
import ai.fenvatra.agent.shard.{relativize, resolveInside}
import io.circe.Json
import io.circe.syntax.*

import java.io.IOException
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.{FileVisitResult, Files, Path, SimpleFileVisitor}
import scala.collection.concurrent.TrieMap
import scala.util.Try

/** `@`-mention completion and resolution within a scope.
  *
  * What can be mentioned is what the scope holds: the files and folders of the workspace on disk, the skills
  * the catalog finds for it, and the sessions, teams and agents of its projects in the Board directory
  * ([[refreshBD]]). [[refreshForScope]] reads the workspace side; both are refreshed before a query.
  *
  * A mention is `@<kind>:<locator>` (its canonical form), `@<path>` or `@<name>`. Rules:
  *  - A path (given as `file:`/`folder:`, or containing `/`, or starting with `.` or `~`) is taken against
  *    the workspace root; one that leads outside it is `OutOfScope`.
  *  - Otherwise a mention matches the entries whose locator or display name equals it (any case; a path's
  *    case counts). One match is `Ok`, several are `Ambiguous`.
  *  - With no match: a Meta row of another project that matches is `OutOfScope`, an untrusted project skill
  *    `Untrusted`, a missing Board directory `Disconnected`, else `NotFound`. An unknown `<kind>:` is
  *    `Unsupported`.
  *  - With `crossScope`, rows of other projects count as matches and suggestions.
  * Suggestions rank by the prefix: the whole name or locator 1, the start of the name 0.9, the start of the
  * locator 0.8, the start of one of their words 0.6, inside them 0.4; an empty prefix gives everything 0.1.
  */
object Mentions:

  /** Folders the workspace index does not enter, besides those whose name starts with `.`. */
  val SkippedFolders: Set[String] = Set("node_modules", "target")
  /** At most this many files and folders of a workspace are indexed. */
  val MaxDiskEntries = 20000

  private final case class DiskIndex(entries: Vector[MentionEntry], untrusted: Vector[MentionEntry])
  private val disk = TrieMap.empty[Option[Path], DiskIndex]

  /** Reads the workspace's files and folders and the skills visible in the scope into the index. */
  def refreshForScope(s: ScopeIds): Unit =
    val dir     = root(s)
    val files   = dir.filter(Files.isDirectory(_)).toVector.flatMap(walk)
    val trusted = ProjectSkillTrust.allows()
    val ctx     = SkillDiscoveryCtx(SkillDiscoveryCtx.defaultUserRoots, dir.map(_.resolve(".agents").resolve("skills")), true)
    val skills  = AgentCatalog.skillIndex(ctx).distinctBy(e => (e.scope, e.name.toLowerCase)).map { e =>
      val tier = e.scope match
        case SkillScope.Project => Tier.Project
        case SkillScope.User    => Tier.User
        case SkillScope.Builtin => Tier.Builtin
      e.scope -> MentionEntry(RefKind.Skill, e.name, e.name, e.description, tier, None)
    }
    val (untrusted, usable) = skills.partition((scope, _) => scope == SkillScope.Project && !trusted)
    disk.put(dir, DiskIndex(files ++ usable.map(_._2), untrusted.map(_._2)))

  /** The entries of the scope that match `prefix`, best first, at most `limit`, grouped by kind and tier.
    * `kinds` keeps only those kinds; a prefix `<kind>:` keeps only that one.
    */
  def suggest(s: ScopeIds, prefix: String, kinds: Option[List[RefKind]], limit: Int, crossScope: Boolean): Seq[MentionGroup] =
    val (kind, query) = split(prefix.trim.stripPrefix("@"))
    val wanted = kind.map(List(_)).orElse(kinds)
    val (inside, outside) = entries(s)
    val items = (inside ++ (if crossScope then outside else Vector.empty))
      .filter(e => wanted.forall(_.contains(e.kind)))
      .map(e => MentionItem(e, score(e, query.getOrElse(""))))
      .filter(_.score > 0)
      .sortBy(i => (-i.score, i.entry.locator.length, i.entry.locator))
      .take(math.max(limit, 0))
    items.groupBy(i => (i.entry.kind, i.entry.tier)).toSeq
      .sortBy((_, g) => items.indexOf(g.head))
      .map { case ((k, t), g) => MentionGroup(k, t, g) }

  /** What the mention `raw` refers to in the scope. */
  def resolve(s: ScopeIds, raw: String, crossScope: Boolean): Resolution =
    val text = raw.trim.stripPrefix("@")
    if text.isEmpty then answer(ResolveStatus.NotFound, hint = "empty mention")
    else split(text) match
      case (None, None) =>
        answer(ResolveStatus.Unsupported, hint = s"unknown mention kind in $raw")
      case (kind, rest0) =>
        val rest = rest0.getOrElse("")
        val asPath =
          if kind.exists(k => k == RefKind.File || k == RefKind.Folder) || (kind.isEmpty && pathLike(rest)) then
            Some(onDisk(root(s), rest, kind))
          else None
        asPath.flatten.getOrElse(byName(s, kind, rest, raw, crossScope))

  /** The team `locator` (its Meta id) as a client shows it: id, name, status and members; only the id when
    * the Board directory does not know it.
    */
  def teamEntity(locator: String): Json =
    BoardDirectory.all.flatMap(_.teams).find(_.id == locator) match
      case None => Json.obj("id" -> locator.asJson)
      case Some(t) =>
        Json.obj(
          "id"      -> t.id.asJson,
          "name"    -> t.name.asJson,
          "status"  -> t.status.asJson,
          "members" -> Json.fromValues(t.members.map(m =>
            Json.obj("name" -> m.name.asJson, "role" -> m.teamRole.asJson, "agentId" -> m.agentId.asJson)))
        )

  /** The kind and the rest of a mention: `(Some(kind), rest)` for `<kind>:rest`, `(None, None)` for an
    * unknown `<word>:` of two or more letters, `(None, text)` otherwise.
    */
  private def split(text: String): (Option[RefKind], Option[String]) =
    val colon = text.indexOf(':')
    if colon < 2 || !text.take(colon).forall(_.isLetter) then (None, Some(text))
    else RefKind.parse(text.take(colon)) match
      case Some(k) => (Some(k), Some(text.drop(colon + 1).trim))
      case None    => (None, None)

  private def pathLike(t: String): Boolean = t.contains('/') || t.startsWith(".") || t.startsWith("~")

  /** A path mention: Some answer when the path leads outside the workspace or names something there;
    * None to go on by name.
    */
  private def onDisk(root: Option[Path], rest: String, kind: Option[RefKind]): Option[Resolution] =
    val home = Path.of(System.getProperty("user.home"))
    val asked = Try {
      if rest == "~" || rest.startsWith("~/") then home.resolve(rest.drop(1).stripPrefix("/"))
      else Path.of(rest)
    }.toOption
    (root, asked) match
      case (_, None) => Some(answer(ResolveStatus.NotFound, hint = s"not a path: $rest"))
      case (None, Some(p)) if p.isAbsolute => Some(answer(ResolveStatus.OutOfScope, hint = "the session has no workspace"))
      case (None, Some(_)) => None
      case (Some(r), Some(p)) =>
        resolveInside(r, p.toString, mustExist = false) match
          case Left(_) => Some(answer(ResolveStatus.OutOfScope, hint = s"$rest is outside the workspace $r"))
          case Right(abs) =>
            val found =
              if Files.isRegularFile(abs) then Some(RefKind.File)
              else if Files.isDirectory(abs) then Some(RefKind.Folder)
              else None
            found.filter(f => kind.forall(_ == f)).map { k =>
              val e = diskEntry(r, abs, k)
              Resolution(ResolveStatus.Ok, Some(e), Some(e.summary).filter(_.nonEmpty), RefKind.actions(k), None, Nil)
            }.orElse(kind.map(k => answer(ResolveStatus.NotFound, hint = s"no ${RefKind.wire(k)} $rest in the workspace")))

  private def byName(s: ScopeIds, kind: Option[RefKind], rest: String, raw: String, crossScope: Boolean): Resolution =
    val (inside, outside) = entries(s)
    def matching(es: Vector[MentionEntry]) = es.filter { e =>
      kind.forall(_ == e.kind) && (
        (if e.kind == RefKind.File || e.kind == RefKind.Folder then e.locator == rest else e.locator.equalsIgnoreCase(rest))
          || e.displayName.equalsIgnoreCase(rest))
    }.distinctBy(e => (e.kind, e.locator))
    val hits = matching(inside ++ (if crossScope then outside else Vector.empty))
    lazy val metaKind = kind.forall(k => k == RefKind.Session || k == RefKind.Team || k == RefKind.Agent)
    hits match
      case Vector(e) => Resolution(ResolveStatus.Ok, Some(e), Some(e.summary).filter(_.nonEmpty), RefKind.actions(e.kind), None, Nil)
      case many if many.nonEmpty =>
        answer(ResolveStatus.Ambiguous, hint = s"${many.size} matches for $raw; mention one as @<kind>:<locator>", candidates = many)
      case _ if matching(outside).nonEmpty =>
        answer(ResolveStatus.OutOfScope, hint = s"$raw belongs to another project")
      case _ if disk.get(root(s)).exists(_.untrusted.exists(e => kind.forall(_ == e.kind) && e.locator.equalsIgnoreCase(rest))) =>
        answer(ResolveStatus.Untrusted, hint = s"project skills are not trusted; set ${ProjectSkillTrust.Property}=true")
      case _ if metaKind && s.sessionId.flatMap(BoardDirectory.of).isEmpty =>
        answer(ResolveStatus.Disconnected, hint = "the Meta directory could not be read")
      case _ => answer(ResolveStatus.NotFound, hint = s"nothing named $raw in this project")

  private def answer(status: ResolveStatus, hint: String, candidates: Seq[MentionEntry] = Nil): Resolution =
    Resolution(status, None, None, Nil, Some(hint), candidates)

  private def root(s: ScopeIds): Option[Path] = s.workspaceRoot.map(_.toAbsolutePath.normalize)

  /** The entries in the scope and the Meta rows of other projects. */
  private def entries(s: ScopeIds): (Vector[MentionEntry], Vector[MentionEntry]) =
    val onDisk = disk.get(root(s)).map(_.entries).getOrElse(Vector.empty)
    val board  = s.sessionId.flatMap(BoardDirectory.of)
    val rows = board.toVector.flatMap { b =>
      def in(pid: Option[String]) = pid.forall(b.projects.contains)
      val sessions = b.meta.sessionsByProjectId.toVector.flatMap { (pid, ss) =>
        ss.map(x => in(Some(pid)) -> MentionEntry(RefKind.Session, x.id, x.title.filter(_.nonEmpty).getOrElse("untitled session"),
          s"${x.status}, updated ${x.updatedAt}", Tier.Project, Some(x.id)))
      }
      val teams = b.teams.filter(_.status != "archived").map(t => in(t.projectId) -> MentionEntry(RefKind.Team, t.id, t.name,
        t.description.filter(_.nonEmpty).getOrElse(s"${t.members.size} members"), Tier.Project, Some(t.id)))
      val agents = b.agents.map(a => in(a.projectId) -> MentionEntry(RefKind.Agent, a.id, a.name,
        (a.teamRole.toList ++ a.taskBrief.toList).mkString(": "), Tier.Project, Some(a.id)))
      sessions ++ teams ++ agents
    }
    (onDisk ++ rows.collect { case (true, e) => e }, rows.collect { case (false, e) => e })

  private def score(e: MentionEntry, query: String): Double =
    val q    = query.toLowerCase
    val name = e.displayName.toLowerCase
    val loc  = e.locator.toLowerCase
    def words(t: String) = t.split("[/._\\-\\s]+").iterator.filter(_.nonEmpty)
    if q.isEmpty then 0.1
    else if name == q || loc == q then 1.0
    else if name.startsWith(q) then 0.9
    else if loc.startsWith(q) then 0.8
    else if (words(name) ++ words(loc)).exists(_.startsWith(q)) then 0.6
    else if name.contains(q) || loc.contains(q) then 0.4
    else 0.0

  private def diskEntry(root: Path, p: Path, kind: RefKind): MentionEntry =
    val rel = relativize(root, p)
    val locator = if rel.isEmpty then "." else rel
    val name = Option(p.getFileName).map(_.toString).getOrElse(locator)
    MentionEntry(kind, locator, name, if kind == RefKind.Folder then s"$locator/" else locator, Tier.Workspace, None)

  /** The files and folders under `root`, skipping hidden and [[SkippedFolders]] folders. */
  private def walk(root: Path): Vector[MentionEntry] =
    val out = Vector.newBuilder[MentionEntry]
    var count = 0
    Try(Files.walkFileTree(root, new SimpleFileVisitor[Path]:
      override def preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
        val name = Option(dir.getFileName).map(_.toString).getOrElse("")
        if dir != root && (name.startsWith(".") || SkippedFolders.contains(name)) then FileVisitResult.SKIP_SUBTREE
        else
          if dir != root then add(diskEntry(root, dir, RefKind.Folder))
          next
      override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult =
        if attrs.isRegularFile then add(diskEntry(root, file, RefKind.File))
        next
      override def visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
      private def add(e: MentionEntry): Unit = { out += e; count += 1 }
      private def next: FileVisitResult = if count >= MaxDiskEntries then FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
    ))
    out.result()
