/*
 * Defines a closed set of three file change kinds.
 */
package ai.fenvatra.agent.bridge.session

enum GitFileKind:
  /**
   * Lowercase names carry through to toString and valueOf lookups.
   */
  case modified, added, deleted
