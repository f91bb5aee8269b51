package ai.fenvatra.agent.lang

import org.treesitter.*

/** Native `TSLanguage*` pointers of the grammars, one per `Grammars` key.
  *
  * Each comes from the grammar's class in the tree-sitter binding, whose library exports the same
  * grammar as the file `Grammars` loads. `TSLanguage.getPtr` is protected, so it is read by
  * reflection.
  */
object GrammarsNative {
  private val getPtr = classOf[TSLanguage].getDeclaredMethod("getPtr")
  getPtr.setAccessible(true)

  private def ptrOf(language: TSLanguage): Long = getPtr.invoke(language).asInstanceOf[Long]

  def scalaPtr(): Long      = ptrOf(new TreeSitterScala())
  def typescriptPtr(): Long = ptrOf(new TreeSitterTypescript())
  def tsxPtr(): Long        = ptrOf(new TreeSitterTsx())
  def markdownPtr(): Long   = ptrOf(new TreeSitterMarkdown())
  def pythonPtr(): Long     = ptrOf(new TreeSitterPython())
  def javaPtr(): Long       = ptrOf(new TreeSitterJava())
  def goPtr(): Long         = ptrOf(new TreeSitterGo())
  def rustPtr(): Long       = ptrOf(new TreeSitterRust())
  def javascriptPtr(): Long = ptrOf(new TreeSitterJavascript())
  def cPtr(): Long          = ptrOf(new TreeSitterC())
  def cppPtr(): Long        = ptrOf(new TreeSitterCpp())
  def csharpPtr(): Long     = ptrOf(new TreeSitterCSharp())
}
