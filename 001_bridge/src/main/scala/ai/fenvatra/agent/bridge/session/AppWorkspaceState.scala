package ai.fenvatra.agent.bridge.session

import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax._
import org.slf4j.LoggerFactory

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}

/**
 * App default + open workspace paths. All reads/writes go through this object.
 *
 * File: `~/.fast/app/workspace-state.json`
 */
case class AppWorkspaceState(
  defaultPath: String,
  openPaths:   List[String],
  activePath:  Option[String],
)

object AppWorkspaceState:

  private lazy val log = LoggerFactory.getLogger(getClass)

  def statePath(userHome: Path = Paths.get(System.getProperty("user.home"))): Path =
    userHome.resolve(".fast").resolve("app").resolve("workspace-state.json")

  /**
   * Load state from disk. The stored defaultPath is used when present, otherwise the given one.
   * openPaths excludes defaultPath; activePath is one of openPaths or None.
   */
  def load(
    defaultPath: String,
    userHome:    Path = Paths.get(System.getProperty("user.home")),
  ): AppWorkspaceState =
    val path = statePath(userHome)
    val raw = if Files.exists(path) then Files.readString(path, StandardCharsets.UTF_8) else ""
    val json =
      if raw.isBlank then Json.obj()
      else parse(raw) match
        case Right(j) => j
        case Left(err) =>
          // Malformed JSON falls back to an empty state, but read errors still throw.
          log.warn(s"open-set meta unreadable ($path): ${err.message}; using empty set")
          Json.obj()
    val cursor       = json.hcursor
    val storedDefault = cursor.get[String]("defaultPath").toOption.filter(_.nonEmpty)
    val openPaths    = cursor.get[List[String]]("openPaths").toOption.getOrElse(Nil).map(_.trim).filter(_.nonEmpty).distinct
    val activeRaw    = cursor.get[String]("activePath").toOption.map(_.trim).filter(_.nonEmpty)

    // stored non-empty default wins; the caller's value is the fallback
    val defPath = storedDefault.getOrElse(defaultPath)
    // open list must not include default workspace
    val openFiltered = openPaths.filterNot(p => Paths.get(p).normalize == Paths.get(defPath).normalize)
    val active =
      // An active path not in the open list is replaced by the last open path. It is None only
      // when the list is empty.
      activeRaw.filter(openFiltered.contains)
        .orElse(openFiltered.lastOption)
    AppWorkspaceState(defaultPath = defPath, openPaths = openFiltered, activePath = active)

  /** Persist state to disk. */
  def save(
    state:    AppWorkspaceState,
    userHome: Path = Paths.get(System.getProperty("user.home")),
  ): Unit =
    val path = statePath(userHome)
    Files.createDirectories(path.getParent)
    val defNorm = Paths.get(state.defaultPath).toAbsolutePath.normalize.toString
    val open =
      state.openPaths
        .map(p => Paths.get(p).toAbsolutePath.normalize.toString)
        .filterNot(_ == defNorm)
        .distinct
    val active =
      state.activePath
        .map(p => Paths.get(p).toAbsolutePath.normalize.toString)
        .filter(open.contains)
        .orElse(open.lastOption)
    val json = io.circe.JsonObject(
      "defaultPath" -> defNorm.asJson,
      "openPaths"   -> open.asJson,
      "activePath"  -> active.asJson,
    )
    Files.writeString(path, Json.fromJsonObject(json).spaces2 + "\n", StandardCharsets.UTF_8)

  /**
   * Load then optionally apply open or active path changes, persist with the caller's
   * normalized defaultPath, and return the reloaded state.
   */
  def ensureAndSet(
    defaultPath: String,
    openPaths:   Option[List[String]] = None,
    activePath:  Option[Option[String]] = None,
    userHome:    Path = Paths.get(System.getProperty("user.home")),
  ): AppWorkspaceState =
    val current = load(defaultPath = defaultPath, userHome = userHome)
    // This overrides any stored default, because save writes this value.
    val defNorm = Paths.get(defaultPath).toAbsolutePath.normalize.toString
    val nextOpen = openPaths.getOrElse(current.openPaths)
    // None keeps the current active path, while Some(None) clears it. After a clear, save still
    // falls back to the last open path, so the active path stays unset only when no paths are
    // open.
    val nextActive = activePath match
      case Some(v) => v
      case None    => current.activePath
    val next = AppWorkspaceState(defNorm, nextOpen, nextActive)
    save(next, userHome)
    // Reloading returns exactly what is on disk, where the caller's normalized default is now the
    // stored default.
    load(defaultPath = defNorm, userHome = userHome)
