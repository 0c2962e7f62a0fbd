// Stand-in for the host platform: quick fixes for missing Node packages.
package com.intellij.lang.javascript.modules

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.execution.process.captureOutput
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.io.File

/** Runs npm in the folder of the nearest package.json, else of the file. */
private fun runNpm(packageJsonFiles: Collection<VirtualFile>, file: PsiFile?, vararg args: String) {
  val dir = packageJsonFiles.firstOrNull()?.parent ?: file?.virtualFile?.parent ?: return
  // This stub runs the npm found on the PATH and only prints its result, while the platform's
  // quick fix runs the package manager set for the project and reports in the IDE.
  val output = captureOutput(listOf("npm", *args), File(dir.path))
  println("npm ${args.joinToString(" ")} in ${dir.path}: exit ${output.exitCode}\n${output.stdout}${output.stderr}")
}

open class InstallNodeModuleQuickFix @JvmOverloads constructor(
  val moduleElement: ModuleElement,
  val packageJsonFiles: Collection<VirtualFile>,
  private val dev: Boolean = false,
) : IntentionAction {
  interface ModuleElement {
    fun getModuleName(): String
    fun getProject(): Project
  }

  override val text: String
    get() = "Install ${moduleElement.getModuleName()}" + if (dev) " as devDependency" else ""

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    val name = moduleElement.getModuleName()
    if (dev) runNpm(packageJsonFiles, file, "install", "--save-dev", name) else runNpm(packageJsonFiles, file, "install", name)
  }
}

class InstallNodeModuleAddToDevDependenciesQuickFix(moduleElement: ModuleElement, packageJsonFiles: Collection<VirtualFile>) :
  InstallNodeModuleQuickFix(moduleElement, packageJsonFiles, true)

class RunNpmUpdateQuickFix(val moduleElement: InstallNodeModuleQuickFix.ModuleElement, val packageJsonFiles: Collection<VirtualFile>) :
  IntentionAction {
  override val text: String
    get() = "Run 'npm update'"

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = runNpm(packageJsonFiles, file, "update")
}
