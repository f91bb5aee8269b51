package ai.fenvatra.agent.bridge.context

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

opaque type ContextNodeId = String

object ContextNodeId:
  /**
   * The same tag, content, turn and index always give the same id, made of tag, 24 hex characters,
   * turnId and idx joined by underscores.
   */
  def fromContent(kind: ContextNodeKind, content: String, turnId: String, idx: Int): ContextNodeId =
    s"${kind.tag}_${sha256(content)}_${turnId}_$idx"

  /**
   * Source ids are joined with "|" before hashing, so the same ids in the same order give the same
   * sum_ id, and reordering them gives a different id.
   */
  def derive(sourceIds: Seq[ContextNodeId]): ContextNodeId =
    s"sum_${sha256(sourceIds.map(_.value).mkString("|"))}"

  def wrap(raw: String): ContextNodeId = raw

  extension (id: ContextNodeId) def value: String = id

  // Hex of the first 12 bytes of the SHA-256 digest
  private def sha256(value: String): String =
    val digest = MessageDigest.getInstance("SHA-256")
    digest.digest(value.getBytes(StandardCharsets.UTF_8)).take(12).map("%02x".format(_)).mkString
