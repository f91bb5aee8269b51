package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.CliMessage

import java.time.Instant

case class ContextNode(
    id: ContextNodeId,
    kind: ContextNodeKind,
    role: ContextRole,
    content: String,
    turnId: String,
    createdAt: Instant,
    callId: Option[String] = None,
    replacesId: Option[ContextNodeId] = None,
    abstractsIds: List[ContextNodeId] = Nil,
    pinned: Boolean = false,
    approxTokens: Int = 0
):
  /**
   * Maps the role through ContextRole.toMessageRole and passes content unchanged; the id, links,
   * pin flag and token count are not carried over.
   */
  def toCliMessage: CliMessage = CliMessage(ContextRole.toMessageRole(role), content)
