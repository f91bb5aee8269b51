/*
 * Lists three constraint kinds; fromName accepts only an exact, case-sensitive case name and
 * otherwise returns None.
 */
package ai.fenvatra.agent.bridge.context

enum ConstraintKind:
  case Must
  case Avoid
  case Preference

object ConstraintKind:
  def fromName(name: String): Option[ConstraintKind] =
    values.find(_.toString == name)
