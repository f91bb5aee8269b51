/*
 * Enumerates three summary reasons, with no conversion helpers.
 */
package ai.fenvatra.agent.bridge.context

enum SummaryReason:
  case TokenPressure
  case TurnAged
  case Manual
