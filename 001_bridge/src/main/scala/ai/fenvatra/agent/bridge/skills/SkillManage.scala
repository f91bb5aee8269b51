/*
 * Serves the bridge's skill commands: listing, creating, deleting and enabling or disabling
 * skills, and searching, installing and uninstalling skills from a remote market. Every *Cmd
 * method runs its work in Futures on the bridge reply context, reports through the JsonEvents
 * writer's commandResult, sends skillsChanged after a change, and turns any thrown error into an
 * "error" result via recover. Skill folders live under .agents/skills in the workspace (project
 * scope) or in the home directory (global scope). Each such root may hold a lock file mapping
 * folder names to the market source they came from. Disabled skills are a list of "scope:name"
 * keys in the meta shard's "plugins" settings, read by listing and written back by the enable
 * command.
 */
package ai.fenvatra.agent.bridge.skills

import ai.fenvatra.agent.bridge.BridgeReply
import ai.fenvatra.agent.bridge.JsonEvents
import ai.fenvatra.agent.catalog.{AgentCatalog, BuiltinSkillProjection, ExternalSkills, SkillDiscoveryCtx, SkillScope}
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.runtime.db.Tenancy
import ai.fenvatra.agent.shard.meta.{MetaEntity, MetaShard}
import io.circe.Json.obj
import io.circe.parser.parse
import io.circe.syntax.*
import io.circe.Json
import org.apache.pekko.actor.typed.{ActorSystem, Scheduler}
import org.apache.pekko.util.Timeout

import java.net.URI
import java.net.URLEncoder
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, LinkOption, Path, StandardOpenOption}
import java.time.Instant
import java.util.concurrent.TimeUnit
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*
import scala.util.Using
import scala.util.matching.Regex

/**
 * Matches only a whole owner/repo pair made of letters, digits, dot, underscore and hyphen:
 * "acme/tools" matches, "acme" or "acme/tools/x" do not.
 */
val SourcePattern: Regex = "^([A-Za-z0-9_.-]+)/([A-Za-z0-9_.-]+)$".r
/**
 * Name of the lock file in each skills root; readLock and writeLock key its entries by skill
 * folder name.
 */
val LockFileName = ".fast-market-lock.json"
/**
 * Sent instead of a query shorter than two characters, so an empty search still returns a list,
 * which is reported as recommended.
 */
val HotQuery = "claude"
/**
 * Base URL of the skills market's search API: the system property `fast.skills.market-url`, else the
 * environment variable `FAST_SKILLS_MARKET_URL`, else the public market.
 */
def marketBaseUrl: String =
  // A value that is blank after trimming leads to the default; dropping one trailing slash keeps
  // "/api/search" from being joined with a double slash.
  sys.props.get("fast.skills.market-url").orElse(sys.env.get("FAST_SKILLS_MARKET_URL")).filter(_.trim.nonEmpty)
    .getOrElse("https://skills.sh").trim.stripSuffix("/")

/**
 * Reads the disabled keys first, then scans every skill root and reports the whole list; a failed
 * settings lookup or scan ends in recover and is reported with the exception message.
 */
def listSkillsCmd(
    workspaceRoot: Path,
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  // The given context makes every map, flatMap and recover below run on the bridge command
  // context.
  given ExecutionContext = bridgeReplyEc(dispatchers)
  disabledKeys(tenantId, appId, system, dispatchers).flatMap { disabled =>
    Future {
      val items = skillItems(workspaceRoot, disabled)
      writer.commandResult("ListSkills", s"${items.size} skills", "accepted", skills = Some(Json.fromValues(items.map(skillItemJson))), stampSession = false)
    }
  }.recover { case e: Throwable => writer.commandResult("ListSkills", e.getMessage, "error", stampSession = false) }

/**
 * Creates <root>/<slug>/SKILL.md from a template, refusing an empty slug or an existing SKILL.md;
 * a folder without SKILL.md is reused. On success it reads the disabled keys again so the new
 * skill is reported with its enabled state.
 */
def createSkillCmd(
    name: String,
    scope: String,
    template: Option[String],
    workspaceRoot: Path,
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = bridgeReplyEc(dispatchers)
  Future {
    val slug = slugify(name)
    if slug.isEmpty then Left("name required")
    else
      val root = skillsRoot(scope, workspaceRoot)
      val dir = root.resolve(slug)
      val md = dir.resolve("SKILL.md")
      if Files.exists(md) then Left(s"skill already exists: $slug")
      else
        // createDirectories also creates a missing .agents/skills root and does nothing for a
        // folder that already exists.
        Files.createDirectories(dir)
        Files.writeString(md, skillTemplate(slug, template), StandardCharsets.UTF_8)
        Right(slug)
  }.flatMap {
    // Validation errors are reported here without any settings lookup.
    case Left(err) =>
      writer.commandResult("CreateSkill", err, "error", stampSession = false)
      Future.successful(())
    case Right(slug) =>
      disabledKeys(tenantId, appId, system, dispatchers).map { disabled =>
        // The filter compares names with the slug, which skillTemplate wrote as the name field; a
        // skill with the same name in the other scope is reported too.
        val items = skillItems(workspaceRoot, disabled).filter(_.name == slug)
        writer.commandResult("CreateSkill", s"created $slug", "accepted", skills = Some(Json.fromValues(items.map(skillItemJson))), stampSession = false)
        writer.skillsChanged(slug)
      }
  }.recover { case e: Throwable => writer.commandResult("CreateSkill", e.getMessage, "error", stampSession = false) }

/**
 * Finds the skill by case-insensitive name in one scope root, deletes its folder, then drops that
 * folder's lock entry.
 */
def deleteSkillCmd(
    name: String,
    scope: String,
    workspaceRoot: Path,
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = bridgeReplyEc(dispatchers)
  Future {
    val slug = name.trim
    val root = skillsRoot(scope, workspaceRoot)
    // Any scope other than project is searched as the user root, matching the folder skillsRoot
    // picked.
    val entry = ExternalSkills.at(root, if normalizeScope(scope) == "project" then SkillScope.Project else SkillScope.User)
      .find(_.name.equalsIgnoreCase(slug))
    entry match
      case None => Left(s"skill not found: $slug")
      case Some(e) if e.scope == SkillScope.Builtin => Left("cannot delete builtin skill")
      case Some(e) =>
        // The skill folder is the parent of the entry's path, and that folder's name is the key
        // used in the lock file.
        val dir = e.path.getParent
        // If deletion throws partway, the lock entry is left in place and recover reports the
        // error.
        deleteRecursive(dir)
        removeLockEntry(root, dir.getFileName.toString)
        Right(slug)
  }.map {
    case Left(err) => writer.commandResult("DeleteSkill", err, "error", stampSession = false)
    case Right(slug) =>
      writer.commandResult("DeleteSkill", s"deleted $slug", "accepted", stampSession = false)
      writer.skillsChanged(slug)
  }.recover { case e: Throwable => writer.commandResult("DeleteSkill", e.getMessage, "error", stampSession = false) }

/**
 * Reads the plugins settings, edits the skills.disabled list, writes back a patch holding only
 * that list, then reports the skill using the new list rather than reading settings again.
 */
def setSkillEnabledCmd(
    name: String,
    scope: String,
    enabled: Boolean,
    workspaceRoot: Path,
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = bridgeReplyEc(dispatchers)
  // Example: scope " Project " and name " foo " give the key "project:foo".
  val key = s"${normalizeScope(scope)}:${name.trim}"
  metaGetPlugins(tenantId, appId, system, dispatchers).flatMap { doc =>
    val disabled = doc.hcursor.downField("skills").get[List[String]]("disabled").getOrElse(Nil)
    // Example: disabled ["global:bar"], enabled false, key "project:foo" gives ["global:bar",
    // "project:foo"]; disabling again adds no duplicate, and enabling removes every copy.
    val next =
      if enabled then disabled.filterNot(_ == key)
      else if disabled.contains(key) then disabled
      else disabled :+ key
    val patch = obj("skills" -> obj("disabled" -> next.asJson)).noSpaces
    metaPatchPlugins(patch, tenantId, appId, system, dispatchers).map { _ =>
      // Items are matched on both trimmed name and normalized scope, so only that one skill's
      // entries are reported.
      val items = skillItems(workspaceRoot, next.toSet).filter(s => s.name == name.trim && s.scope == normalizeScope(scope))
      writer.commandResult(
        "SetSkillEnabled",
        s"$key enabled=$enabled",
        "accepted",
        skills = Some(Json.fromValues(items.map(skillItemJson))),
        stampSession = false
      )
      writer.skillsChanged(name.trim)
    }
  }.recover { case e: Throwable => writer.commandResult("SetSkillEnabled", e.getMessage, "error", stampSession = false) }

/**
 * Calls the market search endpoint for up to 40 hits and maps each to a MarketSkillItem, marking
 * it installed when its source appears in either scope's lock file.
 */
def searchSkillMarketCmd(
    query: String,
    workspaceRoot: Path,
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = bridgeReplyEc(dispatchers)
  Future {
    val q = query.trim
    // Example: query " a " trims to "a", so "claude" is sent and the result is flagged as
    // recommended.
    val effective = if q.length >= 2 then q else HotQuery
    val recommended = q.length < 2
    val url = URI.create(s"$marketBaseUrl/api/search?q=${URLEncoder.encode(effective, "UTF-8")}&limit=40")
    // Connecting may take 10 s and the whole request 12 s; a timeout or I/O failure throws and is
    // reported by recover.
    val client = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(10)).build()
    val req = HttpRequest.newBuilder(url).timeout(java.time.Duration.ofSeconds(12)).GET().build()
    val res = client.send(req, HttpResponse.BodyHandlers.ofString())
    // Any status outside 200–299 becomes an error naming the status code.
    if res.statusCode < 200 || res.statusCode >= 300 then Left(s"Skills.sh HTTP ${res.statusCode}")
    else
      val installed = installedSources(workspaceRoot)
      parse(res.body) match
        case Left(err) => Left(err.getMessage)
        case Right(json) =>
          // Accepts a bare array or an object with a "results" or "skills" array; any other shape
          // gives zero items rather than an error.
          val arr = json.asArray.orElse(json.hcursor.get[Vector[Json]]("results").toOption).orElse(json.hcursor.get[Vector[Json]]("skills").toOption).getOrElse(Vector.empty)
          val items = arr.flatMap { j =>
            val c = j.hcursor
            // Hits with neither a "source" nor a "slug" string are dropped.
            val source = c.get[String]("source").toOption.orElse(c.get[String]("slug").toOption).getOrElse("")
            if source.isEmpty then None
            else
              // Fallbacks traced for a hit holding only slug "a/b": source "a/b", skillId "a/b",
              // name "a/b", id "a/b/a/b", installs 0.
              val skillId = c.get[String]("skillId").toOption.orElse(c.get[String]("name").toOption).orElse(c.get[String]("slug").toOption).getOrElse(source)
              val name = c.get[String]("name").toOption.getOrElse(skillId)
              val id = c.get[String]("id").toOption.getOrElse(s"$source/$skillId")
              val installs = c.get[Long]("installs").toOption.orElse(c.get[Long]("downloads").toOption).getOrElse(0L)
              Some(MarketSkillItem(id, skillId, name, source, installs, installed.contains(source)))
          }
          Right((items, recommended))
  }.map {
    case Left(err) => writer.commandResult("SearchSkillMarket", err, "error", stampSession = false)
    case Right((items, recommended)) =>
      val summary = if recommended then "recommended" else s"${items.size} matches"
      writer.commandResult("SearchSkillMarket", summary, "accepted", marketSkills = Some(Json.fromValues(items.map(marketItemJson))), stampSession = false)
  }.recover { case e: Throwable => writer.commandResult("SearchSkillMarket", e.getMessage, "error", stampSession = false) }

/**
 * Runs npx skills add <owner/repo> -y, adding -g for any scope but project, waits up to 120 s, and
 * on success records the newly added folders in that scope's lock file.
 */
def installSkillFromMarketCmd(
    source: String,
    scope: String,
    workspaceRoot: Path,
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = bridgeReplyEc(dispatchers)
  Future {
    SourcePattern.findFirstIn(source.trim) match
      case None => Left("source must be owner/repo")
      case Some(src) =>
        val global = normalizeScope(scope) != "project"
        val args = List("skills", "add", src, "-y") ++ (if global then List("-g") else Nil)
        val root = skillsRoot(scope, workspaceRoot)
        // Root entries are listed before the install, so folders that already existed are not
        // attributed to this source.
        val present =
          if !Files.isDirectory(root) then Set.empty[String]
          else Using.resource(Files.list(root))(_.iterator().asScala.map(_.getFileName.toString).toSet)
        val pb = new ProcessBuilder(("npx" :: args)*)
        // Project installs run with the workspace as working directory; global ones keep the
        // bridge's own.
        if !global then pb.directory(workspaceRoot.toFile)
        // Merging stderr into stdout puts all the output in the one log file.
        pb.redirectErrorStream(true)
        val log = Files.createTempFile("npx-skills", ".log")
        pb.redirectOutput(log.toFile)
        val proc = pb.start()
        // The output goes to a file, so the 120 s wait holds even when the child keeps its output
        // open; a child still running then is killed.
        val finished = proc.waitFor(120, TimeUnit.SECONDS)
        if !finished then proc.destroyForcibly()
        // The log is deleted even when reading it throws.
        val out = try Files.readString(log) finally Files.deleteIfExists(log)
        // exitValue is asked only after a completed wait; a child that timed out and was killed
        // counts as failed.
        val exited = finished && proc.exitValue() == 0
        // The error reply carries at most 2000 characters of output, or a fixed message when there
        // was none.
        if !exited then Left(if out.nonEmpty then out.take(2000) else "npx skills add failed")
        else
          // Only the skill directories that this install added are attributed to src.
          updateLockAfterInstall(root, src, present)
          Right((src, out.take(500)))
  }.map {
    case Left(err) => writer.commandResult("InstallSkillFromMarket", err, "error", stampSession = false)
    case Right((src, _)) =>
      writer.commandResult("InstallSkillFromMarket", s"installed $src", "accepted", stampSession = false)
      writer.skillsChanged(src)
  }.recover { case e: Throwable => writer.commandResult("InstallSkillFromMarket", e.getMessage, "error", stampSession = false) }

/**
 * Same lookup, folder removal and lock cleanup as deleteSkillCmd in the chosen scope root,
 * reported under its own command name.
 */
def uninstallSkillFromMarketCmd(
    name: String,
    scope: String,
    workspaceRoot: Path,
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  given ExecutionContext = bridgeReplyEc(dispatchers)
  Future {
    val slug = name.trim
    val root = skillsRoot(scope, workspaceRoot)
    val entry = ExternalSkills.at(root, if normalizeScope(scope) == "project" then SkillScope.Project else SkillScope.User)
      .find(_.name.equalsIgnoreCase(slug))
    entry match
      case None => Left(s"skill not found: $slug")
      case Some(e) =>
        val dir = e.path.getParent
        deleteRecursive(dir)
        removeLockEntry(root, dir.getFileName.toString)
        Right(slug)
  }.map {
    case Left(err) => writer.commandResult("UninstallSkillFromMarket", err, "error", stampSession = false)
    case Right(slug) =>
      writer.commandResult("UninstallSkillFromMarket", s"uninstalled $slug", "accepted", stampSession = false)
      writer.skillsChanged(slug)
  }.recover { case e: Throwable => writer.commandResult("UninstallSkillFromMarket", e.getMessage, "error", stampSession = false) }

// Execution context on which bridge command replies are produced.
def bridgeReplyEc(d: RuntimeDispatchers): ExecutionContext =
  BridgeReply.wrapping(d.bridge.commands)

/**
 * Builds the reply list from the catalog's skill index over the default user roots, the workspace
 * .agents/skills folder and the current builtin projection, joining each entry with its scope's
 * lock file and the disabled set.
 */
def skillItems(workspaceRoot: Path, disabled: Set[String]): Vector[SkillItem] =
  val ctx = SkillDiscoveryCtx(
    SkillDiscoveryCtx.defaultUserRoots,
    Some(workspaceRoot.resolve(".agents").resolve("skills")),
    true,
    BuiltinSkillProjection.current
  )
  val entries = AgentCatalog.skillIndex(ctx)
  val locks = lockMaps(workspaceRoot)
  entries.map { e =>
    val scope = scopeWire(e.scope)
    val dirName = Option(e.path.getParent).map(_.getFileName.toString)
    // Lock lookups go by wire scope and folder name; lockMaps holds no "builtin" map, so builtin
    // entries never get a lock entry.
    val lock = dirName.flatMap(d => locks.get(scope).flatMap(_.get(d)))
    // Precedence is builtin first, then market when a lock entry exists, else local.
    val source =
      if e.scope == SkillScope.Builtin then "builtin"
      else if lock.isDefined then "market"
      else "local"
    // Same "scope:name" form that setSkillEnabledCmd stores in the disabled list.
    val key = s"$scope:${e.name}"
    SkillItem(
      name = e.name,
      description = e.description,
      scope = scope,
      source = source,
      marketId = lock.flatMap(_.marketId),
      enabled = !disabled.contains(key),
      location = e.diskLocation,
      dirName = dirName
    )
  }.toVector

/**
 * Wire name for a catalog scope; any scope other than Project and Builtin is sent as "global".
 */
def scopeWire(s: SkillScope): String =
  if s == SkillScope.Project then "project"
  else if s == SkillScope.Builtin then "builtin"
  else "global"

/**
 * Ignores case and surrounding spaces; unknown or empty text becomes "global", so " Project "
 * gives "project" and "user" gives "global".
 */
def normalizeScope(scope: String): String =
  val s = scope.trim.toLowerCase
  if "project" == s then "project"
  else if "builtin" == s then "builtin"
  else "global"

/**
 * Only project scope uses the workspace; global and builtin both resolve to <home>/.agents/skills.
 */
def skillsRoot(scope: String, workspaceRoot: Path): Path =
  if normalizeScope(scope) == "project" then workspaceRoot.resolve(".agents").resolve("skills")
  else Path.of(System.getProperty("user.home")).resolve(".agents").resolve("skills")

/**
 * Example: "  /My Skill!  " trims, loses the leading slash, lowercases to "my skill!", turns the
 * run " " and "!" into hyphens ("my-skill-"), strips edge hyphens to "my-skill", then is cut to 64
 * characters.
 */
def slugify(name: String): String =
  name.trim.stripPrefix("/").toLowerCase
    .replaceAll("[^a-z0-9._-]+", "-")
    .replaceAll("^-+|-+$", "")
    .take(64)

/**
 * Builds front matter between --- lines with name and description, then a body; only "commit" and
 * "review" (after trimming) pick preset text, and anything else gets generic text.
 */
def skillTemplate(name: String, template: Option[String]): String =
  val desc = template.map(_.trim).filter(_.nonEmpty) match
    case Some("commit") => "Help draft a clear git commit message."
    case Some("review") => "Review code changes against standards and the PRD."
    case _ => s"Skill $name"
  val body = template.map(_.trim).filter(_.nonEmpty) match
    case Some("commit") => "When asked to commit, summarize the diff, propose a concise subject, and list files touched."
    case Some("review") => "Review the current change for correctness, style, and missing tests. Be specific."
    case _ => "Describe what this skill should do when invoked."
  s"---\nname: $name\ndescription: $desc\n---\n\n$body\n"

/**
 * A None option is encoded as JSON null.
 */
def skillItemJson(s: SkillItem): Json =
  obj(
    "name" -> s.name.asJson,
    "description" -> s.description.asJson,
    "scope" -> s.scope.asJson,
    "source" -> s.source.asJson,
    "marketId" -> s.marketId.asJson,
    "enabled" -> s.enabled.asJson,
    "location" -> s.location.asJson,
    "dirName" -> s.dirName.asJson
  )

def marketItemJson(m: MarketSkillItem): Json =
  obj(
    "id" -> m.id.asJson,
    "skillId" -> m.skillId.asJson,
    "name" -> m.name.asJson,
    "source" -> m.source.asJson,
    "installs" -> m.installs.asJson,
    "isInstalled" -> m.isInstalled.asJson
  )

/**
 * Both scopes' lock maps keyed by wire scope, read from disk again on every call.
 */
def lockMaps(workspaceRoot: Path): Map[String, Map[String, LockEntry]] =
  Map(
    "global" -> readLock(skillsRoot("global", workspaceRoot)),
    "project" -> readLock(skillsRoot("project", workspaceRoot))
  )

/**
 * A missing file, unparseable JSON or no "skills" object gives an empty map; entries without a
 * string source are skipped, and a missing installedAt becomes an empty string.
 */
def readLock(root: Path): Map[String, LockEntry] =
  val f = root.resolve(LockFileName)
  if !Files.isRegularFile(f) then Map.empty
  else
    parse(Files.readString(f)).toOption
      .flatMap(_.hcursor.downField("skills").focus.flatMap(_.asObject))
      .map { obj =>
        obj.toMap.flatMap { case (dir, json) =>
          val c = json.hcursor
          c.get[String]("source").toOption.map { src =>
            dir -> LockEntry(
              src,
              c.get[String]("marketId").toOption,
              c.get[String]("installedAt").toOption.getOrElse("")
            )
          }
        }
      }
      .getOrElse(Map.empty)

/**
 * Rewrites the whole file with version 1; a None marketId is written as null, which readLock reads
 * back as None.
 */
def writeLock(root: Path, skills: Map[String, LockEntry]): Unit =
  Files.createDirectories(root)
  val json = obj(
    "version" -> io.circe.Json.fromInt(1),
    "skills" -> obj(skills.toList.map { case (s, entry) =>
      s -> obj(
        "source" -> entry.source.asJson,
        "marketId" -> entry.marketId.asJson,
        "installedAt" -> entry.installedAt.asJson
      )
    }*)
  )
  Files.writeString(root.resolve(LockFileName), json.spaces2, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)

/**
 * Writes only when the key exists, so removing an untracked skill never creates a lock file.
 */
def removeLockEntry(root: Path, dirName: String): Unit =
  val cur = readLock(root)
  if cur.contains(dirName) then writeLock(root, cur - dirName)

// Records every skill directory not yet in the lock file, nor `present` before the install, as
// installed from `source`.
def updateLockAfterInstall(root: Path, source: String, present: Set[String]): Unit =
  val before = readLock(root)
  // Only subfolders holding a regular SKILL.md count as skills.
  val dirs =
    if !Files.isDirectory(root) then Nil
    else Using.resource(Files.list(root))(_.iterator().asScala.toList)
      .filter(p => Files.isDirectory(p) && Files.isRegularFile(p.resolve("SKILL.md")))
      .map(_.getFileName.toString)
  // Example: present {a}, lock {a}, folders {a, b} after installing "acme/tools" adds b with
  // source "acme/tools" and marketId "acme/tools/b".
  val unlocked = dirs.filterNot(d => before.contains(d) || present.contains(d))
  val now = Instant.now().toString
  val added =
    // With nothing new the file is still rewritten, which creates it when it was absent.
    if unlocked.isEmpty then before
    else before ++ unlocked.map(d => d -> LockEntry(source, Some(s"$source/$d"), now))
  writeLock(root, added)

/**
 * Union of sources across both scopes' lock files; search compares hit sources against it.
 */
def installedSources(workspaceRoot: Path): Set[String] =
  lockMaps(workspaceRoot).values.flatMap(_.values.map(_.source)).toSet

def deleteRecursive(p: Path): Unit =
  // Children are removed first so the directory is empty when it is deleted. A link is removed
  // itself and not followed, so nothing outside the directory is deleted.
  if Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) then
    Using.resource(Files.list(p))(_.iterator().asScala.toList).foreach(deleteRecursive)
  Files.deleteIfExists(p)

/**
 * Missing settings, no skills object or a non-list disabled field give an empty set.
 */
def disabledKeys(
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    dispatchers: RuntimeDispatchers
)(using ExecutionContext): Future[Set[String]] =
  metaGetPlugins(tenantId, appId, system, dispatchers).map { doc =>
    doc.hcursor.downField("skills").get[List[String]]("disabled").getOrElse(Nil).toSet
  }

/**
 * Asks the meta shard for the tenant and app (absent or empty ids fall back to the defaults) for
 * its global settings and returns the "plugins" payload, or an empty object when that is absent or
 * unparseable; a Left reply or a 15 s ask timeout fails the future.
 */
def metaGetPlugins(
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    dispatchers: RuntimeDispatchers
)(using ExecutionContext): Future[Json] =
  given Timeout = Timeout(15.seconds)
  given Scheduler = system.scheduler
  MetaShard.ref(
    system,
    tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant),
    appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
  ).ask[Either[String, Vector[MetaEntity.SettingItem]]](replyTo =>
    MetaEntity.Cmd.GetSettings("global", None, replyTo)
  ).map {
    case Right(items) =>
      items.find(_.namespace == "plugins")
        .flatMap(i => parse(i.payloadJson).toOption)
        .getOrElse(obj())
    case Left(err) => throw new RuntimeException(err)
  }

/**
 * Sends patchJson to the "plugins" namespace of the same shard entity; a Left reply fails the
 * future, so the caller's recover reports it.
 */
def metaPatchPlugins(
    patchJson: String,
    tenantId: Option[String],
    appId: Option[String],
    system: ActorSystem[?],
    dispatchers: RuntimeDispatchers
)(using ExecutionContext): Future[Unit] =
  given Timeout = Timeout(15.seconds)
  given Scheduler = system.scheduler
  MetaShard.ref(
    system,
    tenantId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultTenant),
    appId.filter(_.nonEmpty).getOrElse(Tenancy.DefaultAppId)
  ).ask[Either[String, MetaEntity.SettingItem]](replyTo =>
    MetaEntity.Cmd.PatchSettings("global", None, "plugins", patchJson, Some(1), replyTo)
  ).map {
    case Left(err) => throw new RuntimeException(err)
    case Right(_) => ()
  }
