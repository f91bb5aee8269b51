/*
 * Finds AGENTS.md inside a .fast directory in the given directory or its nearest ancestor and
 * reads it as text. It can also wrap that text as a system-role CliMessage under a project-memory
 * heading. The default start is the current working directory.
 */
package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.CliMessage

import java.nio.file.{Files, Path, Paths}

object ProjectMemory:

  private val agentsFileName = "AGENTS.md"
  private val agentsDirName  = ".fast"

  /** Load .fast/AGENTS.md by walking up from the given directory */
  def load(workingDir: Path = Paths.get("").toAbsolutePath): Option[String] =
    findAgentsFile(workingDir).map(Files.readString)

  /** Load and return as a system CliMessage */
  def asSystemMessage(workingDir: Path = Paths.get("").toAbsolutePath): Option[CliMessage] =
    load(workingDir).map { content =>
      CliMessage(
        role = "system",
        content = s"# Project Memory (from .agent/AGENTS.md)\n\n$content"
      )
    }

  private def findAgentsFile(dir: Path): Option[Path] =
    val candidate = dir.resolve(agentsDirName).resolve(agentsFileName)
    // The closest directory is checked first, so a nearer file wins. At the root, getParent is
    // null, which Option turns into None to end the search.
    if Files.exists(candidate) then Some(candidate)
    else Option(dir.getParent).flatMap(findAgentsFile)
