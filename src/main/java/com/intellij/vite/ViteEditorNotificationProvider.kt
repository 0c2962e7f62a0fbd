/*
 * Shows a warning banner above Vite config files when no installed `vite` package can be found for
 * them. `collectNotificationData` runs its checks once per file. It returns null for other file
 * names or when `vite` is found. Otherwise it collects the package.json files from
 * `processUpPackageJsonFiles` and notes whether any of them lists `vite` as a dependency. The
 * returned function then builds one panel per editor. Each panel gets quick-fix links chosen by
 * `getFixesForNotInstalledModule` and a help icon added by `contextHelp`.
 */
package com.intellij.vite

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.icons.AllIcons
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.npm.NpmManager
import com.intellij.javascript.nodejs.packageJson.NodeInstalledPackageFinder
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.modules.InstallNodeModuleAddToDevDependenciesQuickFix
import com.intellij.lang.javascript.modules.InstallNodeModuleQuickFix
import com.intellij.lang.javascript.modules.RunNpmUpdateQuickFix
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.help.HelpManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.util.CommonProcessors
import org.jetbrains.annotations.Nls
import java.util.function.Function
import javax.swing.JComponent

private class ViteEditorNotificationProvider : EditorNotificationProvider {

  override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent>? {
    // Returning null here means no banner is shown for this file at all.
    if (file.name !in ViteConfigManager.VITE_FILENAMES) return null
    val vitePackage = NodeInstalledPackageFinder(project, file).findInstalledPackage("vite")
    if (vitePackage != null) return null
    val processor = CommonProcessors.CollectProcessor<VirtualFile>()
    PackageJsonUtil.processUpPackageJsonFiles(project, file, processor)
    val packageJsonFiles = processor.results
    // Any dependency type counts, so `vite` listed only in devDependencies still marks it as
    // declared.
    val isDeclared = packageJsonFiles.any { PackageJsonData.getOrCreate(it).isDependencyOfAnyType("vite") }
    // The function is called per editor and reuses `packageJsonFiles` and `isDeclared` from above,
    // so the file checks are not repeated for each editor.
    return Function { fileEditor ->
      val panel = EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Warning)
      panel.text(ViteBundle.message("vite.editor.notification", ViteBundle.message("vite.editor.notification.missing.package.error")))

      panel.icon(VitejsIcons.Vite)

      // Non-text editors give a null editor, so they get the warning text and help icon but no fix
      // links.
      val textEditor = fileEditor as? TextEditor
      val editor = textEditor?.editor
      val psiFile = PsiManager.getInstance(project).findFile(file)
      if (editor != null && psiFile != null) {
        // The quick fixes take this module element to learn the module name and project.
        val moduleElement = object : InstallNodeModuleQuickFix.ModuleElement {
          override fun getModuleName(): String = "vite"

          override fun getProject(): Project = project
        }
        getFixesForNotInstalledModule(moduleElement, packageJsonFiles, isDeclared).forEach {
          // Each fix becomes a link labelled with its own text, and clicking it invokes the fix
          // with this editor and PSI file.
          panel.createActionLabel(it.text) {
            it.invoke(project, editor, psiFile)
          }
        }
      }
      val productName = ApplicationNamesInfo.getInstance().fullProductName
      val presentableText = NpmManager.getInstance(project).npmInstallPresentableText
      // The tooltip text is built from the product name and npm's install text.
      contextHelp(panel, ViteBundle.message("vite.editor.notification.missing.package.error.help", productName, presentableText))
      panel
    }
  }

  private fun contextHelp(panel: EditorNotificationPanel, @Nls text: String) {
    // The empty label text leaves only the icon, which `setUseIconAsLink` turns into the clickable
    // part.
    panel.createActionLabel("") {
      HelpManager.getInstance().invokeHelp(ViteConfigurable.VITE_HELP_TOPIC)
    }.apply {
      icon = AllIcons.General.ContextHelp
      setUseIconAsLink(true)
      toolTipText = text
    }
  }

  /**
   * If `vite` is declared, the only fix offered is an npm update. Otherwise two fixes are offered:
   * install it, or add it to devDependencies. For example, `vite` in devDependencies but missing
   * from node_modules gives one update link.
   */
  private fun getFixesForNotInstalledModule(
    moduleElement: InstallNodeModuleQuickFix.ModuleElement,
    packageJsonFiles: Collection<VirtualFile>,
    inPackageJson: Boolean,
  ): List<IntentionAction> = ArrayList<IntentionAction>().also { fixes ->
    if (inPackageJson) {
      if (packageJsonFiles.isNotEmpty()) {
        fixes.add(RunNpmUpdateQuickFix(moduleElement, packageJsonFiles))
      }
    }
    else {
      // Both install fixes get the same package.json list, which may be empty when no package.json
      // was found.
      fixes.add(InstallNodeModuleQuickFix(moduleElement, packageJsonFiles))
      fixes.add(InstallNodeModuleAddToDevDependenciesQuickFix(moduleElement, packageJsonFiles))
    }
  }
}
