package ai.fenvatra.agent.catalog

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import scala.util.Using

/** The built-in skills, which ship as resources of the program (`ai/fenvatra/agent/catalog/builtin/<name>/SKILL.md`),
  * projected onto disk under `~/.fast/skills/builtin` so that they have a folder like any other skill.
  */
object BuiltinSkillProjection:

  /** The names of the built-in skills. */
  val Names: List[String] = List("plan", "goal", "loop")

  /** The root of the projected built-in skills; a file that is missing or differs from the program's copy
    * is written first.
    */
  def current: Path =
    val root = Path.of(System.getProperty("user.home"), ".fast", "skills", "builtin")
    Names.foreach { name =>
      val text = resource(name)
      val file = root.resolve(name).resolve(SkillDoc.FileName)
      if !Files.isRegularFile(file) || Files.readString(file, StandardCharsets.UTF_8) != text then
        Files.createDirectories(file.getParent)
        Files.writeString(file, text, StandardCharsets.UTF_8)
    }
    root

  private def resource(name: String): String =
    val path = s"/ai/fenvatra/agent/catalog/builtin/$name/${SkillDoc.FileName}"
    val in = Option(getClass.getResourceAsStream(path)).getOrElse(throw new IllegalStateException(s"missing resource $path"))
    Using.resource(in)(s => new String(s.readAllBytes(), StandardCharsets.UTF_8))
