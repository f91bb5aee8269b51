/*
 * Holds one changed path together with the change kind recorded for it.
 */
package ai.fenvatra.agent.bridge.session

private[session] case class GitFileChange(path: String, kind: GitFileKind)
