package ai.fenvatra.agent.bridge.session

import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.MessageDigest

object Projects:

  /** Stable project hash for a workspace path: the first 6 bytes of the
    * SHA-256 of the normalized absolute path, as 12 lowercase hex chars.
    */
  def projectHash(workspace: Path): String =
    val digest = MessageDigest.getInstance("SHA-256")
    // Relative paths resolve against the current directory, and normalizing makes a/./b and a/b
    // give the same hash.
    val hash = digest.digest(workspace.toAbsolutePath.normalize.toString.getBytes(StandardCharsets.UTF_8))
    hash.take(6).map(b => "%02x".format(b)).mkString
