package ai.fenvatra.agent.bridge.host

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Socket reads split a character across frames; the decoder must keep the partial bytes. */
class Utf8PushTest {
  @Test def holdsASplitSequenceUntilTheRestArrives(): Unit = {
    val bytes = "a€b".getBytes(UTF_8)
    val push = new Utf8Push
    assertEquals("a", push.push(ByteBuffer.wrap(bytes, 0, 2)))
    assertEquals("€b", push.push(ByteBuffer.wrap(bytes, 2, bytes.length - 2)))
    assertEquals("\uFFFD", push.push(ByteBuffer.wrap(Array[Byte](0xE2.toByte)), end = true))
  }
}
