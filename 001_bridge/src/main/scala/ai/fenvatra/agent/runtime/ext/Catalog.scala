package ai.fenvatra.agent.runtime.ext

import java.nio.file.Path

/** The catalogue of services handed to engines: the loaded extensions, each by id with its folder. */
final case class Catalog(services: Vector[Catalog.Service])

object Catalog:
  /** A service: an extension's id and its folder. */
  final case class Service(id: String, root: Path)

  /** A catalogue with no service. */
  val empty: Catalog = Catalog(Vector.empty)

  /** The services of the bound extension kernel now; none when no kernel is bound. */
  def current(): Catalog =
    if ExtAdmin.bound then Catalog(ExtAdmin.current.active.map(Service(_, _))) else empty
