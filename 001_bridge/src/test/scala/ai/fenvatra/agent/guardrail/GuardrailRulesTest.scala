/*
 * Checks two guardrail rules with `user.home` pointed at a temporary directory: which paths
 * `ExternalDirs.isSensitive` flags, and how `SandboxModeConfig.current` picks a `SandboxMode` from
 * an environment map. An explicit `FAST_SANDBOX_MODE` value decides the mode. Any other value
 * falls back on the platform and on whether an executable `srt` sits on `PATH`.
 */
package ai.fenvatra.agent.guardrail

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Path}
import java.nio.file.attribute.PosixFilePermissions

/** The rules the `/sandbox` settings rest on: sensitive folders and the choice of sandbox mode. */
class GuardrailRulesTest {
  /**
   * `user.home` is a JVM-wide property, so the finally puts the old value back even when an
   * assertion fails.
   */
  @Test def credentialAndSystemFoldersAndTheirParentsAreSensitive(): Unit = {
    val savedHome = System.getProperty("user.home")
    // The path is resolved to its real form, so the paths built from it are not reached through a
    // symlink.
    val home = Files.createTempDirectory("fast-home").toRealPath()
    System.setProperty("user.home", home.toString)
    try {
      // Home itself and its parent count as sensitive, besides the credential and config folders
      // inside it.
      for p <- List(home.resolve(".ssh/id_rsa"), home.resolve(".aws"), home.resolve(".fast/policies"), home, home.getParent)
      do assertTrue(ExternalDirs.isSensitive(p.toString), p.toString)
      for p <- List("/", "/etc/hosts", "/usr/bin", "/System/Library") do assertTrue(ExternalDirs.isSensitive(p), p)
      // `.sshx` shares a prefix with `.ssh` but is not flagged, so matching is not a plain string
      // prefix; `.fast/sandbox` is allowed while `.fast/policies` is not.
      for p <- List(home.resolve("code"), home.resolve(".sshx"), home.resolve(".fast/sandbox"), home.resolveSibling("other"))
      do assertFalse(ExternalDirs.isSensitive(p.toString), p.toString)
    } finally System.setProperty("user.home", savedHome)
  }

  @Test def modeComesFromTheEnvironmentElseThePlatform(): Unit = {
    val bin = Files.createTempDirectory("fast-bin")
    val empty = Files.createTempDirectory("fast-empty")
    val srt = Files.createFile(bin.resolve("srt"))
    // A plain file named `srt` is not enough: it is found only after it is made executable.
    assertEquals(None, SandboxDetect.srtOnPath(bin.toString))
    Files.setPosixFilePermissions(srt, PosixFilePermissions.fromString("rwxr-xr-x"))
    // `PATH` is split on colons and searched past an entry that lacks the file.
    assertEquals(Some(srt), SandboxDetect.srtOnPath(s"$empty:$bin"))

    // The setting is trimmed and case-insensitive, and it wins even though no `srt` is on this
    // `PATH`.
    assertEquals(SandboxMode.Srt, SandboxModeConfig.current(Map("FAST_SANDBOX_MODE" -> " SRT ", "PATH" -> empty.toString)))
    assertEquals(SandboxMode.Off, SandboxModeConfig.current(Map("FAST_SANDBOX_MODE" -> "off", "PATH" -> bin.toString)))
    assertEquals(SandboxMode.Seatbelt, SandboxModeConfig.current(Map("FAST_SANDBOX_MODE" -> "seatbelt")))
    val mac = sys.props("os.name").toLowerCase.startsWith("mac")
    // An unknown mode such as "bogus" leaves the choice to the platform and to `PATH`.
    def platform(path: Path) = SandboxModeConfig.current(Map("FAST_SANDBOX_MODE" -> "bogus", "PATH" -> path.toString))
    // macOS gives Seatbelt whatever `PATH` holds; elsewhere Srt needs `srt` on `PATH`, else Off.
    assertEquals(if mac then SandboxMode.Seatbelt else SandboxMode.Srt, platform(bin))
    assertEquals(if mac then SandboxMode.Seatbelt else SandboxMode.Off, platform(empty))
    // Pins both the ids and their declaration order.
    assertEquals(List("seatbelt", "srt", "off"), SandboxMode.values.toList.map(_.id))
  }
}
