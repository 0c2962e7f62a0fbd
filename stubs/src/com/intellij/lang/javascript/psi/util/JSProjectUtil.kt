// Stand-in for the host platform: JavaScript project file lookup.
package com.intellij.lang.javascript.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JSProjectUtil {
  /** The first of [names] found in [directory], then in each parent up to the project's content root (its folder). */
  @JvmStatic
  fun findFileUpToContentRoot(project: Project, directory: VirtualFile, vararg names: String): VirtualFile? {
    val root = project.basePath
    var dir: VirtualFile? = directory
    while (dir != null) {
      names.firstNotNullOfOrNull { dir!!.findChild(it)?.takeIf { file -> !file.isDirectory } }?.let { return it }
      if (dir.path == root) return null
      dir = dir.parent
    }
    return null
  }
}
