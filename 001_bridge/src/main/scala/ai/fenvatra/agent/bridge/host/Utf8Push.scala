package ai.fenvatra.agent.bridge.host

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/** Incremental UTF-8 decoder that retains a multi-byte sequence split across reads. Single-threaded use only: each
  * connection owns its own instance inside its dedicated IO thread.
  */
private[host] final class Utf8Push:
  /**
   * Malformed bytes become U+FFFD instead of throwing.
   */
  private val decoder: CharsetDecoder = StandardCharsets.UTF_8.newDecoder()
    .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
  private var leftover: Array[Byte] = Array.emptyByteArray

  /** Decode `buf` (raw bytes just read off the wire), appending to the retained partial-sequence bytes, and return the
    * complete text decoded so far. A trailing incomplete UTF-8 sequence is held until more bytes arrive. `end`
    * flushes any final pending sequence (call once when the stream closes). */
  def push(buf: ByteBuffer, end: Boolean = false): String =
    val bytes = new Array[Byte](buf.remaining()); buf.get(bytes)
    val in = ByteBuffer.allocate(leftover.length + bytes.length)
    in.put(leftover).put(bytes); in.flip()
    // A UTF-8 byte never yields more than one char (4 bytes give 2 chars), so a single decode call
    // cannot overflow this buffer.
    val out = CharBuffer.allocate(in.remaining() + 1)
    decoder.decode(in, out, end)
    if end then decoder.flush(out)
    // The bytes kept here are an incomplete trailing sequence, such as the first 2 of the 3 bytes
    // of "€". After end they are cleared.
    leftover = if !end && in.hasRemaining then { val rem = new Array[Byte](in.remaining()); in.get(rem); rem } else Array.emptyByteArray
    out.flip(); out.toString
