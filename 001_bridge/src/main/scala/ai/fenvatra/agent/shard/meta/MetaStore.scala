/*
 * Runs the SQL behind one tenant-and-app Meta entity: rules, projects and sessions, settings,
 * providers and their model lists, goals, teams and agents, and scheduled jobs with their firings.
 * Methods that reach the database do so inside `tx`, which awaits one `RuntimeStore` transaction
 * on the calling thread, and they go through the `RuntimeDb` helpers `update`, `rows`, `opt` and
 * `strings`. Lookups answer `Either`, with a `Left` message when a row is missing or a rule is
 * broken. Listings answer plain collections. Most writes read the row back inside the same
 * transaction, so the answer shows column defaults and timestamps filled in by the database. The
 * companion object holds the pure helpers: the next cron firing, JSON merge patch, and reading a
 * provider's model list.
 */
package ai.fenvatra.agent.shard.meta

import ai.fenvatra.agent.bridge.goal.GoalWatch
import ai.fenvatra.agent.newId
import ai.fenvatra.agent.ops.AgentDeclaration
import ai.fenvatra.agent.runtime.db.{Tenancy, defaultProjectRoot}
import ai.fenvatra.agent.shard.RuntimeDb.{OpenRunIn, OpenRunStatuses, opt, rows, strings, teamMembers, update}
import ai.fenvatra.agent.shard.RuntimeStore
import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import io.circe.syntax.*
import io.circe.{Json, JsonObject, parser}

import java.nio.file.Paths
import java.sql.{Connection, ResultSet}
import java.time.{Instant, OffsetDateTime, ZoneId, ZoneOffset, ZonedDateTime}
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext}
import scala.jdk.OptionConverters.*
import scala.util.Try

import MetaEntity.*

/**
 * The SQL of the Meta entity of one tenant and app. Each method runs in one transaction on the
 * calling thread (the entity's), with every value bound as a parameter. A missing row answers
 * `Left("<kind> <id> not found")`.
 */
private[meta] final class MetaStore(store: RuntimeStore, tenantId: String, appId: String):

  // `parasitic` runs the transaction on this thread, so the future is complete when it returns.
  private def tx[A](f: Connection => A): A =
    // If `f` or the commit fails, `Await.result` rethrows the exception instead of turning it into
    // a `Left`. Only the checks written as `Either` give `Left` answers.
    Await.result(store.inTransaction(ExecutionContext.parasitic)(f), Duration.Inf)

  /**
   * Each call reads the clock again. So two calls in one statement, as in `confirmGoal`, can
   * differ slightly.
   */
  private def now: OffsetDateTime = Instant.now().atOffset(ZoneOffset.UTC)
  /**
   * Reads a timestamp column as an `OffsetDateTime` and renders its instant as an ISO-8601 UTC
   * string ending in `Z`. A SQL NULL gives `None`.
   */
  private def iso(rs: ResultSet, col: Int): Option[String] =
    Option(rs.getObject(col, classOf[OffsetDateTime])).map(_.toInstant.toString)
  /**
   * Turns the `Option` from a single-row lookup into the shared not-found error. For example, a
   * missing goal `g1` gives `Left("goal g1 not found")`.
   */
  private def found[A](kind: String, id: String)(row: Option[A]): Either[String, A] = row.toRight(s"$kind $id not found")
  /**
   * Judges an UPDATE or DELETE by its affected-row count. With zero rows the id did not match in
   * this tenant and app, so the answer is the not-found `Left`. Any positive count answers `done`.
   */
  private def changed(kind: String, id: String, done: String)(n: Int): Either[String, String] =
    if n > 0 then Right(done) else Left(s"$kind $id not found")
  /**
   * Fails in two ways. Text that is not JSON gives `invalid <what>: <parser message>`. Valid JSON
   * that is not an object, such as `[1]`, gives `invalid <what>: not an object`.
   */
  private def parseObject(what: String, text: String): Either[String, JsonObject] =
    parser.parse(text).left.map(e => s"invalid $what: ${e.getMessage}").flatMap(_.asObject.toRight(s"invalid $what: not an object"))

  // ---- rules ---------------------------------------------------------------------------------

  private val RuleCols = "id, scope, project_id, text, enabled, created_at"
  /**
   * Column positions follow `RuleCols`. `project_id` is nullable and read through `opt`. `enabled`
   * and `created_at` come from the stored row.
   */
  private def rule(rs: ResultSet) = RuleItem(rs.getString(1), rs.getString(2), opt(rs, 3), rs.getString(4), rs.getBoolean(5), iso(rs, 6))

  def addRule(scope: String, projectId: Option[String], text: String): Either[String, RuleItem] =
    // Blank text is refused before any transaction opens. Only the trimmed text is stored.
    if text.trim.isEmpty then Left("rule text is empty")
    else tx { c =>
      // The insert leaves out `enabled` and `created_at`, so they take column defaults. That is
      // why the row is read back below instead of being built in memory.
      val id = newId
      update(c, "INSERT INTO rules (id, tenant_id, app_id, scope, project_id, text) VALUES (?, ?, ?, ?, ?, ?)",
        id, tenantId, appId, scope, projectId.orNull, text.trim)
      // `.head` cannot fail here, because the row was inserted a moment earlier in the same
      // transaction.
      Right(rows(c, s"SELECT $RuleCols FROM rules WHERE id = ?", id)(rule).head)
    }

  def removeRule(id: String): Either[String, String] =
    // The tenant and app are part of the filter, so an id that belongs to another tenant counts as
    // not found.
    tx(c => changed("rule", id, s"removed $id")(update(c, "DELETE FROM rules WHERE id = ? AND tenant_id = ? AND app_id = ?", id, tenantId, appId)))

  def setRuleEnabled(id: String, enabled: Boolean): Either[String, String] =
    // Answers only a confirmation message, not the updated rule.
    tx(c => changed("rule", id, s"$id enabled=$enabled")(
      update(c, "UPDATE rules SET enabled = ? WHERE id = ? AND tenant_id = ? AND app_id = ?", enabled, id, tenantId, appId)))

  /** Rules of `scope` (any when `None`); with a project, its rules and the global ones. */
  def listRules(scope: Option[String], projectId: Option[String]): Vector[RuleItem] =
    // Each optional filter is bound twice. When it is `None`, the NULL makes `CAST(? AS VARCHAR)
    // IS NULL` true and the condition drops out; the cast gives the untyped parameter a type. With
    // project `p`, rows of `p` and rows of scope `global` match. With scope `project` also given,
    // the scope test then drops the global rows.
    tx(c => rows(c, s"SELECT $RuleCols FROM rules WHERE tenant_id = ? AND app_id = ? AND (CAST(? AS VARCHAR) IS NULL OR scope = ?) " +
      "AND (CAST(? AS VARCHAR) IS NULL OR project_id = ? OR scope = 'global') ORDER BY created_at, id",
      tenantId, appId, scope.orNull, scope.orNull, projectId.orNull, projectId.orNull)(rule))

  // ---- projects and sessions -----------------------------------------------------------------

  private val ProjectCols = "id, project_type, display_name, status, is_default, settings_json, root_path, path_hash"
  private def project(rs: ResultSet): ProjectSummary =
    // A workspace exists only when `path_hash` (column 8) is set. Its id is the hash and its kind
    // is `local`. Its name is the last segment of `root_path`, falling back to the hash when there
    // is no root; a root of `/home/u/app` gives `app`.
    val workspace = opt(rs, 8).map(hash =>
      ProjectWorkspace(hash, "local", opt(rs, 7).map(r => Paths.get(r).getFileName.toString).getOrElse(hash), opt(rs, 7), Some(hash)))
    // A NULL or unparseable `settings_json` becomes an empty JSON object, so a bad stored value
    // never fails the listing.
    ProjectSummary(rs.getString(1), rs.getString(2), opt(rs, 3), rs.getString(4), rs.getBoolean(5),
      opt(rs, 6).flatMap(parser.parse(_).toOption).getOrElse(Json.obj()), workspace)

  /** The default project, rooted at `~/.fast/.default_project`, exists in every tenant and app. */
  private def ensureDefault(c: Connection): Unit =
    // Checks for the row and then inserts it, inside the caller's transaction. It runs before
    // project lookups and listings, so the default project appears even for a tenant that has
    // never written one.
    if rows(c, "SELECT 1 FROM projects WHERE tenant_id = ? AND app_id = ? AND id = ?", tenantId, appId, Tenancy.DefaultProjectId)(_ => ()).isEmpty then
      val root = defaultProjectRoot
      // Only this insert sets `is_default` to TRUE. The root and its `pathHash` come from
      // `defaultProjectRoot`.
      update(c, "INSERT INTO projects (id, tenant_id, app_id, project_type, display_name, is_default, root_path, path_hash) " +
        "VALUES (?, ?, ?, ?, ?, TRUE, ?, ?)", Tenancy.DefaultProjectId, tenantId, appId, "default", "Default", root.toString, pathHash(root))

  private def projectRow(c: Connection, id: String): Option[ProjectSummary] =
    // Running `ensureDefault` first means a lookup of `Tenancy.DefaultProjectId` always finds a
    // row.
    ensureDefault(c)
    rows(c, s"SELECT $ProjectCols FROM projects WHERE tenant_id = ? AND app_id = ? AND id = ?", tenantId, appId, id)(project).headOption

  def workspaceMeta(): WorkspaceMeta = tx { c =>
    ensureDefault(c)
    // The default project sorts first, because `is_default DESC` puts TRUE ahead. The rest follow
    // in creation order, with id breaking ties.
    val projects = rows(c, s"SELECT $ProjectCols FROM projects WHERE tenant_id = ? AND app_id = ? ORDER BY is_default DESC, created_at, id",
      tenantId, appId)(project)
    // Deleted sessions are left out. The rest are newest-updated first.
    val sessions = rows(c, "SELECT project_id, id, title, status, updated_at, workspace_id, startup_mode FROM sessions " +
      "WHERE tenant_id = ? AND app_id = ? AND status <> 'deleted' ORDER BY updated_at DESC, id", tenantId, appId) { rs =>
      // Each session is paired with its project id so it can be grouped below. A NULL `updated_at`
      // becomes an empty string.
      rs.getString(1) -> SessionSummary(rs.getString(2), opt(rs, 3), rs.getString(4), iso(rs, 5).getOrElse(""), opt(rs, 6), opt(rs, 7))
    }
    // `groupMap` keeps the query's newest-first order within each project. A project with no live
    // sessions has no key in the map at all, not an empty list.
    WorkspaceMeta(tenantId, appId, projects, sessions.groupMap(_._1)(_._2))
  }

  /** Creates the project rooted at `rootPath`, or reuses the one that already has that root. */
  def createProject(projectType: String, rootPath: Option[String], displayName: Option[String]): Either[String, CreateProjectResult] =
    // The path is made absolute and normalized, so `./a/../b` and `b` resolve to the same root.
    // That gives one hash for both spellings.
    val root = rootPath.map(p => Paths.get(p).toAbsolutePath.normalize)
    // Compared as a `Path` before any transaction opens. Claiming the default project's root is
    // refused outright.
    if root.contains(defaultProjectRoot) then Left(s"$defaultProjectRoot belongs to the default project")
    else tx { c =>
      ensureDefault(c)
      val hash = root.map(pathHash)
      // Without a `rootPath` there is no hash and no lookup, so every call without a root creates
      // a new project.
      val existing = hash.toVector.flatMap(h =>
        rows(c, "SELECT id FROM projects WHERE tenant_id = ? AND app_id = ? AND path_hash = ?", tenantId, appId, h)(_.getString(1)))
      existing.headOption match
        // An existing project with the same root hash is answered with `reused = true`. Its type
        // and name are left untouched.
        case Some(id) => Right(CreateProjectResult(id, hash, hash, reused = true))
        case None =>
          val id = newId
          update(c, "INSERT INTO projects (id, tenant_id, app_id, project_type, display_name, root_path, path_hash) VALUES (?, ?, ?, ?, ?, ?, ?)",
            id, tenantId, appId, projectType, displayName.orElse(root.map(_.getFileName.toString)).orNull,
            root.map(_.toString).orNull, hash.orNull)
          Right(CreateProjectResult(id, hash, hash, reused = false))
    }

  /** Sets `column` (`status` or `display_name`) of a project. */
  def setProject(id: String, column: String, value: String): Either[String, String] =
    tx { c =>
      ensureDefault(c)
      // Only `value` is bound as a parameter. `column` is spliced into the SQL text, so it must be
      // one of the two columns named above.
      changed("project", id, s"$id $column=$value")(update(c,
        s"UPDATE projects SET $column = ?, updated_at = ? WHERE tenant_id = ? AND app_id = ? AND id = ?", value, now, tenantId, appId, id))
    }

  /** A new session of the project, bound to `workspaceId` or else to the project's workspace, with its owner agent id. */
  def createSession(projectId: String, title: Option[String], startupMode: Option[String], workspaceId: Option[String]): Either[String, CreateSessionResult] =
    tx { c =>
      // An unknown project gives `Left("project <id> not found")`, and nothing is inserted.
      found("project", projectId)(projectRow(c, projectId)).map { p =>
        // Two fresh ids are made: one for the session, one recorded as its owner agent id. No
        // `agents` row is created here.
        val (id, owner) = (newId, newId)
        // An empty `workspaceId` counts as absent. The fallback is the project's workspace, which
        // is its path hash. A project without a root leaves the session with no workspace.
        val workspace = workspaceId.filter(_.nonEmpty).orElse(p.workspace.map(_.id))
        update(c, "INSERT INTO sessions (id, tenant_id, app_id, project_id, workspace_id, title, startup_mode, owner_agent_id) " +
          "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id, tenantId, appId, projectId, workspace.orNull, title.orNull, startupMode.orNull, owner)
        CreateSessionResult(id, projectId, workspace, owner)
      }
    }

  /** Binds the session to the workspace of `hash`; answers the session's owner agent id. */
  def bindSessionWorkspace(sessionId: String, hash: String): Either[String, Option[String]] =
    tx { c =>
      // The done text is empty because only success matters. On success the owner agent id is read
      // back, and it may be `None` when the column is NULL.
      changed("session", sessionId, "")(update(c, "UPDATE sessions SET workspace_id = ?, updated_at = ? WHERE id = ? AND tenant_id = ?",
        hash, now, sessionId, tenantId)).map(_ =>
        rows(c, "SELECT owner_agent_id FROM sessions WHERE id = ?", sessionId)(opt(_, 1)).head)
    }

  /** Sets `column` (`title`, `summary` or `status`) of a session. */
  def setSession(sessionId: String, column: String, value: String): Either[String, String] =
    // As in `setProject`, `column` becomes part of the SQL text and only `value` is bound.
    tx(c => changed("session", sessionId, s"$sessionId $column updated")(update(c,
      s"UPDATE sessions SET $column = ?, updated_at = ? WHERE id = ? AND tenant_id = ?", value, now, sessionId, tenantId)))

  // ---- settings ------------------------------------------------------------------------------

  private def setting(rs: ResultSet) =
    // Positions follow `SettingCols`. `source` is the only nullable column read through `opt`.
    SettingItem(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5), iso(rs, 6), opt(rs, 7))
  private val SettingCols = "scope, scope_id, namespace, payload_json, schema_version, updated_at, source"

  def settings(scope: String, scopeId: Option[String]): Vector[SettingItem] =
    // A missing `scopeId` is matched as the empty string. `patchSettings` stores it the same way,
    // so reads and writes agree on the key.
    tx(c => rows(c, s"SELECT $SettingCols FROM settings WHERE tenant_id = ? AND app_id = ? AND scope = ? AND scope_id = ? ORDER BY namespace",
      tenantId, appId, scope, scopeId.getOrElse(""))(setting))

  /** Merges `patchJson` (a JSON merge patch: `null` removes a key) into the namespace's stored object. */
  def patchSettings(scope: String, scopeId: Option[String], namespace: String, patchJson: String, schemaVersion: Option[Int]): Either[String, SettingItem] =
    // The patch is parsed before the transaction opens. Invalid JSON, or JSON that is not an
    // object, gives a `Left` without touching the database.
    parseObject("patchJson", patchJson).map { patch =>
      tx { c =>
        val sid = scopeId.getOrElse("")
        // This five-part key is reused for the lookup, the upsert and the read-back, so all three
        // address the same row.
        val key = Seq(tenantId, appId, scope, sid, namespace)
        val old = rows(c, s"SELECT $SettingCols FROM settings WHERE tenant_id = ? AND app_id = ? AND scope = ? AND scope_id = ? AND namespace = ?",
          key*)(setting).headOption
        // If there is no stored row, or its payload is not a JSON object, the merge starts from an
        // empty object.
        val base = old.flatMap(o => parser.parse(o.payloadJson).toOption.flatMap(_.asObject)).getOrElse(JsonObject.empty)
        // For example, stored `{"a":1,"b":{"c":2}}` patched with `{"b":{"c":null,"d":3},"e":4}`
        // gives `{"a":1,"b":{"d":3},"e":4}`.
        val payload = MetaStore.mergePatch(Json.fromJsonObject(base), Json.fromJsonObject(patch)).noSpaces
        // The version is chosen in order: the one given, else the stored one, else 1.
        val version = schemaVersion.orElse(old.map(_.schemaVersion)).getOrElse(1)
        // An upsert on the five-column key: it inserts a new namespace or overwrites the existing
        // row. Each patch marks `source` as `user`.
        update(c, "MERGE INTO settings (tenant_id, app_id, scope, scope_id, namespace, payload_json, schema_version, source, updated_at) " +
          "KEY (tenant_id, app_id, scope, scope_id, namespace) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", (key ++ Seq(payload, version, "user", now))*)
        rows(c, s"SELECT $SettingCols FROM settings WHERE tenant_id = ? AND app_id = ? AND scope = ? AND scope_id = ? AND namespace = ?",
          key*)(setting).head
      }
    }

  // ---- providers -----------------------------------------------------------------------------

  private val ProviderCols = "id, kind, vendor, name, base_url, status, status_detail, credential, enabled, meta_json, models_json, updated_at"
  private def provider(rs: ResultSet): ProviderItem =
    // `modelCount` counts the object entries of the model list. The enabled count skips entries
    // whose `enabled` is explicitly false.
    val models = MetaStore.models(opt(rs, 11))
    // The credential is answered masked, as its last four characters: `sk-abcd1234` gives `1234`.
    // An empty credential gives `None`.
    ProviderItem(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), opt(rs, 5), opt(rs, 6), opt(rs, 7),
      opt(rs, 8).filter(_.nonEmpty).map(_.takeRight(4)), models.size, models.count(MetaStore.modelEnabled), rs.getBoolean(9),
      opt(rs, 10), opt(rs, 11), iso(rs, 12))
  private def providerRow(c: Connection, id: String): Option[ProviderItem] =
    // Scoped by tenant and app, like every provider read in this class.
    rows(c, s"SELECT $ProviderCols FROM providers WHERE id = ? AND tenant_id = ? AND app_id = ?", id, tenantId, appId)(provider).headOption

  def providers(): Vector[ProviderItem] =
    tx(c => rows(c, s"SELECT $ProviderCols FROM providers WHERE tenant_id = ? AND app_id = ? ORDER BY name, id", tenantId, appId)(provider))

  /** Updates the provider `id` (given fields only) or, without an id, adds one. */
  def upsertProvider(id: Option[String], presetKey: Option[String], name: String, baseUrl: Option[String], kind: Option[String],
      metaJson: Option[String], credential: Option[String], seedModelsJson: Option[String]): Either[String, ProviderItem] =
    // Both JSON inputs are checked before the transaction, and `metaJson` is checked first.
    // `metaJson` only has to parse; any JSON value is accepted.
    val invalid = metaJson.flatMap(parser.parse(_).left.toOption.map(e => s"invalid metaJson: ${e.getMessage}"))
      .orElse(seedModelsJson.flatMap(s => parser.parse(s).toOption.flatMap(_.asArray).fold(Some("invalid seedModelsJson: not an array"))(_ => None)))
    invalid.toLeft(()).flatMap { _ =>
      tx { c =>
        id match
          // Updating an unknown id gives the not-found `Left`, and nothing is written.
          case Some(pid) =>
            found("provider", pid)(providerRow(c, pid)).map { old =>
              // `name` is always replaced. Every other field uses `COALESCE`, so a `None` keeps
              // the stored value.
              update(c, "UPDATE providers SET name = ?, vendor = COALESCE(?, vendor), base_url = COALESCE(?, base_url), kind = COALESCE(?, kind), " +
                "meta_json = COALESCE(?, meta_json), credential = COALESCE(?, credential), updated_at = ? WHERE id = ?",
                name, presetKey.orNull, baseUrl.orNull, kind.orNull, metaJson.orNull, credential.orNull, now, pid)
              // Seed models are written only when the provider had no model entries. An existing
              // list is never overwritten by a seed.
              if old.modelCount == 0 then seedModelsJson.foreach(s => update(c, "UPDATE providers SET models_json = ? WHERE id = ?", s, pid))
              // `.get` is sound, because the row was found earlier in this transaction.
              providerRow(c, pid).get
            }
          case None =>
            val pid = newId
            // A new provider defaults to kind `openai_compatible` and vendor `custom`. Its status
            // and `enabled` come from column defaults.
            update(c, "INSERT INTO providers (id, tenant_id, app_id, kind, vendor, name, base_url, credential, meta_json, models_json) " +
              "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", pid, tenantId, appId, kind.getOrElse("openai_compatible"),
              presetKey.getOrElse("custom"), name, baseUrl.orNull, credential.orNull, metaJson.orNull, seedModelsJson.orNull)
            Right(providerRow(c, pid).get)
      }
    }

  def deleteProvider(id: String): Either[String, Unit] =
    // A missing id is reported through the zero affected-row count.
    tx(c => changed("provider", id, "")(update(c, "DELETE FROM providers WHERE id = ? AND tenant_id = ? AND app_id = ?", id, tenantId, appId)).map(_ => ()))

  def setProviderEnabled(id: String, enabled: Boolean): Either[String, ProviderItem] =
    tx { c =>
      // The update runs first. A missing id then shows up as the failed lookup that follows, not
      // as an error from the update.
      update(c, "UPDATE providers SET enabled = ?, updated_at = ? WHERE id = ? AND tenant_id = ? AND app_id = ?", enabled, now, id, tenantId, appId)
      found("provider", id)(providerRow(c, id))
    }

  /**
   * Patches the provider's model list with an object keyed by model id: `null` removes the model,
   * an object is merged into its entry (a new entry when the id is not listed).
   */
  def patchProviderModels(id: String, patchJson: String): Either[String, ProviderItem] =
    // An invalid patch gives a `Left` before the transaction. For example, models
    // `[{"id":"a"},{"id":"b"}]` patched with `{"a":null,"b":{"enabled":false},"c":{"label":"x"}}`
    // become `[{"id":"b","enabled":false},{"id":"c","label":"x"}]`.
    parseObject("patchJson", patchJson).flatMap { patch =>
      tx { c =>
        found("provider", id)(providerRow(c, id)).map { p =>
          val kept = MetaStore.models(p.modelsJson).flatMap { m =>
            // An entry with no string `id` is keyed as the empty string, so only a patch key of
            // `""` can reach it.
            val mid = m("id").flatMap(_.asString).getOrElse("")
            patch(mid) match
              case None => Some(m)
              case Some(v) if v.isNull => None
              // An object patch merges into the entry. A non-object value such as `true` makes
              // `mergePatch` return that value, which is not an object, so the entry is kept
              // unchanged.
              case Some(v) => Some(MetaStore.mergePatch(Json.fromJsonObject(m), v).asObject.getOrElse(m))
          }
          // These are the ids left after removals. A key whose value was null is never added back,
          // because of the `!v.isNull` test below.
          val known = kept.flatMap(_("id").flatMap(_.asString)).toSet
          // New entries are appended after the kept ones, in the patch's key order.
          val added = patch.toVector.collect { case (mid, v) if !v.isNull && !known(mid) =>
            // A new entry starts as `{"id": <key>}` and merges the value into it. A non-object
            // value falls back to just the id.
            MetaStore.mergePatch(Json.obj("id" -> mid.asJson), v).asObject.getOrElse(JsonObject("id" -> mid.asJson))
          }
          // The whole list is rewritten as compact JSON in a single update.
          update(c, "UPDATE providers SET models_json = ?, updated_at = ? WHERE id = ?", (kept ++ added).map(Json.fromJsonObject).asJson.noSpaces, now, id)
          providerRow(c, id).get
        }
      }
    }

  /** What a call to the provider's API needs: its base URL, its credential and its first enabled model. */
  def providerAccess(id: String): Either[String, ProviderApi.Access] =
    // Unlike `provider`, this reads the credential unmasked, because the caller needs it to call
    // the API.
    tx { c =>
      found("provider", id)(rows(c, "SELECT base_url, credential, models_json FROM providers WHERE id = ? AND tenant_id = ? AND app_id = ?",
        id, tenantId, appId)(rs => (opt(rs, 1), opt(rs, 2), opt(rs, 3))).headOption)
    }.flatMap {
      // A provider without a base URL cannot be called, so this case gives a `Left` instead of an
      // `Access`.
      case (None, _, _) => Left(s"provider $id has no baseUrl")
      case (Some(url), credential, models) =>
        // An empty credential becomes `None`. The model is the first enabled id in list order, or
        // `None` when no model is enabled.
        Right(ProviderApi.Access(url, credential.filter(_.nonEmpty), MetaStore.enabledModelIds(models).headOption))
    }

  /** The provider and model that serve `model` (see [[MetaEntity.Cmd.ResolveModel]]). */
  def resolveModel(model: Option[String], default: Option[String]): Either[String, ProviderApi.Access] =
    tx { c =>
      // Only enabled providers with a base URL are considered, ordered by name and then id. When
      // two providers offer the same model, the first in this order serves it.
      val offered = rows(c, "SELECT base_url, credential, models_json FROM providers WHERE tenant_id = ? AND app_id = ? AND enabled " +
        "AND base_url IS NOT NULL ORDER BY name, id", tenantId, appId) { rs =>
        (rs.getString(1), opt(rs, 2).filter(_.nonEmpty), MetaStore.enabledModelIds(opt(rs, 3)))
      }
      def serving(id: String) = offered.collectFirst { case (url, key, ids) if ids.contains(id) => ProviderApi.Access(url, key, Some(id)) }
      // An empty string and `default` both count as no request, and lead to the default branch.
      model.filter(m => m.nonEmpty && m != "default") match
        // A model that is asked for explicitly must be offered. There is no fallback to the
        // default model or to another model.
        case Some(m) => serving(m).toRight(s"no enabled provider offers model $m")
        case None =>
          // The configured default is used if some provider offers it. Otherwise the first
          // provider with at least one enabled model serves its first one. With providers `A` (no
          // enabled models) and `B` (`m1`, `m2`), and a default that nobody offers, the answer is
          // `B` with `m1`.
          default.flatMap(serving)
            .orElse(offered.collectFirst { case (url, key, id +: _) => ProviderApi.Access(url, key, Some(id)) })
            .toRight("no enabled provider with an enabled model; add one with UpsertProvider")
    }

  /** Stores the outcome of a provider test as its status: `ok`, or `error` with the reason. */
  def storeProviderTest(id: String, outcome: Try[String]): Either[String, ProviderItem] =
    tx { c =>
      // A failure with no message falls back to the exception's `toString`. On success the status
      // is `ok` and the detail is the success text.
      val (status, detail) = outcome.fold(e => ("error", Option(e.getMessage).getOrElse(e.toString)), ("ok", _))
      // The write happens before the existence check. A missing id updates nothing and is reported
      // by the lookup.
      update(c, "UPDATE providers SET status = ?, status_detail = ?, updated_at = ? WHERE id = ?", status, detail, now, id)
      found("provider", id)(providerRow(c, id))
    }

  // ---- goals ---------------------------------------------------------------------------------

  private val GoalCols = "id, status, name, statement, acceptance, origin_session_id, control_session_id, team_id, project_id, " +
    "current_step_ids, active_run_ids, confirmed_at, created_at, result_summary, escalate_actions, workflow_snapshot, budget_json, " +
    "loop_agent_id, progress_json"
  private def goal(rs: ResultSet) =
    // A NULL `project_id` or `created_at` becomes an empty string. The array columns are read
    // through `strings`.
    GoalItem(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), opt(rs, 5), rs.getString(6), opt(rs, 7),
      rs.getString(8), opt(rs, 9).getOrElse(""), strings(rs, 10), strings(rs, 11), iso(rs, 12), iso(rs, 13).getOrElse(""),
      opt(rs, 14), strings(rs, 15), opt(rs, 16), opt(rs, 17), opt(rs, 18), opt(rs, 19))
  private def goalRow(c: Connection, id: String): Option[GoalItem] =
    rows(c, s"SELECT $GoalCols FROM goals WHERE id = ? AND tenant_id = ? AND app_id = ?", id, tenantId, appId)(goal).headOption

  def goals(projectId: Option[String], status: Option[String], originSessionId: Option[String]): Vector[GoalItem] =
    // Each optional filter uses the same bound-twice NULL test as `listRules`.
    tx(c => rows(c, s"SELECT $GoalCols FROM goals WHERE tenant_id = ? AND app_id = ? AND (CAST(? AS VARCHAR) IS NULL OR project_id = ?) " +
      "AND (CAST(? AS VARCHAR) IS NULL OR status = ?) AND (CAST(? AS VARCHAR) IS NULL OR origin_session_id = ?) ORDER BY created_at, id",
      tenantId, appId, projectId.orNull, projectId.orNull, status.orNull, status.orNull, originSessionId.orNull, originSessionId.orNull)(goal))

  def goal(id: String): Either[String, GoalItem] = tx(c => found("goal", id)(goalRow(c, id)))

  /**
   * Applies a goal patch: `name`, `statement`, `acceptance`, `teamId` (strings), `workflow` and
   * `budget` (stored as JSON text). Other keys are not goal fields and are refused.
   */
  private def applyGoalPatch(c: Connection, id: String, patchJson: String): Either[String, Unit] =
    // Unknown keys are checked before anything is written. So `{"name":"x","owner":"y"}` changes
    // nothing and answers `unknown goal field: owner`.
    parseObject("patchJson", patchJson).flatMap { patch =>
      val columns = Map("name" -> "name", "statement" -> "statement", "acceptance" -> "acceptance", "teamId" -> "team_id",
        "workflow" -> "workflow_snapshot", "budget" -> "budget_json")
      patch.keys.find(k => !columns.contains(k)).map(k => s"unknown goal field: $k").toLeft(()).map { _ =>
        // One UPDATE runs per key, each stamping `updated_at`.
        patch.toList.foreach { (k, v) =>
          // `workflow` and `budget` take any JSON value as compact text, and JSON null clears
          // them. The other keys must be JSON strings: a null, or a non-string such as `5`, binds
          // SQL NULL.
          val text = if k == "workflow" || k == "budget" then Option.when(!v.isNull)(v.noSpaces) else v.asString
          update(c, s"UPDATE goals SET ${columns(k)} = ?, updated_at = ? WHERE id = ?", text.orNull, now, id)
        }
      }
    }

  def patchGoal(id: String, patchJson: String): Either[String, GoalItem] =
    // The patch applies whatever the goal's status is. The answer is the goal as read back after
    // the patch.
    tx(c => found("goal", id)(goalRow(c, id)).flatMap(_ => applyGoalPatch(c, id, patchJson)).map(_ => goalRow(c, id).get))

  /** Confirms a goal that awaits confirmation, after applying `patchJson`. */
  def confirmGoal(id: String, patchJson: Option[String]): Either[String, GoalItem] =
    tx { c =>
      // The order matters: existence, then the status check, then the optional patch, then the
      // status change. A refused patch leaves the goal awaiting confirmation. A goal that is
      // already `running` answers `goal g1 is running, not awaiting_confirm`.
      found("goal", id)(goalRow(c, id))
        .flatMap(g => Either.cond(g.status == "awaiting_confirm", (), s"goal $id is ${g.status}, not awaiting_confirm"))
        .flatMap(_ => patchJson.fold(Right(()))(applyGoalPatch(c, id, _)))
        .map { _ =>
          // `confirmed_at` and `updated_at` each take their own `now`.
          update(c, "UPDATE goals SET status = 'confirmed', confirmed_at = ?, updated_at = ? WHERE id = ?", now, now, id)
          goalRow(c, id).get
        }
    }

  /** Deletes a goal; answers it as it was, with status `deleted`. */
  def deleteGoal(id: String): Either[String, GoalItem] =
    tx { c =>
      // The answer is built from the row read before the delete. The row no longer exists, and
      // `deleted` is only set on the copy.
      found("goal", id)(goalRow(c, id)).map { g =>
        update(c, "DELETE FROM goals WHERE id = ?", id)
        g.copy(status = "deleted")
      }
    }

  /** Answers an escalation of a blocked goal: `running` resumes it, `failed` ends it. */
  def escalate(id: String, to: String): Either[String, String] =
    tx { c =>
      // Only a `blocked` goal is accepted. The `to` value is stored as given.
      found("goal", id)(goalRow(c, id)).filterOrElse(_.status == "blocked", s"goal $id is not blocked").map { _ =>
        // Pending escalation actions are cleared along with the status change.
        update(c, "UPDATE goals SET status = ?, escalate_actions = NULL, updated_at = ? WHERE id = ?", to, now, id)
        s"goal $id $to"
      }
    }

  /** Records a goal planned in `originSessionId`, in that session's project, with status `awaiting_confirm`. */
  def createGoal(originSessionId: String, plan: GoalPlan): Either[String, GoalItem] =
    // A blank name or statement is refused before any transaction opens.
    if plan.name.trim.isEmpty || plan.statement.trim.isEmpty then Left("a goal needs a name and a statement")
    else tx { c =>
      // The team may be named by id or by name; if several match, the oldest wins. No team, or a
      // blank one, is stored as an empty team id, not as NULL.
      val team = plan.team.map(_.trim).filter(_.nonEmpty) match
        case None => Right("")
        case Some(t) =>
          rows(c, "SELECT id FROM teams WHERE tenant_id = ? AND app_id = ? AND (id = ? OR name = ?) ORDER BY created_at, id",
            tenantId, appId, t, t)(_.getString(1)).headOption.toRight(s"team $t not found")
      team.map { teamId =>
        val id = newId
        // The project is copied from the origin session by subquery. An unknown session makes the
        // subquery empty, which stores NULL; `goal` then reads that back as an empty string.
        update(c, "INSERT INTO goals (id, tenant_id, app_id, origin_session_id, project_id, team_id, name, statement, acceptance, status, " +
          "workflow_snapshot, updated_at) VALUES (?, ?, ?, ?, (SELECT project_id FROM sessions WHERE id = ?), ?, ?, ?, ?, 'awaiting_confirm', ?, ?)",
          id, tenantId, appId, originSessionId, originSessionId, teamId, plan.name.trim, plan.statement.trim,
          plan.acceptance.map(_.trim).filter(_.nonEmpty).orNull, plan.workflowJson, now)
        goalRow(c, id).get
      }
    }

  /** Stores the given fields of a goal; a goal that is passed, failed or cancelled stays as it is. */
  def updateGoal(id: String, u: GoalUpdate): Either[String, GoalItem] =
    tx { c =>
      found("goal", id)(goalRow(c, id)).flatMap { g =>
        // A status that `GoalWatch.isTerminal` accepts is refused with `goal <id> is <status>`,
        // and nothing is written.
        if GoalWatch.isTerminal(g.status) then Left(s"goal $id is ${g.status}")
        else
          // List fields are bound as SQL arrays of VARCHAR.
          def array(ids: List[String]) = c.createArrayOf("VARCHAR", ids.toArray[AnyRef])
          // Only fields given as `Some` become SET pairs. `updated_at` is always added, so the
          // statement always sets at least one column. With only `status`, the statement becomes
          // `SET status = ?, updated_at = ? WHERE id = ?`. An empty `reason` binds NULL and clears
          // it.
          val sets: List[(String, Any)] = List(
            u.status.map("status" -> _),
            u.currentStepIds.map(ids => "current_step_ids" -> array(ids)),
            u.activeRunIds.map(ids => "active_run_ids" -> array(ids)),
            u.progressJson.map("progress_json" -> _),
            u.resultSummary.map("result_summary" -> _),
            u.escalateActions.map(actions => "escalate_actions" -> array(actions)),
            u.reason.map(r => "reason" -> (if r.isEmpty then null else r))).flatten :+ ("updated_at" -> now)
          // Values bind in the same order as the generated column list, followed by the id for the
          // WHERE clause.
          update(c, s"UPDATE goals SET ${sets.map(_._1 + " = ?").mkString(", ")} WHERE id = ?", (sets.map(_._2) :+ id)*)
          Right(goalRow(c, id).get)
      }
    }

  // ---- teams and agents ----------------------------------------------------------------------

  private val TeamCols = "id, name, kind, status, project_id, workspace_id, origin_goal_id, verifier_agent_id, default_workflow_spec, description"
  private def teamRows(c: Connection, where: String, params: Any*): Vector[TeamItem] =
    // The caller's WHERE fragment and its parameters follow the tenant and app parameters, so
    // placeholders must match that order.
    rows(c, s"SELECT $TeamCols FROM teams WHERE tenant_id = ? AND app_id = ? AND $where ORDER BY created_at, id", (Seq(tenantId, appId) ++ params)*) { rs =>
      TeamItem(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), opt(rs, 5), opt(rs, 6), opt(rs, 7), opt(rs, 8),
        opt(rs, 9), opt(rs, 10), Nil)
    }.map(t => t.copy(members = teamMembers(c, t.id)))
  /**
   * Accepts only a team id; lookup by name happens only in `createGoal`.
   */
  private def teamRow(c: Connection, id: String): Either[String, TeamItem] = found("team", id)(teamRows(c, "id = ?", id).headOption)

  def teams(projectId: Option[String], status: Option[String]): Seq[TeamListItem] =
    // Uses the same bound-twice NULL test as the other listings.
    tx(c => teamRows(c, "(CAST(? AS VARCHAR) IS NULL OR project_id = ?) AND (CAST(? AS VARCHAR) IS NULL OR status = ?)",
      projectId.orNull, projectId.orNull, status.orNull, status.orNull))

  def team(id: String): Either[String, TeamItem] = tx(teamRow(_, id))

  private def addMembers(c: Connection, team: TeamItem, members: Seq[TeamMemberPlan]): Unit =
    // Each member becomes an agent in the team's project. Its list index is stored as its team
    // position, so `[x, y]` gives positions 0 and 1. No model is passed, so the model comes from
    // the member's declaration.
    members.zipWithIndex.foreach((m, i) =>
      insertAgent(c, m.name, team.projectId, None, Some(m.teamRole), Some(team.id), m.taskBrief, m.declarationJson, i))

  def createTeam(name: String, projectId: String, description: Option[String], workspaceId: Option[String],
      members: List[TeamMemberPlan]): Either[String, TeamItem] =
    tx { c =>
      val id = newId
      update(c, "INSERT INTO teams (id, tenant_id, app_id, name, kind, project_id, workspace_id, description) VALUES (?, ?, ?, ?, 'team', ?, ?, ?)",
        id, tenantId, appId, name, projectId, workspaceId.orNull, description.orNull)
      // The team is read, its members are added, and it is read again so the answer lists them.
      teamRow(c, id).map(t => addMembers(c, t, members)).flatMap(_ => teamRow(c, id))
    }

  /** Updates the given fields; new `members` replace the team's member agents. */
  def updateTeam(id: String, name: Option[String], description: Option[String], members: Option[List[TeamMemberPlan]]): Either[String, TeamItem] =
    tx { c =>
      teamRow(c, id).map { t =>
        // `COALESCE` keeps the stored name or description when the new value is `None`.
        update(c, "UPDATE teams SET name = COALESCE(?, name), description = COALESCE(?, description) WHERE id = ?", name.orNull, description.orNull, id)
        // `Some(Nil)` removes every member agent. `None` leaves members as they are. Replaced
        // members are inserted with new agent ids.
        members.foreach { ms =>
          update(c, "DELETE FROM agents WHERE team_id = ?", id)
          addMembers(c, t, ms)
        }
      }.flatMap(_ => teamRow(c, id))
    }

  def setTeamStatus(id: String, status: String): Either[String, TeamItem] =
    // The existence check comes first, so an unknown id is not-found and nothing is written.
    tx(c => teamRow(c, id).flatMap { _ => update(c, "UPDATE teams SET status = ? WHERE id = ?", status, id); teamRow(c, id) })

  /** Deletes a team with its member agents. */
  def deleteTeam(id: String): Either[String, String] =
    tx(c => teamRow(c, id).map { t =>
      // Member agents are deleted before the team row itself.
      update(c, "DELETE FROM agents WHERE team_id = ?", id)
      update(c, "DELETE FROM teams WHERE id = ?", id)
      s"deleted ${t.id}"
    })

  def saveAsTeam(sourceTeamId: String, name: Option[String]): Either[String, TeamItem] =
    tx { c =>
      teamRow(c, sourceTeamId).flatMap { src =>
        val id = newId
        // The copy is always created with kind `team`, whatever the source's kind. Without a name
        // it is called `<source name> copy`.
        update(c, "INSERT INTO teams (id, tenant_id, app_id, name, kind, project_id, workspace_id, origin_goal_id, verifier_agent_id, " +
          "default_workflow_spec, description) VALUES (?, ?, ?, ?, 'team', ?, ?, ?, ?, ?, ?)", id, tenantId, appId,
          name.getOrElse(s"${src.name} copy"), src.projectId.orNull, src.workspaceId.orNull, src.originGoalId.orNull,
          src.verifierAgentId.orNull, src.defaultWorkflowSpec.orNull, src.description.orNull)
        // Each member is copied through `copyAgent` into the new team. Their ids come from the
        // source team's member rows.
        src.members.foreach(m => copyAgent(c, m.agentId, id, None))
        teamRow(c, id)
      }
    }

  def promoteTeam(id: String, name: Option[String]): Either[String, TeamItem] =
    tx(c => teamRow(c, id).flatMap { _ =>
      // Changes the kind in place, so the team keeps its id, its members and its other fields.
      update(c, "UPDATE teams SET kind = 'team', name = COALESCE(?, name) WHERE id = ?", name.orNull, id)
      teamRow(c, id)
    })

  /**
   * `latestRunId` comes from a subquery that picks the agent's newest run by `created_at`, then
   * id. It is `None` when the agent has no runs.
   */
  private val AgentCols = "a.id, a.name, a.status, a.project_id, a.team_id, a.team_role, a.model, a.task_brief, a.declaration_json, " +
    "(SELECT r.id FROM runs r WHERE r.agent_id = a.id ORDER BY r.created_at DESC, r.id DESC LIMIT 1), a.created_at"
  private def agentItem(rs: ResultSet): AgentListItem =
    AgentListItem(rs.getString(1), rs.getString(2), rs.getString(3), opt(rs, 4), opt(rs, 5), opt(rs, 6), opt(rs, 7), opt(rs, 8),
      opt(rs, 9), opt(rs, 10), iso(rs, 11).getOrElse(""))
  private def agentRow(c: Connection, id: String): Either[String, AgentListItem] =
    // Scoped by tenant and app through the agent alias `a`.
    found("agent", id)(rows(c, s"SELECT $AgentCols FROM agents a WHERE a.id = ? AND a.tenant_id = ? AND a.app_id = ?", id, tenantId, appId)(agentItem).headOption)

  private def insertAgent(c: Connection, name: String, projectId: Option[String], model: Option[String], teamRole: Option[String],
      teamId: Option[String], taskBrief: Option[String], declarationJson: Option[String], position: Int = 0): String =
    val id = newId
    // Reads the `model` string from the declaration JSON. Text that does not parse, or a
    // declaration without that field, yields nothing.
    val declared = declarationJson.flatMap(parser.parse(_).toOption).flatMap(_.hcursor.get[String]("model").toOption)
    // An explicit `model` wins over the declaration's model. A missing declaration is built from
    // `model` through `AgentDeclaration`. Model `None` with declaration `{"model":"m1"}` stores
    // `m1`. Model `m2` with no declaration stores `m2` plus a declaration built from it.
    update(c, "INSERT INTO agents (id, tenant_id, app_id, name, project_id, team_id, team_role, model, task_brief, declaration_json, " +
      "team_position) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, tenantId, appId, name, projectId.orNull, teamId.orNull, teamRole.orNull,
      model.orElse(declared).orNull, taskBrief.orNull, declarationJson.orElse(model.map(AgentDeclaration(_).asJson.noSpaces)).orNull, position)
    id

  private def copyAgent(c: Connection, sourceId: String, teamId: String, name: Option[String]): Either[String, String] =
    // An unknown source agent gives `Left("agent <id> not found")`.
    agentRow(c, sourceId).map { a =>
      val id = insertAgent(c, name.getOrElse(a.name), a.projectId, a.model, a.teamRole, Some(teamId), a.taskBrief, a.declarationJson)
      // System prompt, max turns and team position are then copied from the source row. This
      // overwrites the position 0 that the insert wrote.
      update(c, "UPDATE agents SET system_prompt = (SELECT s.system_prompt FROM agents s WHERE s.id = ?), " +
        "max_turns = (SELECT s.max_turns FROM agents s WHERE s.id = ?), team_position = (SELECT s.team_position FROM agents s " +
        "WHERE s.id = ?) WHERE id = ?", sourceId, sourceId, sourceId, id)
      id
    }

  def agents(teamId: Option[String], includeArchived: Boolean): Vector[AgentListItem] =
    tx { c =>
      // `CAST(? AS BOOLEAN)` bound to true admits every status; bound to false it drops `archived`
      // agents.
      rows(c, s"SELECT $AgentCols FROM agents a WHERE a.tenant_id = ? AND a.app_id = ? AND (CAST(? AS VARCHAR) IS NULL OR a.team_id = ?) " +
        "AND (CAST(? AS BOOLEAN) OR a.status <> 'archived') ORDER BY a.created_at, a.id", tenantId, appId, teamId.orNull, teamId.orNull,
        includeArchived)(agentItem)
    }

  def agent(id: String): Either[String, AgentListItem] = tx(agentRow(_, id))

  def createAgent(name: String, projectId: Option[String], model: Option[String], teamRole: Option[String], teamId: Option[String],
      taskBrief: Option[String], declarationJson: Option[String]): Either[String, AgentListItem] =
    tx { c =>
      // A given team must exist in this tenant and app. Otherwise the answer is `team <id> not
      // found` and no agent is inserted.
      teamId.fold(Right(()))(teamRow(c, _).map(_ => ()))
        .flatMap(_ => agentRow(c, insertAgent(c, name, projectId, model, teamRole, teamId, taskBrief, declarationJson)))
    }

  def updateAgent(id: String, name: Option[String], model: Option[String], teamRole: Option[String], teamId: Option[String],
      taskBrief: Option[String], systemPrompt: Option[String], maxTurns: Option[Int]): Either[String, AgentListItem] =
    tx { c =>
      agentRow(c, id).flatMap { _ =>
        // Each field uses `COALESCE`, so `None` keeps the stored value. A new model also replaces
        // `declaration_json` with a fresh declaration of that model.
        update(c, "UPDATE agents SET name = COALESCE(?, name), model = COALESCE(?, model), team_role = COALESCE(?, team_role), " +
          "team_id = COALESCE(?, team_id), task_brief = COALESCE(?, task_brief), system_prompt = COALESCE(?, system_prompt), " +
          "max_turns = COALESCE(?, max_turns), declaration_json = COALESCE(?, declaration_json) WHERE id = ?",
          name.orNull, model.orNull, teamRole.orNull, teamId.orNull, taskBrief.orNull, systemPrompt.orNull,
          maxTurns.map(Int.box).orNull, model.map(AgentDeclaration(_).asJson.noSpaces).orNull, id)
        agentRow(c, id)
      }
    }

  def setAgentStatus(id: String, status: String): Either[String, AgentListItem] =
    // The agent must exist before its status is written.
    tx(c => agentRow(c, id).flatMap { _ => update(c, "UPDATE agents SET status = ? WHERE id = ?", status, id); agentRow(c, id) })

  def deleteAgent(id: String): Either[String, String] =
    // A missing id is reported through the zero affected-row count.
    tx(c => changed("agent", id, s"deleted $id")(update(c, "DELETE FROM agents WHERE id = ? AND tenant_id = ? AND app_id = ?", id, tenantId, appId)))

  def cloneAgent(sourceId: String, teamId: String, name: Option[String]): Either[String, AgentListItem] =
    // The target team is checked first, then the source agent, then the copy is read back.
    tx(c => teamRow(c, teamId).flatMap(_ => copyAgent(c, sourceId, teamId, name)).flatMap(agentRow(c, _)))

  /** The agent's newest open run (running, paused or waiting for the user) and its session. */
  def agentRun(agentId: String): Either[String, AgentRunTarget] =
    tx { c =>
      // The `OpenRunStatuses` values are bound after the agent id, to fill the placeholders in
      // `OpenRunIn`. The newest open run wins.
      agentRow(c, agentId).flatMap(_ =>
        rows(c, s"SELECT session_id, id FROM runs WHERE agent_id = ? AND status IN $OpenRunIn " +
          "ORDER BY created_at DESC, id DESC LIMIT 1", (agentId +: OpenRunStatuses)*)(rs => AgentRunTarget(rs.getString(1), rs.getString(2)))
          .headOption.toRight(s"agent $agentId has no open run"))
    }

  // ---- scheduled jobs ------------------------------------------------------------------------

  private val JobCols = "id, kind, status, session_id, project_id, cron_expr, timezone, next_fire_at, title, prompt_text, target_kind, target_ref"
  private def jobRow(c: Connection, id: String): Either[String, ScheduledJobItem] =
    // Same tenant-and-app scoping and bound-twice filter pattern as `teamRows`.
    found("scheduled job", id)(jobRows(c, "id = ?", id).headOption)
  private def jobRows(c: Connection, where: String, params: Any*): Vector[ScheduledJobItem] =
    rows(c, s"SELECT $JobCols FROM scheduled_jobs WHERE tenant_id = ? AND app_id = ? AND $where ORDER BY created_at, id",
      (Seq(tenantId, appId) ++ params)*) { rs =>
      ScheduledJobItem(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), opt(rs, 5), rs.getString(6), rs.getString(7),
        iso(rs, 8), opt(rs, 9), opt(rs, 10), rs.getString(11), opt(rs, 12))
    }

  def job(id: String): Either[String, ScheduledJobItem] = tx(jobRow(_, id))

  def jobs(kind: Option[String], sessionId: Option[String], projectId: Option[String], status: Option[String]): Vector[ScheduledJobItem] =
    // Every filter is optional, each bound twice.
    tx(c => jobRows(c, "(CAST(? AS VARCHAR) IS NULL OR kind = ?) AND (CAST(? AS VARCHAR) IS NULL OR session_id = ?) AND (CAST(? AS VARCHAR) IS NULL OR project_id = ?) AND (CAST(? AS VARCHAR) IS NULL OR status = ?)",
      kind.orNull, kind.orNull, sessionId.orNull, sessionId.orNull, projectId.orNull, projectId.orNull, status.orNull, status.orNull))

  def createJob(spec: ScheduledJobSpec): Either[String, ScheduledJobItem] =
    // The cron expression and timezone are checked before the transaction, and an invalid one
    // gives a `Left` with no row written. A valid cron with no future execution stores NULL for
    // `next_fire_at`.
    MetaStore.nextFire(spec.cronExpr, spec.timezone).flatMap { next =>
      tx { c =>
        val id = newId
        // A missing session is stored as an empty string, as `ScheduledJobItem` describes. The
        // cron expression is stored trimmed, and `maxFires` is boxed so `None` binds NULL.
        update(c, "INSERT INTO scheduled_jobs (id, tenant_id, app_id, kind, status, session_id, project_id, cron_expr, timezone, recurring, " +
          "next_fire_at, title, prompt_text, target_kind, target_ref, target_args_json, max_fires) VALUES (?, ?, ?, ?, 'active', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
          id, tenantId, appId, spec.kind, spec.sessionId.getOrElse(""), spec.projectId.orNull, spec.cronExpr.trim, spec.timezone, spec.recurring,
          next.orNull, spec.title.orNull, spec.promptText.orNull, spec.targetKind, spec.targetRef.orNull, spec.targetArgsJson.orNull,
          spec.maxFires.map(Int.box).orNull)
        jobRow(c, id)
      }
    }

  /**
   * Moves a job to `paused`, `active` or `cancelled`. A cancelled job stays cancelled; only an
   * active job pauses and only a paused one resumes, with its next firing computed anew.
   */
  def setJobStatus(id: String, status: String): Either[String, ScheduledJobItem] =
    tx { c =>
      jobRow(c, id).flatMap { j =>
        // From `cancelled` nothing is allowed. `paused` needs `active`, and `active` needs
        // `paused`. Any other target, such as `cancelled`, is allowed from any non-cancelled
        // status. So pausing a paused job answers `scheduled job <id> is paused`.
        val allowed = j.status != "cancelled" && (status match
          case "paused" => j.status == "active"
          case "active" => j.status == "paused"
          case _        => true)
        if !allowed then Left(s"scheduled job $id is ${j.status}")
        else
          // Resuming computes the next firing from now, so firings missed while paused are not
          // caught up. An invalid stored cron gives NULL. Every non-active target clears
          // `next_fire_at`.
          val next = if status == "active" then MetaStore.nextFire(j.cronExpr, j.timezone).toOption.flatten else None
          update(c, "UPDATE scheduled_jobs SET status = ?, next_fire_at = ? WHERE id = ?", status, next.orNull, id)
          jobRow(c, id)
      }
    }

  def updateJobCron(id: String, cronExpr: String, timezone: Option[String]): Either[String, ScheduledJobItem] =
    tx { c =>
      jobRow(c, id).flatMap { j =>
        // An empty or missing timezone keeps the job's own.
        val tz = timezone.filter(_.nonEmpty).getOrElse(j.timezone)
        // An invalid cron or timezone gives a `Left`, and nothing is written.
        MetaStore.nextFire(cronExpr, tz).flatMap { next =>
          update(c, "UPDATE scheduled_jobs SET cron_expr = ?, timezone = ?, next_fire_at = ? WHERE id = ?",
            cronExpr.trim, tz, (if j.status == "active" then next else None).orNull, id)
          jobRow(c, id)
        }
      }
    }

  def jobRuns(jobId: String): Either[String, Vector[ScheduledJobRunItem]] =
    tx { c =>
      // An unknown job is not-found. Otherwise its firings are listed newest-started first.
      jobRow(c, jobId).map(_ =>
        rows(c, s"SELECT $JobRunCols FROM scheduled_job_runs WHERE job_id = ? ORDER BY started_at DESC, id", jobId)(jobRun))
    }

  private val JobRunCols = "id, job_id, session_id, status, started_at, finished_at, summary, error, run_id"
  private def jobRun(rs: ResultSet) =
    // A NULL `started_at` becomes an empty string, and a NULL `finished_at` becomes `None`.
    ScheduledJobRunItem(rs.getString(1), rs.getString(2), opt(rs, 3), rs.getString(4), iso(rs, 5).getOrElse(""), iso(rs, 6),
      opt(rs, 7), opt(rs, 8), opt(rs, 9))

  /** Fires job `id` at `at` (see [[MetaEntity.Cmd.FireScheduledJob]]). */
  def fireJob(id: String, at: Instant, due: Boolean): Either[String, ScheduledJobFire] =
    tx { c =>
      jobRow(c, id).flatMap { j =>
        // Reads columns that `ScheduledJobItem` does not carry. A NULL `max_fires` means no limit.
        val (recurring, maxFires, fired, next) = rows(c, "SELECT recurring, max_fires, fire_count, next_fire_at FROM scheduled_jobs WHERE id = ?", id)(rs =>
          (rs.getBoolean(1), Option(rs.getObject(2)).map(_ => rs.getInt(2)), rs.getInt(3), Option(rs.getObject(4, classOf[OffsetDateTime])))).head
        // The checks run in order: the job is active, then it is due, then it has a prompt. With
        // `due`, `next_fire_at` must be present and not after `at`: next 10:00 with `at` 10:00
        // passes, `at` 09:59 fails, and NULL fails.
        if j.status != "active" then Left(s"scheduled job $id is ${j.status}")
        else if due && !next.exists(!_.toInstant.isAfter(at)) then Left(s"scheduled job $id is not due")
        else if j.promptText.forall(_.trim.isEmpty) then Left(s"scheduled job $id has no promptText")
        else
          // `count` includes this firing. With `max_fires` 3 and `fire_count` 2, `count` is 3, so
          // the job is spent.
          val count = fired + 1
          val spent = maxFires.exists(count >= _)
          // A fire now leaves the schedule as it is; a scheduled fire moves it to the cron's next time after `at`.
          val nextFire =
            // A due recurring job moves to the cron's next time after `at` and stays active. A due
            // one-off job gets NULL and completes. A fire-now keeps its stored time. A fire-now
            // with no stored time and no limit reached stays `active` with NULL.
            if spent then None
            else if !due then next
            else if recurring then MetaStore.nextFire(j.cronExpr, j.timezone, at).toOption.flatten
            else None
          // A job completes when it has no next firing and it is either spent or was due.
          val status = if nextFire.isEmpty && (spent || due) then "completed" else "active"
          update(c, "UPDATE scheduled_jobs SET fire_count = ?, next_fire_at = ?, status = ? WHERE id = ?", count, nextFire.orNull, status, id)
          val runRowId = newId
          // The firing's row starts as `running`. A job without a session stores NULL here instead
          // of the empty string.
          update(c, "INSERT INTO scheduled_job_runs (id, job_id, session_id, status, started_at) VALUES (?, ?, ?, 'running', ?)",
            runRowId, id, Option(j.sessionId).filter(_.nonEmpty).orNull, now)
          // Answers the job as updated, together with the id of the new firing row, which
          // `updateJobRun` later updates.
          jobRow(c, id).map(ScheduledJobFire(_, runRowId))
      }
    }

  /** Records what became of a firing; given values replace the stored ones, `finished` stamps its end. */
  def updateJobRun(id: String, sessionId: Option[String], runId: Option[String], status: String, summary: Option[String],
      error: Option[String], finished: Boolean): Either[String, ScheduledJobRunItem] =
    tx { c =>
      // Status is always replaced. The other values use `COALESCE`. With `finished` false,
      // `finished_at` is set to NULL, clearing any earlier end stamp.
      changed("scheduled job run", id, "")(update(c, "UPDATE scheduled_job_runs SET session_id = COALESCE(?, session_id), " +
        "run_id = COALESCE(?, run_id), status = ?, summary = COALESCE(?, summary), error = COALESCE(?, error), " +
        "finished_at = ? WHERE id = ?", sessionId.orNull, runId.orNull, status, summary.orNull, error.orNull,
        if finished then now else null, id)).map(_ =>
        rows(c, s"SELECT $JobRunCols FROM scheduled_job_runs WHERE id = ?", id)(jobRun).head)
    }

private[meta] object MetaStore:
  /**
   * `CronType.UNIX` takes five fields: minute, hour, day of month, month, day of week. A six-field
   * expression with seconds fails to parse.
   */
  private val cronParser = CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX))

  /** The next firing of a five-field cron expression in `timezone` after `at` (now); `Left` with the reason when either is invalid. */
  def nextFire(cronExpr: String, timezone: String, at: Instant = Instant.now()): Either[String, Option[OffsetDateTime]] =
    for
      // `ZoneId.of` accepts region ids and fixed offsets such as `+02:00`. The error text leaves
      // out the exception message.
      zone <- Try(ZoneId.of(timezone)).toEither.left.map(_ => s"invalid timezone: $timezone")
      // `validate()` throws on an invalid expression, which `Try` turns into the `Left` carrying
      // the parser's message.
      cron <- Try(cronParser.parse(cronExpr.trim).validate()).toEither.left.map(e => s"invalid cron expression '$cronExpr': ${e.getMessage}")
    yield ExecutionTime.forCron(cron).nextExecution(at.atZone(zone)).toScala.map(_.toOffsetDateTime)

  /** RFC 7386 merge patch: an object patch merges key by key, `null` removes, anything else replaces. */
  def mergePatch(target: Json, patch: Json): Json =
    // A patch that is not an object replaces the target whole, arrays included.
    patch.asObject match
      case None => patch
      case Some(p) =>
        // A target that is not an object is treated as empty. So merging `{"a":null,"b":1}` into
        // `5` gives `{"b":1}`.
        val base = target.asObject.getOrElse(JsonObject.empty)
        Json.fromJsonObject(p.toList.foldLeft(base) { case (acc, (k, v)) =>
          // Nested objects merge recursively, starting from the existing value or from null, so a
          // new key gets the patch value with its own nulls removed.
          if v.isNull then acc.remove(k) else acc.add(k, mergePatch(acc(k).getOrElse(Json.Null), v))
        })

  /** The entries of a provider's model list. */
  def models(modelsJson: Option[String]): Vector[JsonObject] =
    // Unparseable text, a non-array value, or a missing column all give an empty list. Array items
    // that are not objects are dropped.
    modelsJson.flatMap(parser.parse(_).toOption).flatMap(_.asArray).getOrElse(Vector.empty).flatMap(_.asObject)

  /**
   * Only an explicit `"enabled": false` disables a model. A missing or non-boolean `enabled`, such
   * as `"no"`, counts as enabled.
   */
  def modelEnabled(m: JsonObject): Boolean = !m("enabled").flatMap(_.asBoolean).contains(false)

  /** The ids of the enabled models of a provider's model list, in its order. */
  def enabledModelIds(modelsJson: Option[String]): Vector[String] =
    // Enabled entries without a string `id` are skipped, so the answer can be shorter than the
    // enabled count.
    models(modelsJson).filter(modelEnabled).flatMap(_("id").flatMap(_.asString))
