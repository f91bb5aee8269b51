package ai.fenvatra.agent.mention

/** What an `@`-mention refers to. */
enum RefKind:
  case File, Folder, Session, Team, Agent, Skill

object RefKind:

  /** The kind named `s` (its wire name, any case). */
  def parse(s: String): Option[RefKind] =
    values.find(k => wire(k) == s.trim.toLowerCase)

  /** The name of `k` on the wire: `file`, `folder`, `session`, `team`, `agent` or `skill`. */
  def wire(k: RefKind): String = k.toString.toLowerCase

  /** What a client can do with a reference of kind `k`. */
  def actions(k: RefKind): List[String] = k match
    case File              => List("read")
    case Folder            => List("list")
    case Session           => List("open")
    case Team | Agent      => List("call")
    case Skill             => List("run")
