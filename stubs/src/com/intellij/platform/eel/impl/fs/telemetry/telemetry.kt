// Stand-in for the host platform: file system calls pass through unmeasured.
package com.intellij.platform.eel.impl.fs.telemetry

import com.intellij.platform.core.nio.fs.DelegatingFileSystemProvider
import java.nio.file.spi.FileSystemProvider

class TracingFileSystemProvider(delegate: FileSystemProvider) : DelegatingFileSystemProvider(delegate)
