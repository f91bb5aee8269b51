package ai.fenvatra.agent.admin

import scala.annotation.targetName

/** The security side of the local admin endpoint. */
object AdminSecurity:
  /** The URL of the local admin endpoint once one is up; this host serves no admin endpoint, so it is always `None`. */
  def adminUrl: Option[String] = None

  /** As [[adminUrl]], for callers that write it with parentheses. */
  @targetName("adminUrlApply")
  def adminUrl(): Option[String] = None
