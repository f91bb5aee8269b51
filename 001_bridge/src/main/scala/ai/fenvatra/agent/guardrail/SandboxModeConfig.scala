package ai.fenvatra.agent.guardrail

/** Which sandbox backend is selected. */
object SandboxModeConfig:
  /**
   * The mode named by `FAST_SANDBOX_MODE` in `env` (its `id`, any case); when that is unset or names no
   * mode, what the platform supports: `seatbelt` on macOS, else `srt` when it is on the `PATH` of `env`,
   * else `off`.
   */
  def current(env: Map[String, String] = sys.env): SandboxMode =
    env.get("FAST_SANDBOX_MODE").map(_.trim.toLowerCase).flatMap(id => SandboxMode.values.find(_.id == id))
      .getOrElse {
        if sys.props.getOrElse("os.name", "").toLowerCase.startsWith("mac") then SandboxMode.Seatbelt
        else if SandboxDetect.srtOnPath(env.getOrElse("PATH", "")).isDefined then SandboxMode.Srt
        else SandboxMode.Off
      }
