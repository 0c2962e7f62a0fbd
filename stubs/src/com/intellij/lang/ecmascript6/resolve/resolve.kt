// Stand-in for the host platform: module file references.
package com.intellij.lang.ecmascript6.resolve

object JSFileReferencesUtil {
  /** The name without the first of the extensions it ends with, or unchanged. */
  @JvmStatic
  fun getFileNameWithoutExtension(fileName: String, extensions: Array<String>): String =
    extensions.firstOrNull { fileName.endsWith(it) }?.let { fileName.removeSuffix(it) } ?: fileName
}
