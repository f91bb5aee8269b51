package ai.fenvatra.agent.lang

import java.nio.file.{Files, Paths}

/** Prints the chunks, symbols and edges that `parse` finds in each file named on the command line. */
@main def showParse(paths: String*): Unit =
  for path <- paths do
    parse(path, Files.readAllBytes(Paths.get(path))) match
      case None => println(s"$path: no language")
      case Some(p) =>
        println(s"$path: ${p.lang}, ${p.errorNodes} error nodes")
        p.chunks.foreach(c => println(s"chunk ${c.chunkNo} ${c.kind} ${c.startLine}-${c.endLine} ${c.symbolFqn.getOrElse("")}"))
        p.symbols.foreach(s => println(s"symbol ${s.fqn}#${s.seq} ${s.kind} ${s.startLine}-${s.endLine}"))
        p.edges.foreach(e => println(s"edge ${e.srcFqn} -${e.edgeType}-> ${e.dstFqn}"))
