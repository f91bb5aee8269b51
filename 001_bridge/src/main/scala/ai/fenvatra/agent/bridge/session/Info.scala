package ai.fenvatra.agent.bridge.session

import java.time.Instant

/** Lightweight listing row for a session.
  *
  * @param id            Session id
  * @param title         Topic title, if set
  * @param summary       Summary, if any
  * @param lastModified  Last modification time
  * @param messageCount  Number of messages
  * @param cwd           Working directory, if known
  * @param isCurrent     True for the live session
  * @param runMode       Run mode, if set
  * @param modelSettingsJson Raw model settings JSON, if present
  * @param engineKind    Engine kind, if set
  */
case class Info(
  id: String,
  title: Option[String],
  summary: Option[String],
  lastModified: Instant,
  messageCount: Int,
  cwd: Option[String],
  isCurrent: Boolean = false,
  runMode: Option[String] = None,
  modelSettingsJson: Option[String] = None,
  engineKind: Option[String] = None,
)
