// Stand-in for the host platform: package.json lookup.
package com.intellij.lang.javascript.buildTools.npm

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor

object PackageJsonUtil {
  /** Hands each package.json from [file]'s folder upwards to [processor] until it answers false. */
  @JvmStatic
  fun processUpPackageJsonFiles(project: Project, file: VirtualFile, processor: Processor<VirtualFile>): Boolean {
    var dir: VirtualFile? = if (file.isDirectory) file else file.parent
    while (dir != null) {
      val packageJson = dir.findChild("package.json")
      if (packageJson != null && !packageJson.isDirectory && !processor.process(packageJson)) return false
      dir = dir.parent
    }
    return true
  }
}
