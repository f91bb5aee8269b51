/*
 * Tests the rules skills depend on, without running any jobs. It checks how `SkillDoc.parse`
 * splits a SKILL.md into its header fields and instruction body, and how `SkillSlash` picks
 * between a user skill and a project skill of the same name depending on the `ProjectSkillTrust`
 * property. It also checks the exact text `SkillEnvelope.formatL1` produces. The trust test swaps
 * `user.home` and sets the trust property itself, and restores both in `finally`.
 */
package ai.fenvatra.agent.catalog

import ai.fenvatra.agent.bridge.skills.SkillSlash
import ai.fenvatra.agent.prompt.SkillEnvelope
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Path}
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.*

/** The rules skills rest on: how a SKILL.md is read, which skills are trusted, and the envelope a run carries. */
class SkillRulesTest {

  @Test def headerGivesNameAndDescriptionAndTheRestIsInstructions(): Unit = {
    // Covers a leading byte-order mark, a quoted name, a comment line and a folded `>` block whose
    // lines are joined with a space; the body after the header is trimmed.
    val doc = SkillDoc.parse("\uFEFF---\nname: \"deploy\"\n# a comment\ndescription: >\n  Ship the build\n  to staging\n---\n\nStep one.\n")
    assertEquals(SkillDoc(Some("deploy"), "Ship the build to staging", "Step one."), doc)
    // With no header, the name is None, the description is empty, and all of the text becomes the
    // instructions.
    assertEquals(SkillDoc(None, "", "Just text"), SkillDoc.parse("Just text\n"))
    // An indented line after a plain description continues it, joined with a space.
    assertEquals(Some("two lines"), Some(SkillDoc.parse("---\ndescription: two\n  lines\n---\nx").description))
  }

  @Test def projectSkillsCountOnlyWhenTrustedAndHideSameNamedUserSkills(): Unit = {
    val home = Files.createTempDirectory("fast-skills-home")
    val saved = System.getProperty("user.home")
    System.setProperty("user.home", home.toString)
    try {
      val ws = Files.createTempDirectory("fast-ws")
      write(home.resolve(".agents/skills/lint/SKILL.md"), "---\nname: lint\ndescription: user lint\n---\nuser body")
      write(ws.resolve(".agents/skills/lint/SKILL.md"), "---\nname: lint\ndescription: project lint\n---\nproject body")
      // A local-provider system is enough to build the catalog, and is terminated as soon as the
      // catalog exists.
      val system = ActorSystem(Behaviors.empty[Nothing], "catalog-test", ConfigFactory.parseString("pekko.actor.provider = local"))
      val catalog = try SkillSlash.catalog(using system) finally system.terminate()
      // Re-evaluated on each use, so each call sees the current trust property.
      def lint = Await.result(SkillSlash.listAllL0(catalog, ws), 5.seconds).find(_.name == "lint").get

      // Without the trust property, the project's `lint` is ignored and the user skill is returned
      // with no badge.
      System.clearProperty(ProjectSkillTrust.Property)
      assertFalse(ProjectSkillTrust.allows())
      assertEquals(SkillL0("lint", "user lint", None), lint)
      // Once trusted, the project skill replaces the same-named user skill and carries the badge
      // "project".
      System.setProperty(ProjectSkillTrust.Property, "yes")
      assertEquals(SkillL0("lint", "project lint", Some("project")), lint)
      // "/LINT" still finds `lint`, so the lookup accepts a leading slash and ignores case; the
      // location is the project SKILL.md path.
      val l1 = Await.result(SkillSlash.loadL1(catalog, ws, "/LINT"), 5.seconds).toOption.get
      assertEquals(("project body", Some(ws.resolve(".agents/skills/lint/SKILL.md").toString)), (l1.instructions, l1.location))
      // An unknown name without a slash fails with the same "Unknown skill" message.
      assertEquals(Left("Unknown skill: nope"), Await.result(SkillSlash.loadL1(catalog, ws, "nope"), 5.seconds))
      // A built-in skill named `plan` is listed alongside the files found on disk, with the badge
      // "builtin".
      assertTrue(Await.result(SkillSlash.listAllL0(catalog, ws), 5.seconds).exists(s => s.name == "plan" && s.badge.contains("builtin")))
    } finally {
      System.clearProperty(ProjectSkillTrust.Property)
      System.setProperty("user.home", saved)
    }
  }

  @Test def envelopeNamesTheSkillAndHoldsItsInstructions(): Unit = {
    // The double quote in the name appears as `&quot;` in the attribute, and the instructions lose
    // their surrounding spaces and newlines.
    val env = SkillEnvelope.formatL1("a\"b", "desc", "\n do it \n", Some("/s/a/SKILL.md"))
    assertEquals("<skill name=\"a&quot;b\" location=\"/s/a/SKILL.md\">\n<description>desc</description>\n<instructions>\ndo it\n</instructions>\n</skill>", env)
  }

  private def write(p: Path, text: String): Unit = {
    Files.createDirectories(p.getParent)
    Files.writeString(p, text)
  }
}
