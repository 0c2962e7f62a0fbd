// Stand-in for the host platform: installed package lookup.
package com.intellij.javascript.nodejs.packageJson

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class NodeInstalledPackage(val name: String, val packageDir: VirtualFile)

/** Finds packages in the `node_modules` folders from [file]'s folder upwards. */
class NodeInstalledPackageFinder(private val project: Project, private val file: VirtualFile) {
  fun findInstalledPackage(name: String): NodeInstalledPackage? {
    var dir: VirtualFile? = if (file.isDirectory) file else file.parent
    while (dir != null) {
      val packageDir = dir.findChild("node_modules")?.findFileByRelativePath(name)
      if (packageDir?.findChild("package.json") != null) return NodeInstalledPackage(name, packageDir)
      dir = dir.parent
    }
    return null
  }
}
