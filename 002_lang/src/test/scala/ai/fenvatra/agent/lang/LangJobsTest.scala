/*
 * Runs each public entry point once on small sources and checks its exact output. Comparing
 * against `Heuristic.parse` and `Lexical.parse` shows which route `parse` chose for each file.
 */
package ai.fenvatra.agent.lang

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.charset.StandardCharsets.UTF_8

/** One test per public job of the library, on small sources parsed by the real grammars. */
class LangJobsTest {
  private val javaSrc =
    "package com.example;\n\nclass Greeter extends Base {\n  void greet() {\n    System.out.println(\"hi\");\n  }\n}\n"

  @Test def parseJavaThroughTheCuratedPack(): Unit = {
    val p = parse("src/Greeter.java", javaSrc.getBytes(UTF_8)).get
    assertEquals("java", p.lang)
    // Names are qualified by the package declaration, and methods are also qualified by their
    // class.
    assertEquals(Vector("com.example.Greeter" -> "class", "com.example.Greeter.greet" -> "function"),
      p.symbols.map(s => s.fqn -> s.kind))
    assertEquals(Vector(("class", 3, 7), ("function", 4, 6)), p.chunks.map(c => (c.kind, c.startLine, c.endLine)))
    assertEquals(Some("com.example.Greeter.greet"), p.chunks(1).symbolFqn)
    // The call edge keeps only the method name `println` and drops its receiver.
    assertEquals(Set(ParsedEdge("com.example.Greeter.greet", "println", "calls", 1.0),
      ParsedEdge("com.example.Greeter", "Base", "extends", 1.0)), p.edges.toSet)
    assertEquals(0, p.errorNodes)
  }

  @Test def parseCuratedPython(): Unit = {
    val src = "class Shape(Base):\n    def area(self):\n        return compute(self)\n"
    val p = parseCurated("python", src.getBytes(UTF_8))
    assertEquals(Vector("Shape", "Shape.area"), p.symbols.map(_.fqn))
    assertEquals(Set(ParsedEdge("Shape.area", "compute", "calls", 1.0), ParsedEdge("Shape", "Base", "extends", 1.0)),
      p.edges.toSet)
  }

  @Test def rustGoesThroughTheHeuristic(): Unit = {
    val src = "fn main() {\n    let total = 1;\n}\n"
    val p = parse("main.rs", src.getBytes(UTF_8)).get
    // Rust has no curated pack, so `parse` must equal a direct heuristic run. That run records the
    // `let` binding as a variable, not `main`, and finds no edges.
    assertEquals(p, Heuristic.parse("rust", Grammars.get("rust").get, src.getBytes(UTF_8)))
    assertEquals(Vector("total" -> "variable"), p.symbols.map(s => s.fqn -> s.kind))
    assertTrue(p.edges.isEmpty)
  }

  @Test def textGoesThroughTheLexicalFallback(): Unit = {
    assertEquals(Some("text"), Lexical.langOf("notes/todo.txt"))
    val p = parse("notes/todo.txt", "Call parseHeader\nthen stop\n".getBytes(UTF_8)).get
    assertEquals(Lexical.parse("text", "Call parseHeader\nthen stop\n".getBytes(UTF_8)), p)
    // Two newline-ended lines give an end line of 3. The idents hold each camel part lowercased
    // plus the whole word lowercased, each once.
    assertEquals(Vector(ParsedChunk(0, "fragment", 1, 3, None, "Call parseHeader\nthen stop\n",
      Seq("call", "parse", "header", "parseheader", "then", "stop"))), p.chunks)
  }

  @Test def everyGrammarLoadsWithItsVersion(): Unit = {
    val langs = Set("scala", "typescript", "tsx", "markdown", "python", "java", "go", "rust", "javascript", "c",
      "cpp", "csharp")
    for lang <- langs do assertTrue(Grammars.available(lang) && Grammars.get(lang).isDefined, lang)
    assertEquals(langs, Grammars.versions.keySet)
    assertEquals("0.23.5", Grammars.versions("java"))
  }

  @Test def langPacks(): Unit = {
    assertEquals(Some("cpp"), LangPacks.langOf("a/b.test.hpp"))
    assertTrue(LangPacks.hasPack("java"))
    assertFalse(LangPacks.hasPack("rust"))
    // `assertSame` requires the same query instance on every call.
    assertSame(LangPacks.query("python"), LangPacks.query("python"))
  }

  @Test def windowsAndIdents(): Unit = {
    // With a size of 0, 250 lines are still cut into 100-line windows that start every 80 lines,
    // so neighbouring windows share 20 lines.
    assertEquals(Vector(LineSpan(1, 100), LineSpan(81, 180), LineSpan(161, 250)), windows(LineSpan(1, 250), 0))
    // The upper-case run `HTTP` stays one part, and the trailing digit survives only in the joined
    // ident.
    assertEquals(Seq("parse", "http", "server", "parsehttpserver2"), idents("parseHTTPServer2"))
    // Both spellings yield the same three idents, and each appears only once.
    assertEquals(Seq("get", "name", "getname"), chunkIdents(Seq("getName", "get_name")))
  }
}
