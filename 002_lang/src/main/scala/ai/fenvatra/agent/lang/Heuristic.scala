package ai.fenvatra.agent.lang

import org.treesitter.{TSLanguage, TSNode, TSParser}

import java.nio.charset.StandardCharsets
import scala.collection.mutable.ArrayBuffer

/** Extracts definition-shaped nodes (anything ending in `_definition` / `_declaration`) and
  * emits each top-level definition as its own chunk (with `fragment` windows when oversized) —
  * nested methods and local variables are *not* standalone chunks (they belong to their parent's
  * chunk). Names are resolved from the node's `name` field or its first identifier-like child. */
object Heuristic {

  def parse(lang: String, grammar: TSLanguage, raw: Array[Byte]): Parsed = {
    val src = new String(raw, StandardCharsets.UTF_8)
    // Tree offsets index the UTF-8 of src, which differs from raw where raw is not valid UTF-8.
    val bytes = src.getBytes(StandardCharsets.UTF_8)
    val parser = new TSParser(); parser.setLanguage(grammar)
    val tree = parser.parseString(null, src)
    val root = tree.getRootNode

    // This checks normalized kinds from kindOf, so a struct_definition counts as a scope through
    // "class".
    def isScopeKind(kind: String): Boolean = kind match {
      case "class" | "object" | "trait" | "function" | "module" | "interface" | "enum" => true
      case _ => false
    }

    case class Hit(node: TSNode, kind: String, name: String)
    val hits = ArrayBuffer.empty[Hit]

    // Record every named definition and keep descending, so nested definitions are collected too.
    def walk(n: TSNode): Unit = {
      val t = n.getType
      if (isDefNode(t)) {
        // Definitions without a resolvable name are dropped from both chunks and symbols.
        nameOf(n, bytes).foreach(name => hits += Hit(n, kindOf(t), name))
      }
      var i = 0
      while (i < n.getChildCount) { walk(n.getChild(i)); i += 1 }
    }
    walk(root)

    // A node is identified by its byte span plus grammar symbol. This lets a parent reached
    // through getParent match a hit recorded during the walk. The symbol separates a wrapper from
    // a child with the same span.
    def keyOf(n: TSNode): (Int, Int, Int) =
      (n.getStartByte, n.getEndByte, n.getSymbol)

    // Precompute scope names for fqn walking (cheaper than re-walking each time).
    val scopeNames: Map[(Int, Int, Int), String] = hits
      .filter(h => isScopeKind(h.kind))
      .map(h => keyOf(h.node) -> h.name)
      .toMap

    // The -1 limit keeps trailing empty lines, so line indexes line up with tree rows.
    val srcLines = src.split("\n", -1)

    // Top-level hits = hits whose enclosing-scope count is zero. We pick these as chunks;
    // nested hits still get indexed as symbols below, but they don't get their own chunks.
    val topHits = hits.filter { h =>
      // A hit is top-level only when none of its ancestors is a recorded scope. Definitions nested
      // in a class or function become symbols, not separate chunks.
      ancestors(h.node).count { a => scopeNames.contains(keyOf(a)) } == 0
    }

    val chunks = ArrayBuffer.empty[ParsedChunk]
    for (h <- topHits.sortBy(_.node.getStartByte)) {
      // Tree rows are 0-based. Lines here are 1-based and inclusive, and slice subtracts 1 again.
      val start = h.node.getStartPoint.getRow + 1; val end = h.node.getEndPoint.getRow + 1
      val content = slice(srcLines, start, end)
      val fqn = fqnOf(scopeNames, h.node, h.name)
      for (w <- windows(LineSpan(start, end), content.length)) {
        val body = slice(srcLines, w.start, w.end)
        // chunkNo equals the buffer size, so numbers are dense and 0-based in emission order.
        chunks += ParsedChunk(chunks.size,
          kind = if (w.start == start && w.end == end) h.kind else "fragment",
          startLine = w.start, endLine = w.end, symbolFqn = Some(fqn), content = body,
          idents = chunkIdents(identifierTokens(h.node, bytes, w)))
      }
    }

    // Fallback: window the whole file into fragments if nothing matched.
    if (chunks.isEmpty && src.linesIterator.exists(_.trim.nonEmpty)) {
      for (w <- windows(LineSpan(1, srcLines.length), src.length))
        chunks += ParsedChunk(chunks.size, "fragment", w.start, w.end, None,
          slice(srcLines, w.start, w.end),
          chunkIdents(identifierTokens(root, bytes, w)))
    }

    // This returns None for lines outside every chunk.
    def chunkNoAt(line: Int): Option[Int] = chunks.find(c => c.startLine <= line && line <= c.endLine).map(_.chunkNo)

    // Symbols: every hit (top-level OR nested). Each is assigned the first chunk containing
    // its start line. They just don't create a second chunk.
    val symbolsRaw = hits.toVector.sortBy(_.node.getStartByte).map { h =>
      val startLine = h.node.getStartPoint.getRow + 1
      (fqnOf(scopeNames, h.node, h.name), h.name, h, startLine)
    }
    val symbols = symbolsRaw.groupBy(_._1).values.toVector.flatMap { group =>
      // seq numbers repeated fqns, such as overloads, in start-line order: 0, 1, and so on.
      group.sortBy(_._4).zipWithIndex.map { case ((fqn, name, h, startLine), seq) =>
        ParsedSymbol(fqn, seq, name, h.kind, chunkNoAt(startLine), startLine, h.node.getEndPoint.getRow + 1,
          slice(srcLines, startLine, startLine).trim.take(160))
      }
    }.sortBy(s => (s.startLine, s.fqn))

    Parsed(lang, chunks.toVector, symbols, Vector.empty, countErrors(root))
  }

  /** A "definition" is anything whose tree-sitter node type ends in `_definition` or
    * `_declaration`. */
  private def isDefNode(t: String): Boolean =
    t.endsWith("_definition") || t.endsWith("_declaration")

  /** `function_definition` → `function`, `class_declaration` → `class`, etc. Unknown base names
    * are returned unchanged. */
  private def kindOf(nodeType: String): String =
    nodeType.stripSuffix("_definition").stripSuffix("_declaration") match {
      case "class" | "struct" | "union" => "class"
      case "interface" | "protocol" | "trait" => "interface"
      case "enum"               => "enum"
      case "object"             => "object"
      case "module" | "package" | "namespace" => "module"
      case "function" | "method" | "constructor" => "function"
      case "type_alias" | "typealias" | "type"    => "type"
      case "val" | "var" | "let" | "const" | "field" | "property" | "variable" => "variable"
      case other                => other
    }

  /** Resolve a definition node's display name via its `name` field, else its first identifier-
    * shaped child (any child type containing `identifier`, plus a few exact types). */
  private def nameOf(n: TSNode, bytes: Array[Byte]): Option[String] = {
    val byField = n.getChildByFieldName("name")
    // An empty name field gives None without trying the child fallback.
    if (byField != null && !byField.isNull) Some(text(bytes, byField)).filter(_.nonEmpty)
    else {
      var i = 0; var out: Option[String] = None
      while (i < n.getChildCount && out.isEmpty) {
        val c = n.getChild(i); val t = c.getType
        if (t.contains("identifier") || t == "name" || t == "type_identifier" ||
            t == "property_identifier" || t == "field_identifier") {
          val s = text(bytes, c); if (s.nonEmpty) out = Some(s)
        }
        i += 1
      }
      out
    }
  }

  private def text(bytes: Array[Byte], node: TSNode): String =
    // Node offsets are UTF-8 byte offsets, so text is decoded from the bytes rather than by
    // indexing src.
    new String(bytes, node.getStartByte, node.getEndByte - node.getStartByte, StandardCharsets.UTF_8)

  private def identifierTokens(node: TSNode, bytes: Array[Byte], within: LineSpan): Seq[String] = {
    val out = ArrayBuffer.empty[String]
    def walkIdents(n: TSNode): Unit = {
      val t = n.getType
      // Comment and string subtrees, and those wholly outside the lines of `within`, are skipped
      // entirely. Only leaf identifiers are collected, duplicates included.
      if (!t.contains("comment") && !t.contains("string") &&
          n.getStartPoint.getRow < within.end && n.getEndPoint.getRow >= within.start - 1) {
        if (n.getChildCount == 0) { if (t.contains("identifier")) out += text(bytes, n) }
        else { var i = 0; while (i < n.getChildCount) { walkIdents(n.getChild(i)); i += 1 } }
      }
    }
    walkIdents(node); out.toSeq
  }

  private def countErrors(root: TSNode): Int = {
    var count = 0
    def walkErrors(n: TSNode): Unit = {
      if (n.isError || n.isMissing) count += 1
      var i = 0; while (i < n.getChildCount) { walkErrors(n.getChild(i)); i += 1 }
    }
    walkErrors(root)
    count
  }

  private def ancestors(node: TSNode): Iterator[TSNode] =
    Iterator.iterate(node.getParent)(_.getParent).takeWhile(n => n != null && !n.isNull)

  private def fqnOf(scopeNames: Map[(Int, Int, Int), String], node: TSNode, name: String): String = {
    def keyOf(n: TSNode): (Int, Int, Int) = (n.getStartByte, n.getEndByte, n.getSymbol)
    // Ancestors come innermost first, so the list is reversed. For example, f inside B inside A
    // gives "A.B.f".
    val scopes = ancestors(node).flatMap { a => scopeNames.get(keyOf(a)) }.toVector.reverse
    (scopes :+ name).mkString(".")
  }

  private def slice(srcLines: Array[String], startLine: Int, endLine: Int): String =
    srcLines.slice(startLine - 1, endLine).mkString("\n")
}
