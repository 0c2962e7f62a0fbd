// Stand-in for the host platform: remote file systems, each an empty in-memory Unix file system here.
package com.intellij.platform.ijent.community.impl.nio

import com.google.common.jimfs.Configuration
import com.google.common.jimfs.Jimfs
import com.intellij.platform.core.nio.fs.DelegatingFileSystemProvider
import com.intellij.platform.eel.provider.eelFileSystemDescriptors
import com.intellij.platform.ijent.community.impl.IjentFailSafeFileSystemPosixApi
import java.net.URI
import java.nio.file.FileSystem
import java.nio.file.FileSystemAlreadyExistsException
import java.nio.file.FileSystemNotFoundException
import java.util.concurrent.ConcurrentHashMap

class IjentNioFileSystemProvider private constructor() :
  DelegatingFileSystemProvider(Jimfs.newFileSystem(Configuration.unix()).provider()) {
  private val fileSystems = ConcurrentHashMap<URI, FileSystem>()

  override fun getScheme(): String = "ijent"

  override fun newFileSystem(uri: URI, env: MutableMap<String, *>): FileSystem {
    // Only the API's descriptor is kept here; file operations never reach the API, unlike the
    // platform's provider, which serves them through it.
    val api = env[FS_API] as IjentFailSafeFileSystemPosixApi
    var created = false
    val fs = fileSystems.computeIfAbsent(uri) { created = true; Jimfs.newFileSystem(Configuration.unix()) }
    if (!created) throw FileSystemAlreadyExistsException(uri.toString())
    eelFileSystemDescriptors[fs] = api.descriptor
    return fs
  }

  override fun getFileSystem(uri: URI): FileSystem = fileSystems[uri] ?: throw FileSystemNotFoundException(uri.toString())

  companion object {
    private const val FS_API = "ijentFs"
    private val instance = IjentNioFileSystemProvider()

    @JvmStatic
    fun getInstance(): IjentNioFileSystemProvider = instance

    @JvmStatic
    fun newFileSystemMap(ijentFs: IjentFailSafeFileSystemPosixApi): MutableMap<String, Any> = mutableMapOf(FS_API to ijentFs)
  }
}
