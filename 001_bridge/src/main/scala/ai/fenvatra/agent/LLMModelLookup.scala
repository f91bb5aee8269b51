package ai.fenvatra.agent

import ai.fenvatra.agent.shard.meta.ModelCatalog

/** The known models: those of the current model catalogue, each reachable by its id or display name. */
object LLMModelLookup:
  /**
   * One known model.
   *
   * @param key     the model id
   * @param display the model's human name
   * @param allKeys the lower-cased model id and display name, by which the model is looked up
   */
  final case class Entry(
      key: String,
      display: String,
      allKeys: Set[String],
      supportsThinking: Boolean,
      supportedEfforts: Seq[String],
      defaultEffort: Option[String]
  ):
    /** The keys a user can type other than the shown name, in the order id, display name. */
    def menuAliases: Seq[String] =
      Seq(key.toLowerCase, display.toLowerCase).distinct.filterNot(_ == display)

  /** The known models, in catalogue order; a model offered by several providers is listed once. */
  def listEntries(): Seq[Entry] =
    ModelCatalog.current
      .map { e =>
        Entry(
          e.modelId,
          e.displayName,
          Set(e.modelId.toLowerCase, e.displayName.toLowerCase),
          e.supportsThinking,
          e.supportedEfforts,
          e.defaultEffort
        )
      }
      .distinctBy(_.key)

  /** The entry whose keys hold `model` (trimmed, lower-cased). */
  private def find(model: String): Option[Entry] =
    val k = model.trim.toLowerCase
    listEntries().find(_.allKeys.contains(k))

  /** The human name of a model id or alias; the name as given when the model is not known. */
  def displayName(model: String): String =
    find(model).map(_.display).getOrElse(model)

  /** True when `model` is the id or display name of a known model (case is ignored). */
  def isKnown(model: String): Boolean = find(model).isDefined
