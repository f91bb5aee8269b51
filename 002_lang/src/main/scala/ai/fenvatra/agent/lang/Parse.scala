/*
 * Turns a source file's bytes into a Parsed result: source-line chunks, symbols with dotted
 * qualified names, call and extends edges, and a count of error nodes. parse chooses the route: a
 * query-driven tree-sitter parse when the language has a pack and a grammar and the optional
 * curated set allows it, then a grammar heuristic, and a lexical parse when no language is known.
 * parseCurated runs one query over the tree and fills shared mutable tables (defs, scope names,
 * chunk nodes, call and super sites), which the chunk, symbol and edge stages then read in that
 * order. Nodes from different captures are matched by a (start byte, end byte, symbol) key.
 */
package ai.fenvatra.agent.lang

import org.treesitter.{TSNode, TSParser, TSQueryCursor, TSQueryMatch}

import java.nio.charset.StandardCharsets
import scala.collection.mutable

/** Parses `bytes` by the language of `path`: curated pack, grammar heuristic, or lexical fallback. */
def parse(path: String, bytes: Array[Byte], curated: Option[Set[String]] = None): Option[Parsed] =
  // The lexical route below runs when no language is found, and also when the curated route is
  // skipped and Grammars.get returns None.
  LangPacks.langOf(path).flatMap { lang =>
    // None lets every language use its curated pack; Some(Set("scala")) sends any other language
    // to the heuristic.
    val preferCurated = curated.forall(_.contains(lang))
    if preferCurated && LangPacks.hasPack(lang) && Grammars.available(lang) then Some(parseCurated(lang, bytes))
    else Grammars.get(lang).map(g => Heuristic.parse(lang, g, bytes))
  }
    .orElse(Lexical.langOf(path).map(l => Lexical.parse(l, bytes)))

/** Curated tree-sitter parse for `lang`: returns its chunks, symbols, and call and extends edges. */
def parseCurated(lang: String, raw: Array[Byte]): Parsed =
  // kind is the capture-name suffix, so "def.class" gives "class"; nameNode is the def.name node
  // from the same match.
  case class Def(node: TSNode, kind: String, nameNode: TSNode)

  // Separate TSNode instances stand for the same node when span and symbol agree, so this key is
  // used for lookups.
  def keyOf(n: TSNode): (Int, Int, Int) = (n.getStartByte, n.getEndByte, n.getSymbol)

  def ancestors(n: TSNode): Iterator[TSNode] =
    // Starts at the parent, so the node itself is never included, and stops above the root.
    Iterator.iterate(n.getParent)(_.getParent).takeWhile(p => p != null && !p.isNull)

  val src    = new String(raw, StandardCharsets.UTF_8)
  // Tree offsets index the UTF-8 of src, which differs from raw where raw is not valid UTF-8.
  val bytes  = src.getBytes(StandardCharsets.UTF_8)
  val parser = new TSParser()
  parser.setLanguage(LangPacks.grammar(lang))
  val tree = parser.parseString(null, src)
  val root = tree.getRootNode
  val query  = LangPacks.query(lang)
  val cursor = new TSQueryCursor()
  cursor.exec(query, root)

  // Shared tables filled by the match loop and read by every later stage.
  val defs: mutable.ArrayBuffer[Def]       = mutable.ArrayBuffer.empty
  val scopeNames                           = mutable.Map.empty[(Int, Int, Int), String] // scope node key -> scope name
  // Insertion order is kept, and a node captured as chunk by several matches is stored once.
  val chunkKeys: mutable.LinkedHashSet[(Int, Int, Int)] = mutable.LinkedHashSet.empty
  val chunkNodes                           = mutable.Map.empty[(Int, Int, Int), TSNode]
  val calls: mutable.ArrayBuffer[TSNode]   = mutable.ArrayBuffer.empty
  val supers: mutable.ArrayBuffer[TSNode]  = mutable.ArrayBuffer.empty

  val m = new TSQueryMatch()
  while cursor.nextMatch(m) do
    val caps = m.getCaptures.toVector.map(c => (query.getCaptureNameForId(c.getIndex), c.getNode))
    val byName = caps.groupMap(_._1)(_._2)
    // Only the first def.name of a match is used; def and scope captures in a match with no
    // def.name are dropped.
    val nameNode = byName.get("def.name").flatMap(_.headOption)
    caps.foreach { (capName, node) =>
      capName match
        // The pattern also matches "def.name" itself, hence the guard.
        case s"def.$kind" if capName != "def.name" => nameNode.foreach(n => defs += Def(node, kind, n))
        case "ref.call"                            => calls += node
        case "chunk"                               =>
          val key = keyOf(node)
          if !chunkKeys.contains(key) then { chunkKeys += key; chunkNodes(key) = node }
        case "scope"                               => nameNode.foreach(n => scopeNames(keyOf(node)) = text(bytes, n))
        case "ref.super"                           => supers += node
        case _                                     => ()
    }

  // All module names joined in match order, so modules "a" and "b" give "a.b"; empty when there
  // are none.
  val packagePrefix = defs.filter(_.kind == "module").map(d => text(bytes, d.nameNode)).mkString(".")
  // When two defs share a key, toMap keeps the later one.
  val defByKey = defs.filterNot(_.kind == "module").map(d => keyOf(d.node) -> d).toMap

  // ---- chunks: captured nodes nested at most one chunk deep; oversized ones windowed
  def chunkDepth(n: TSNode): Int = ancestors(n).count(a => chunkKeys.contains(keyOf(a)))
  // Keeps chunks with fewer than two chunk ancestors: in object > class > method, all three
  // chunks, the method is dropped.
  val selected = chunkKeys.toVector.map(chunkNodes).filter(chunkDepth(_) < 2).sortBy(_.getStartByte)

  // The limit -1 keeps trailing empty lines, so indexes line up with tree rows.
  val srcLines = src.split("\n", -1)
  // Lines are 1-based and inclusive: slice(2, 3) yields srcLines(1) and srcLines(2).
  def slice(startLine: Int, endLine: Int): String = srcLines.slice(startLine - 1, endLine).mkString("\n")

  val chunks = mutable.ArrayBuffer.empty[ParsedChunk]
  for node <- selected do
    // Tree rows are 0-based; spans are 1-based.
    val span    = LineSpan(node.getStartPoint.getRow + 1, node.getEndPoint.getRow + 1)
    val content = slice(span.start, span.end)
    val symbolFqn = defByKey.get(keyOf(node)).map(d => fqnOf(d.node, text(bytes, d.nameNode)))
    val pieces  = windows(span, content.length)
    val fragmented = pieces.size > 1
    for w <- pieces do
      val body = slice(w.start, w.end)
      // When a node is split into several pieces, each becomes a "fragment" but keeps the
      // symbolFqn.
      val kind = if fragmented then "fragment" else defByKey.get(keyOf(node)).map(_.kind).getOrElse("fragment")
      // chunkNo is the buffer size, so numbers run 0, 1, 2 across all pieces.
      chunks += ParsedChunk(chunks.size, kind, w.start, w.end, symbolFqn, body, chunkIdents(identifierTokens(node, bytes, w)))

  // With no chunk captures but some non-blank text, the whole file is windowed into fragments with
  // no symbol.
  if chunks.isEmpty && src.linesIterator.exists(_.trim.nonEmpty) then
    for w <- windows(LineSpan(1, srcLines.length), src.length) do
      chunks += ParsedChunk(chunks.size, "fragment", w.start, w.end, None, slice(w.start, w.end), chunkIdents(identifierTokens(root, bytes, w)))

  // ---- symbols ----------------------------------------------------------------
  def fqnOf(node: TSNode, name: String): String =
    // Ancestors run from inner to outer, so the reverse puts the outermost first: prefix "p",
    // scopes O then A, name f gives "p.O.A.f".
    val scopes = ancestors(node).flatMap(a => scopeNames.get(keyOf(a))).toVector.reverse
    ((Option(packagePrefix).filter(_.nonEmpty).toVector ++ scopes) :+ name).mkString(".")

  def chunkNoAt(line: Int): Option[Int] =
    // Kept chunks can nest, and the buffer is ordered by start, so the first match is the outer
    // chunk.
    chunks.find(c => c.startLine <= line && line <= c.endLine).map(_.chunkNo)

  val symbols = defs.filterNot(_.kind == "module").toVector.sortBy(_.node.getStartByte)
    .map { d =>
      val name     = text(bytes, d.nameNode)
      val fqn      = fqnOf(d.node, name)
      val startLine = d.node.getStartPoint.getRow + 1
      (fqn, name, d, startLine)
    }
    .groupBy(_._1).values.toVector
    .flatMap(group => group.sortBy(_._4).zipWithIndex.map { case ((fqn, name, d, startLine), seq) =>
      ParsedSymbol(fqn, seq, name, d.kind, chunkNoAt(startLine), startLine, d.node.getEndPoint.getRow + 1,
        slice(startLine, startLine).trim.take(160))
    })
    .sortBy(s => (s.startLine, s.fqn))

  // ---- edges: call/extends sites -> the nearest enclosing def -------------------
  def enclosingFqn(node: TSNode): Option[String] =
    // The nearest def above the site; sites outside every def yield no edge.
    ancestors(node).flatMap(a => defByKey.get(keyOf(a))).nextOption().map(d => fqnOf(d.node, text(bytes, d.nameNode)))

  val edges = (
    calls.toVector.flatMap(n => enclosingFqn(n).map(srcFqn => ParsedEdge(srcFqn, text(bytes, n), "calls", 1.0))) ++
    supers.toVector.flatMap(n => enclosingFqn(n).map(srcFqn => ParsedEdge(srcFqn, text(bytes, n), "extends", 1.0)))).distinct

  Parsed(lang, chunks.toVector, symbols, edges, countErrors(root))

def text(bytes: Array[Byte], node: TSNode): String =
  // Offsets index the re-encoded bytes the tree was built from, not raw.
  new String(bytes, node.getStartByte, node.getEndByte - node.getStartByte, StandardCharsets.UTF_8)

/** Every leaf identifier token under `node` on the lines of `within`, skipping comment and string nodes. */
def identifierTokens(node: TSNode, bytes: Array[Byte], within: LineSpan): Seq[String] =
  val out = mutable.ArrayBuffer.empty[String]
  def walk(n: TSNode): Unit =
    val t = n.getType
    // Substring tests skip whole subtrees of types such as line comments or string literals, and
    // subtrees wholly outside `within` (tree rows are 0-based) are skipped too.
    if !(t.contains("comment") || t.contains("string")) &&
        n.getStartPoint.getRow < within.end && n.getEndPoint.getRow >= within.start - 1 then
      if n.getChildCount == 0 then
        // Only leaves are tested, and the substring test also accepts leaf types such as
        // "type_identifier".
        if t.contains("identifier") then out += text(bytes, n)
      else
        var i = 0
        while i < n.getChildCount do { walk(n.getChild(i)); i += 1 }
  walk(node)
  out.toSeq

def countErrors(root: TSNode): Int =
  var n = 0
  def walk(x: TSNode): Unit =
    // Counts both ERROR nodes and MISSING nodes, and keeps walking inside errors, so nested errors
    // each count.
    if x.isError || x.isMissing then n += 1
    var i = 0
    while i < x.getChildCount do { walk(x.getChild(i)); i += 1 }
  walk(root)
  n
