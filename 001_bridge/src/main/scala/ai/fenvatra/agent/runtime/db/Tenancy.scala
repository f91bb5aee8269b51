package ai.fenvatra.agent.runtime.db

import java.nio.file.{Path, Paths}

/** The tenant, app and project used when a command names none (or an empty one). */
object Tenancy:
  /** The tenant of this local host. */
  val DefaultTenant: String = "local"

  /** The app whose projects and sessions the host keeps. */
  val DefaultAppId: String = "fast"

  /** The project that holds the sessions not bound to a registered workspace. */
  val DefaultProjectId: String = "default"

/**
 * Directory of the default project: `~/.fast/.default_project`, absolute and normalised. Read from
 * `user.home` at each call. No registered project may take this root.
 */
def defaultProjectRoot: Path =
  Paths.get(System.getProperty("user.home"), ".fast", ".default_project").toAbsolutePath.normalize
