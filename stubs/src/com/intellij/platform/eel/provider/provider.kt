// Stand-in for the host platform: which environment a path belongs to, and the routing of paths to file systems.
package com.intellij.platform.eel.provider

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelPath
import com.intellij.platform.eel.provider.utils.JEelUtils
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

object LocalEelMachine : EelMachine {
  override val name: String = "Local"
}

object LocalEelDescriptor : EelDescriptor {
  override val machine: EelMachine = LocalEelMachine
}

/** The environment of each file system that is not this machine's. */
val eelFileSystemDescriptors: MutableMap<FileSystem, EelDescriptor> = ConcurrentHashMap()

interface MultiRoutingFileSystemBackend {
  fun compute(localFS: FileSystem, sanitizedPath: String): FileSystem?
  fun getCustomRoots(): Collection<String>
  fun getCustomFileStores(localFS: FileSystem): Collection<FileStore>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<MultiRoutingFileSystemBackend> = ExtensionPointName("com.intellij.multiRoutingFileSystemBackend")

    /** The path in the file system the first registered backend gives for [path], else [path]. */
    fun route(path: Path): Path {
      if (path.fileSystem != FileSystems.getDefault()) return path
      val sanitized = path.toAbsolutePath().toString().replace('\\', '/')
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.compute(path.fileSystem, sanitized) }?.getPath(sanitized) ?: path
    }
  }
}

fun Path.asEelPath(): EelPath = JEelUtils.toEelPath(this) ?: throw IllegalArgumentException("No environment for $this")
