// Stand-in for the host platform: package.json lookup and the Run Anything provider of a package manager command.
package com.intellij.lang.javascript.buildTools.npm

import com.intellij.ide.actions.runAnything.activity.RunAnythingProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor
import javax.swing.Icon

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

/** Offers what is typed in Run Anything when it starts with [helpCommand] (e.g. `npm install`), shown with [icon]. */
open class NpmRunAnythingProvider(val helpCommand: String, private val icon: Icon) : RunAnythingProvider {
  override fun findMatchingValue(dataContext: DataContext, pattern: String): String? =
    pattern.trim().takeIf { it == helpCommand || it.startsWith("$helpCommand ") }

  override fun getIcon(value: String): Icon = icon
}
