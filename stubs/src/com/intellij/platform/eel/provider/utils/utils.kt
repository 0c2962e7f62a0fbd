// Stand-in for the host platform: path conversion for Java callers.
package com.intellij.platform.eel.provider.utils

import com.intellij.platform.eel.EelPath
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.eel.provider.MultiRoutingFileSystemBackend
import com.intellij.platform.eel.provider.eelFileSystemDescriptors
import java.nio.file.FileSystems
import java.nio.file.Path

object JEelUtils {
  /** Null for a path of a file system no environment is known for. */
  @JvmStatic
  fun toEelPath(path: Path): EelPath? {
    val routed = MultiRoutingFileSystemBackend.route(path)
    val descriptor =
      if (routed.fileSystem == FileSystems.getDefault()) LocalEelDescriptor else eelFileSystemDescriptors[routed.fileSystem] ?: return null
    return EelPath(descriptor, routed.toString())
  }
}
