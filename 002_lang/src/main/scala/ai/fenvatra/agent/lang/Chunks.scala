package ai.fenvatra.agent.lang

/** 切片算法与版本号(纯逻辑,可单测)。 */
val MaxChunkLines = 120
val MaxChunkChars = 4000
val WindowLines   = 100
val OverlapLines  = 20
val ChunkerVersion = "1"
val ScopeVersion   = "1"
val MaxFileBytes   = 1 << 20

/** 超限软块滑窗切片(开头行起、步长 = 窗-叠、total 钳位)。 */
def windows(span: LineSpan, chars: Int): Vector[LineSpan] = {
  if (span.lines <= MaxChunkLines && chars <= MaxChunkChars) Vector(span)
  else {
    // Windows step 80 lines and are sized by lines only; a window starts only while the one before
    // ends short of span.end. Example: span 1..250 gives 1-100, 81-180, 161-250. A span of at most
    // 100 lines stays one window even when over MaxChunkChars.
    val starts = Iterator.iterate(span.start)(_ + (WindowLines - OverlapLines))
      .takeWhile(s => s == span.start || s + OverlapLines <= span.end).toVector
    starts.map(s => LineSpan(s, math.min(s + WindowLines - 1, span.end)))
  }
}

/** 二进制嗅探(前 8KB 有 NUL)与文件级闸门。 */
def indexable(bytes: Array[Byte]): Boolean =
  bytes.length <= MaxFileBytes && !isBinary(bytes)

def isBinary(bytes: Array[Byte]): Boolean =
  // Only the first 8192 bytes are scanned.
  bytes.view.take(8192).exists(_ == 0)
