package ai.fenvatra.agent.bridge

/**
 * Recognises the CLI's flow-control output — cancellation, budget, and error
 * notices such as "[Cancelled by user]" or "[Error: ...]".
 */
object ControlNotice {

  // Prefixes of the CLI's own notices. Matched case-insensitively.
  private val Prefixes = List(
    "[Cancelled by user",
    "[User Cancelled",
    "[Error:",
    "[No response from LLM",
    "[Budget exhausted",
    "[Context budget exhausted",
    "[模型输出超过",
    "[模型返回了无法解析",
    "[malformed tool-protocol response withheld"
  )

  /** True when `text` is flow-control output rather than something the model said. */
  def isControl(text: String): Boolean = {
    // Trimming first lets notices wrapped in whitespace or newlines still match. A prefix without
    // the closing "]", such as "[Error: x", counts as model text.
    val trimmed = text.trim
    trimmed.endsWith("]") &&
      Prefixes.exists(p => trimmed.toLowerCase.startsWith(p.toLowerCase))
  }

  /** Drops control-output assistant turns from a history. */
  def scrubHistory(history: List[CliMessage]): List[CliMessage] =
    // Only assistant turns are dropped; a user message shaped like a notice stays.
    history.filterNot(m => m.role == "assistant" && isControl(m.content))
}
