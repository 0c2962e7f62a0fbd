// Stand-in for the host platform: file types registered in the descriptor
// (`<fileType name implementationClass fieldName extensions fileNames/>`).
package com.intellij.openapi.fileTypes

import com.intellij.openapi.extensions.PluginDescriptor
import javax.swing.Icon

object UnknownFileType : FileType {
  override fun getName() = "UNKNOWN"
  override fun getDescription() = "Unknown"
  override fun getDefaultExtension() = ""
  override fun getIcon(): Icon? = null
  override fun isBinary() = true
}

class FileTypeManager {
  private class Registered(val type: FileType, val fileNames: List<String>, val extensions: List<String>)

  private val registered by lazy {
    PluginDescriptor.extensions("com.intellij.fileType").map { bean ->
      val cls = Class.forName(bean["implementationClass"]!!)
      val type = cls.getField(bean["fieldName"] ?: "INSTANCE").get(null) as FileType
      fun list(attribute: String) = bean[attribute].orEmpty().split(';').filter { it.isNotEmpty() }
      Registered(type, list("fileNames"), list("extensions"))
    }
  }

  /**
   * Only exact file names and extensions from this descriptor are matched, the first registration
   * winning; the host also applies the user's own associations and the file name patterns of the
   * file types.
   */
  fun getFileTypeByFileName(fileName: String): FileType =
    registered.firstOrNull { fileName in it.fileNames }?.type
    ?: registered.firstOrNull { r -> r.extensions.any { fileName.endsWith(".$it") } }?.type
    ?: UnknownFileType

  fun getFileTypeByExtension(extension: String): FileType = registered.firstOrNull { extension in it.extensions }?.type ?: UnknownFileType

  fun findFileTypeByName(name: String): FileType? = registered.firstOrNull { it.type.name == name }?.type

  companion object {
    private val theInstance by lazy { FileTypeManager() }
    @JvmStatic fun getInstance(): FileTypeManager = theInstance
  }
}
