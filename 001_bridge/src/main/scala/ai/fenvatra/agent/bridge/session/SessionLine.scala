/*
 * Marker trait with no members that the session record classes extend.
 */
package ai.fenvatra.agent.bridge.session

trait SessionLine
