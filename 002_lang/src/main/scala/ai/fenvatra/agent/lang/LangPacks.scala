/*
 * Maps file extensions to language ids from a classpath registry, and builds one tree-sitter query
 * per language from that language's index.scm, caching it so later calls reuse the same instance.
 */
package ai.fenvatra.agent.lang

import java.util.concurrent.ConcurrentHashMap
import scala.io.Source
import scala.util.Using
import _root_.org.treesitter.{TSLanguage, TSQuery}

/** 语言包:registry.conf 惯例表 + Query 单例缓存。 */
object LangPacks:
  private val queries = new ConcurrentHashMap[String, TSQuery]()

  lazy val registry: Map[String, String] = Using.resource(resource("/codeindex/langs/registry.conf")) { src =>
    src.getLines().map(_.trim).filter(l => l.nonEmpty && !l.startsWith("#")).flatMap { line =>
      // Each line is a language id followed by its extensions; if two lines name the same
      // extension, the later one wins in toMap.
      val parts = line.split("\\s+").toSeq; parts.tail.map(ext => ext -> parts.head)
    }.toMap
  }

  /** 路径 → 语言 id(按含点的扩展名查表)。 */
  def langOf(path: String): Option[String] =
    // The key keeps the dot, so "src/A.scala" looks up ".scala"; a path without a dot yields None.
    val dot = path.lastIndexOf('.'); if dot < 0 then None else registry.get(path.substring(dot))

  def hasPack(lang: String): Boolean = getClass.getResource(s"/codeindex/langs/$lang/index.scm") != null

  def grammar(lang: String): TSLanguage = Grammars.get(lang).getOrElse(throw new IllegalArgumentException(s"无 grammar: $lang"))

  /** 单例缓存:同语言复用同一 TSQuery。 */
  def query(lang: String): TSQuery = queries.computeIfAbsent(lang, l => new TSQuery(grammar(l), scm(l)))

  private def scm(lang: String): String =
    Using.resource(resource(s"/codeindex/langs/$lang/index.scm"))(_.mkString)

  private def resource(path: String): Source = {
    val in = getClass.getResourceAsStream(path); if in == null then throw new IllegalStateException(s"语言包资源缺失: $path"); Source.fromInputStream(in, "UTF-8")
  }
