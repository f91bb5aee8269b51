/*
 * Checks the shared rules behind parsing: dispatch for unknown files, the heuristic fallback, file
 * gates, windowing, and edge inputs such as blank text and non-UTF-8 bytes.
 */
package ai.fenvatra.agent.lang

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}

/** The rules the parse jobs rest on: dispatch, file gates, windowing and encoding. */
class LangRulesTest {
  @Test def unknownExtensionHasNoParse(): Unit = {
    assertEquals(None, parse("data/blob.xyz", "x".getBytes(UTF_8)))
    assertEquals(None, parse("Makefile", "all:".getBytes(UTF_8)))
  }

  @Test def curatedSetLeavingOutTheLanguageUsesTheHeuristic(): Unit = {
    // Java is left out of the curated set here, so symbols are still found but the heuristic
    // yields no edges.
    val p = parse("A.java", "class A { void f() { g(); } }".getBytes(UTF_8), curated = Some(Set("python"))).get
    assertEquals(Vector("A", "A.f"), p.symbols.map(_.fqn))
    assertTrue(p.edges.isEmpty)
  }

  @Test def tooLargeOrBinaryIsNotIndexable(): Unit = {
    assertTrue(indexable("plain".getBytes(UTF_8)))
    assertFalse(indexable(Array.fill[Byte](MaxFileBytes + 1)(32)))
    // A zero byte makes the content count as binary.
    assertFalse(indexable(Array[Byte](65, 0, 66)))
  }

  @Test def windowsOnlyOversizedSpans(): Unit = {
    // A 120-line span at exactly `MaxChunkChars` stays whole, while 250 lines of the same size are
    // cut.
    assertEquals(Vector(LineSpan(3, 122)), windows(LineSpan(3, 122), MaxChunkChars))
    assertEquals(Vector(LineSpan(1, 90)), windows(LineSpan(1, 90), MaxChunkChars + 1))
    assertEquals(Vector(LineSpan(1, 100), LineSpan(81, 180), LineSpan(161, 250)), windows(LineSpan(1, 250), MaxChunkChars))
  }

  @Test def eachWindowOfASplitNodeCarriesItsOwnIdents(): Unit = {
    val src = ("class Big {\n" + (1 to 130).map(i => s"  int field$i;\n").mkString + "}\n").getBytes(UTF_8)
    // `Some(Set.empty)` sends Java through the heuristic, so both routes must split the 132-line
    // class into two windows.
    for p <- Seq(parseCurated("java", src), parse("Big.java", src, curated = Some(Set.empty)).get) do {
      val windows = p.chunks.filter(c => c.kind == "fragment" && c.symbolFqn.contains("Big")).map(_.idents)
      assertEquals(2, windows.size)
      assertTrue(windows(0).contains("field1") && !windows(0).contains("field130"))
      assertTrue(windows(1).contains("field130") && !windows(1).contains("field1"))
    }
  }

  @Test def blankTextHasNoChunks(): Unit =
    assertTrue(Lexical.parse("text", " \n\n".getBytes(UTF_8)).chunks.isEmpty)

  @Test def fileWithoutDefinitionsIsOneFragment(): Unit = {
    val p = parseCurated("python", "print(1)\n".getBytes(UTF_8))
    assertEquals(Vector(("fragment", 1, 2, None)), p.chunks.map(c => (c.kind, c.startLine, c.endLine, c.symbolFqn)))
  }

  @Test def nonUtf8NamesStayAligned(): Unit = {
    val src = "class A {\n  String s = \"caf\u00e9\u00e9\u00e9\";\n  void helper() {}\n}\n"
    // The ISO-8859-1 bytes for é are not valid UTF-8, yet the names after them must still come out
    // right.
    assertEquals(Vector("A", "A.s", "A.helper"), parseCurated("java", src.getBytes(ISO_8859_1)).symbols.map(_.fqn))
  }
}
