// Stand-in for the host platform: the local file system.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

class LocalFileSystem {
  fun findFileByPath(path: String): VirtualFile? =
    try { findFileByNioFile(Path.of(path)) } catch (e: InvalidPathException) { null }

  /**
   * Reads the disk on each call, so new files are found without a refresh; the platform's version
   * sees only the VFS cache.
   */
  fun findFileByNioFile(path: Path): VirtualFile? = if (Files.exists(path)) VirtualFile(path) else null

  fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  fun refreshAndFindFileByNioFile(path: Path): VirtualFile? = findFileByNioFile(path)

  companion object {
    private val theInstance = LocalFileSystem()
    @JvmStatic fun getInstance(): LocalFileSystem = theInstance
  }
}
