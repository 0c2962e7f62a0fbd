package com.intellij.docker.ijent

import com.intellij.platform.core.nio.fs.DelegatingFileSystemProvider
import java.nio.file.spi.FileSystemProvider

/**
 * The provider of a container's file system. The container's mounts are not inspected here (no Docker engine is
 * asked), so every path goes to the container's own file system through [delegate].
 */
class DockerMountsAwareFileSystemProvider(delegate: FileSystemProvider) : DelegatingFileSystemProvider(delegate)
