package ai.fenvatra.agent.mention

/** The outcome of resolving one `@`-mention. */
enum ResolveStatus:
  /** Exactly one thing in the scope matches. */
  case Ok
  /** More than one thing in the scope matches equally. */
  case Ambiguous
  /** Nothing matches. */
  case NotFound
  /** The mention names something that exists outside the scope (another project's row, a path outside the workspace). */
  case OutOfScope
  /** The mention names a project skill while project skills are not trusted. */
  case Untrusted
  /** The mention may name a Meta row, but the Meta directory could not be read. */
  case Disconnected
  /** The mention names a kind that cannot be resolved. */
  case Unsupported
