// Stand-in for the host platform: style sheet file names.
package com.intellij.psi.css.util

object CssFileTypeUtil {
  private val extensions = setOf("css", "scss", "sass", "less", "styl", "pcss", "postcss")

  @JvmStatic
  fun isCssFileName(fileName: String): Boolean = fileName.substringAfterLast('.', "").lowercase() in extensions
}
