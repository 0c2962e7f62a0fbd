/*
 * Maps paths under a Docker-specific root prefix to per-container file systems for a multi-routing
 * file system. compute checks a path's prefix and container id, keeps one FileSystemRecord per
 * container root in an atomically swapped list, and creates that record's file system lazily. The
 * file system layers the container's ijent provider, a local-provider fallback for the ephemeral
 * root, and a mounts-aware wrapper. getCustomRoots and getCustomFileStores read the same record
 * list.
 */
package com.intellij.docker.ijent.mrfs

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.docker.ijent.DockerMountsAwareFileSystemProvider
import com.intellij.execution.ijent.nio.IjentEphemeralRootAwareFileSystemProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.eel.impl.fs.telemetry.TracingFileSystemProvider
import com.intellij.platform.eel.provider.MultiRoutingFileSystemBackend
import com.intellij.platform.ijent.community.impl.IjentFailSafeFileSystemPosixApi
import com.intellij.platform.ijent.community.impl.nio.IjentNioFileSystemProvider

import java.io.File
import java.net.URI
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.FileSystemAlreadyExistsException
import java.nio.file.Files
import java.nio.file.spi.FileSystemProvider
import java.util.concurrent.atomic.AtomicReference

class EelDockerMrfsBackend : MultiRoutingFileSystemBackend {
  /**
   * Replaced as a whole, never mutated in place, so readers get a consistent snapshot.
   */
  val fileSystemRecords: AtomicReference<List<FileSystemRecord>> = AtomicReference(emptyList())

  override fun compute(localFS: FileSystem, sanitizedPath: String): FileSystem? {
    if (sanitizedPath.startsWith(DOCKER_PATH_PREFIX).not()) return null

    val containerId = extractIdFromPath(sanitizedPath) ?: return null
    // Only 12-character ids are accepted, so longer or shorter ids fall through to the local file
    // system.
    if (containerId.length != TRUNCATED_CONTAINER_ID_LENGTH) return null

    val fsRoot = DOCKER_PATH_PREFIX + containerId

    // updateAndGet may rerun the lambda on contention, which is harmless because
    // addRecordIfMissing has no side effects.
    val records = fileSystemRecords.updateAndGet { addRecordIfMissing(containerId, fsRoot, it) }
    // Cannot fail, because addRecordIfMissing keeps exactly one record per root.
    val record = records.single { it.fsRoot == fsRoot }

    // Double-checked locking on the record with a volatile fs means the file system is built at
    // most once per container.
    if (record.fs == null) {
      synchronized(record) {
        if (record.fs == null) {
          computeImpl(localFS, fsRoot, containerId, record)
        }
      }
    }

    // Still null if computeImpl bailed out, and every later call will try again.
    return record.fs
  }

  private fun computeImpl(localFS: FileSystem, fsRoot: String, containerId: String, record: FileSystemRecord) {
    val localPath = localFS.getPath(fsRoot)
    // A real local directory with this name takes precedence, so nothing is registered over it.
    if (Files.exists(localPath)) {
      LOG.warn("Cannot register a file system for a path that already exists: $localPath")
      return
    }

    val scope = DockerMainCoroutineScopeHolder.getInstance().scope
    val ijentUri = URI("ijent", "docker", "/$containerId", null, null)
    val ijentDefaultProvider = TracingFileSystemProvider(IjentNioFileSystemProvider.getInstance())

    try {
      val ijentFs =  IjentFailSafeFileSystemPosixApi(scope, DockerEelDescriptor(containerId), null)
      ijentDefaultProvider.newFileSystem(ijentUri, IjentNioFileSystemProvider.newFileSystemMap(ijentFs))
    }
    catch (_: FileSystemAlreadyExistsException) { }
    val localProvider: FileSystemProvider = localFS.provider()

    val ijentFsProvider: FileSystemProvider = IjentEphemeralRootAwareFileSystemProvider(
      ephemeralRoot = localPath,
      ijentFileSystemProvider = ijentDefaultProvider,
      localFileSystemProvider = TracingFileSystemProvider(localProvider),
      layeringForWriteOperations = false,
    )

    val mountsAwareFileSystemProvider: DockerMountsAwareFileSystemProvider = DockerMountsAwareFileSystemProvider(ijentFsProvider)
    record.fs = mountsAwareFileSystemProvider.getFileSystem(ijentUri)
  }

  override fun getCustomRoots(): Collection<String> =
    fileSystemRecords.get().map { it.fsRoot }

  override fun getCustomFileStores(localFS: FileSystem): Collection<FileStore> =
    fileSystemRecords.get().flatMap {
      // May build file systems lazily for recorded roots.
      compute(localFS, it.fsRoot)?.fileStores ?: emptyList()
    }

  private fun addRecordIfMissing(containerId: String, fsRoot: String, records: List<FileSystemRecord>): List<FileSystemRecord> {
    val found = records.any { r -> r.fsRoot == fsRoot }
    return if (found) records else records + FileSystemRecord(containerId, fs = null)
  }

  class FileSystemRecord(val containerId: String, @Volatile var fs: FileSystem?) {
    val fsRoot: String = DOCKER_PATH_PREFIX + containerId
  }

  companion object {
    private val LOG: Logger = logger<EelDockerMrfsBackend>()
    private val isWindows: Boolean = File.separatorChar == '\\'

    @JvmField
    val DOCKER_PATH_PREFIX: String =
      (if (isWindows) "//" else "/") + "docker" + (if (isWindows) "/" else "-")

    private const val TRUNCATED_CONTAINER_ID_LENGTH: Int = 12

    @JvmStatic
    internal fun extractIdFromPath(path: String): String? {
      // Splitting at either separator copes with both path styles.
      val potentiallyId = path.substringAfterPrefix(DOCKER_PATH_PREFIX) ?: return null

      // truncated id is 12 chars long
      val id = potentiallyId.substringBefore("/").substringBefore("\\")
      return if (id.isNotEmpty()) id else null
    }

    @JvmStatic
    internal fun String.substringAfterPrefix(prefix: String): String? =
      if (startsWith(prefix)) substring(prefix.length) else null
  }
}
