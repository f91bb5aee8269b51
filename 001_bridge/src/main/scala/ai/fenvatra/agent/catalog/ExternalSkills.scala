package ai.fenvatra.agent.catalog

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*
import scala.util.Using

/** The skills kept on disk under one root: each folder directly under it that holds a `SKILL.md`. */
object ExternalSkills:

  /** The skills under `root`, ordered by folder name and tagged with `scope`. A skill is named by its
    * header, or by its folder when the header has no name. A missing root has no skills.
    */
  def at(root: Path, scope: SkillScope): Vector[SkillEntry] =
    if !Files.isDirectory(root) then Vector.empty
    else
      val dirs = Using.resource(Files.list(root))(_.iterator().asScala.toVector)
        .filter(d => Files.isRegularFile(d.resolve(SkillDoc.FileName)))
        .sortBy(_.getFileName.toString)
      dirs.flatMap { dir =>
        val file = dir.resolve(SkillDoc.FileName)
        SkillDoc.read(file).map { doc =>
          val location = Option.when(scope != SkillScope.Builtin)(file.toAbsolutePath.normalize.toString)
          SkillEntry(doc.name.getOrElse(dir.getFileName.toString), doc.description, scope, file, location)
        }
      }
