// Stand-in for the host platform: the provider of a remote file system shown under a local root.
package com.intellij.execution.ijent.nio

import com.intellij.platform.core.nio.fs.DelegatingFileSystemProvider
import java.nio.file.Path
import java.nio.file.spi.FileSystemProvider

class IjentEphemeralRootAwareFileSystemProvider(
  val ephemeralRoot: Path,
  ijentFileSystemProvider: FileSystemProvider,
  val localFileSystemProvider: FileSystemProvider,
  val layeringForWriteOperations: Boolean,
) : DelegatingFileSystemProvider(ijentFileSystemProvider)
