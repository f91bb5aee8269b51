package ai.fenvatra.agent.bridge.session

import ai.fenvatra.agent.bridge.CliMessage

object History:

  def isPersistableRole(role: String): Boolean =
    role match
      case "user" | "assistant" | "tool" => true
      case _                             => false

  def materializeMessages(lines: List[SessionLine]): List[CliMessage] =
    var messages = List.empty[CliMessage]
    lines.foreach:
      case _: MetadataRecord =>
        ()
      // Any other role is dropped when messages are loaded.
      case message: MessageRecord if isPersistableRole(message.role) =>
        messages = messages :+ CliMessage(role = message.role, content = message.content)
      case _ =>
        ()
    messages

  def rebuildLinesFromMessages(state: State): List[SessionLine] =
    // Metadata records keep their relative order and always come before every message.
    val preserved = state.lines.collect { case metadata: MetadataRecord => metadata }
    val messageLines = state.messages.map: message =>
      MessageRecord(
        role = message.role,
        content = message.content,
        ts = java.time.Instant.now()
      )
    preserved ++ messageLines

  // Puts the updated metadata first and drops any other metadata records.
  def replaceMetadata(lines: List[SessionLine], updated: MetadataRecord): List[SessionLine] =
    lines match
      // When the head is metadata, the head is swapped and any other metadata in the tail dropped.
      case (_: MetadataRecord) :: tail => updated :: tail.filterNot(_.isInstanceOf[MetadataRecord])
      case _                           => updated :: lines.filterNot(_.isInstanceOf[MetadataRecord])
