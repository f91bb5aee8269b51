/*
 * One market search hit, with its install count and whether it is installed locally.
 */
package ai.fenvatra.agent.bridge.skills

case class MarketSkillItem(
    id: String,
    skillId: String,
    name: String,
    source: String,
    installs: Long,
    isInstalled: Boolean
)
