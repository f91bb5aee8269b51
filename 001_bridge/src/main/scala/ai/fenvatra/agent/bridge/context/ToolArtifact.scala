package ai.fenvatra.agent.bridge.context

import ai.fenvatra.agent.bridge.*
import ai.fenvatra.agent.tool.*

import java.time.Instant

/**
 * Keeps both the full output and a preview, keyed by CallId.
 */
case class ToolArtifact(
    id: CallId,
    toolName: String,
    fullContent: String,
    preview: String,
    storedAt: Instant
)
