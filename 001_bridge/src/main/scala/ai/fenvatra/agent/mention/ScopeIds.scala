package ai.fenvatra.agent.mention

import java.nio.file.Path

/** The scope an `@`-mention is looked up in: the project (its Meta id and its path hash), the session, the
  * workspace folder on disk and the repository.
  */
final case class ScopeIds(
    projectId: Option[String],
    projectHash: Option[String],
    sessionId: Option[String],
    workspaceRoot: Option[Path],
    repoHash: Option[String]
)
