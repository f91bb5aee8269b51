/*
 * Tests the file helpers against a JUnit temporary root. `resolveInside` refuses any path that
 * ends up outside the root and can demand that the file exist. `writeText` with `WriteLock.Create`
 * fails if the file exists. With `WriteLock.Cas` it fails unless both the given mtime and byte
 * count match the file on disk. `readText` sorts failures into Binary, TooLarge, Missing and
 * IsDir.
 */
package ai.fenvatra.agent.shard

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.file.{Files, Path}
import java.nio.file.attribute.FileTime

/** The rules the workspace-file editor rests on: paths stay inside the root, writes are compare-and-set, reads are text. */
class WorkspaceDiskTest {
  @Test def pathsOutsideTheRootAreRefused(@TempDir root: Path): Unit = {
    assertEquals(Left(DiskFail.Outside), resolveInside(root, "../escape.txt", mustExist = false))
    // ".." is refused even after first stepping down into a folder.
    assertEquals(Left(DiskFail.Outside), resolveInside(root, "a/../../escape.txt", mustExist = false))
    // An absolute path outside the root is refused like a relative escape.
    assertEquals(Left(DiskFail.Outside), resolveInside(root, root.getParent.resolve("x").toString, mustExist = false))
    assertEquals(Right(root.resolve("a/b.txt")), resolveInside(root, "a/b.txt", mustExist = false))
    // The same path passes without `mustExist` and fails as Missing with it.
    assertEquals(Left(DiskFail.Missing), resolveInside(root, "a/b.txt", mustExist = true))
  }

  @Test def writesCompareAndSetOnMtime(@TempDir root: Path): Unit = {
    val created = writeText(root, "notes/a.txt", "one", WriteLock.Create).toOption.get
    assertEquals("notes/a.txt", created.relativePath)
    assertEquals(Left(DiskFail.Conflict), writeText(root, "notes/a.txt", "again", WriteLock.Create))
    // The file changes on disk after the client read it: the client's mtime is now stale.
    Files.setLastModifiedTime(root.resolve("notes/a.txt"), FileTime.fromMillis(created.mtime + 5000))
    // The stale mtime alone causes the conflict, and the content stays "one".
    assertEquals(Left(DiskFail.Conflict), writeText(root, "notes/a.txt", "two", WriteLock.Cas(created.mtime, Some(3L))))
    val current = readText(root, "notes/a.txt").toOption.get
    assertEquals("one", current.content)
    // A fresh mtime with a wrong byte count still conflicts.
    assertEquals(Left(DiskFail.Conflict), writeText(root, "notes/a.txt", "two", WriteLock.Cas(current.mtime, Some(9L))))
    val written = writeText(root, "notes/a.txt", "two", WriteLock.Cas(current.mtime, Some(current.bytes)))
    // "two" is written as 3 bytes.
    assertEquals(3L, written.toOption.get.bytes)
    assertEquals("two", readText(root, "notes/a.txt").toOption.get.content)
  }

  @Test def readsRefuseWhatIsNotText(@TempDir root: Path): Unit = {
    Files.write(root.resolve("image.bin"), Array[Byte](1, 0, 2))
    // Three MiB of text is over the read limit, and the bytes above include zeros.
    Files.write(root.resolve("big.txt"), Array.fill[Byte](3 * 1024 * 1024)('a'.toByte))
    Files.createDirectories(root.resolve("dir"))
    assertEquals(Left(DiskFail.Binary), readText(root, "image.bin"))
    assertEquals(Left(DiskFail.TooLarge), readText(root, "big.txt"))
    assertEquals(Left(DiskFail.Missing), readText(root, "absent.txt"))
    assertEquals(Left(DiskFail.IsDir), readText(root, "dir"))
  }
}
