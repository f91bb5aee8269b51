/*
 * One discovered skill as reported to clients: its scope, origin, enabled state and on-disk
 * location.
 */
package ai.fenvatra.agent.bridge.skills

case class SkillItem(
    name: String,
    description: String,
    scope: String,
    source: String,
    marketId: Option[String],
    enabled: Boolean,
    location: Option[String],
    dirName: Option[String]
)
