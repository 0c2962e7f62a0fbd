/*
 * Tests the multi-routing file system backend for container paths: roots of the form
 * /docker-<12-character id> each get one file system, built on first use and then reused, while
 * other paths, other id lengths and roots that exist on the given local file system are left
 * unrouted.
 */
package com.intellij.docker.ijent.mrfs

import com.google.common.jimfs.Configuration
import com.google.common.jimfs.Jimfs
import com.intellij.docker.connection.isInDocker
import com.intellij.platform.eel.provider.MultiRoutingFileSystemBackend
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EelDockerMrfsBackendTest {
  private val localFS = FileSystems.getDefault()

  @Test
  fun `the registered backend puts container paths in the container's environment`() {
    // The backend must be registered exactly once in the extension point.
    val backend = MultiRoutingFileSystemBackend.EP_NAME.extensionList.filterIsInstance<EelDockerMrfsBackend>().single()
    assertTrue(isInDocker(Path.of("/docker-0123456789ab/proj")))
    assertTrue("/docker-0123456789ab" in backend.getCustomRoots())
    assertFalse(isInDocker(Path.of("/tmp")))
  }

  @Test
  fun `one file system per container root, built once, with its file stores`() {
    val backend = EelDockerMrfsBackend()
    val fs = backend.compute(localFS, "/docker-aaaaaaaaaaaa/etc")!!
    // The same container root yields the same instance, whatever path below it is asked for.
    assertSame(fs, backend.compute(localFS, "/docker-aaaaaaaaaaaa"))
    assertNotSame(fs, backend.compute(localFS, "/docker-bbbbbbbbbbbb/x"))
    // Each root this backend has built a file system for is listed as a custom root.
    assertEquals(listOf("/docker-aaaaaaaaaaaa", "/docker-bbbbbbbbbbbb"), backend.getCustomRoots())
    assertEquals(2, backend.getCustomFileStores(localFS).size)
    assertTrue(isInDocker(fs.getPath("/etc")))
  }

  @Test
  fun `other paths, full-length ids and roots on the local disk are not routed`() {
    val backend = EelDockerMrfsBackend()
    assertNull(backend.compute(localFS, "/home/user"))
    // An empty id is not routed, nor is a 64-character one.
    assertNull(backend.compute(localFS, "/docker-/x"))
    assertNull(backend.compute(localFS, "/docker-" + "0123456789ab".repeat(5) + "cdef"))
    val local = Jimfs.newFileSystem(Configuration.unix()).apply { Files.createDirectory(getPath("/docker-cccccccccccc")) }
    // The root exists as a directory on the given file system, so it is not routed.
    assertNull(backend.compute(local, "/docker-cccccccccccc/x"))
  }
}
