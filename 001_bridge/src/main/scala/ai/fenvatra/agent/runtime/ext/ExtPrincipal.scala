package ai.fenvatra.agent.runtime.ext

/**
 * Who acts on the extension kernel or the engine admin, and what it may do.
 *
 * @param id        the principal's id ("" for the host itself)
 * @param host      the local host process
 * @param admin     may administer extensions and engines
 * @param ownerOk   acts for the owner of this host, who may administer them too
 * @param serviceOk may use the host's services, which lets it read what is installed
 */
final case class ExtPrincipal(
  id: String,
  host: Boolean = false,
  admin: Boolean = false,
  ownerOk: Boolean = false,
  serviceOk: Boolean = false
):
  /** True when the principal may read what is installed. */
  def mayRead: Boolean = host || admin || ownerOk || serviceOk

  /** True when the principal may install, remove, enable, start or stop. */
  def mayChange: Boolean = admin || ownerOk

object ExtPrincipal:
  /** True when `location` names a remote resource (`scheme://…`) rather than a local folder. */
  def remote(location: String): Boolean = location.trim.matches("(?i)^[a-z][a-z0-9+.-]+:/.*") &&
    !location.trim.matches("(?i)^file:/.*")
