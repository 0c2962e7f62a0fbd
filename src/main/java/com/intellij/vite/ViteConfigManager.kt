package com.intellij.vite

import com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager
import com.intellij.javascript.nodejs.library.node_modules.NodeModulesPackageJsonListener
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigCache
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigEvaluationContext
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigManager
import com.intellij.lang.javascript.psi.util.JSProjectUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import java.util.Optional

/**
 * The state name is the key under which these settings are persisted for the project.
 */
@State(name = "ViteConfiguration")
@Service(Service.Level.PROJECT)
class ViteConfigManager(project: Project) : WebBundlerConfigManager(project), NodeModulesPackageJsonListener {
  override val configuration = ViteConfiguration()
  override val bundlerId = ViteBundlerDefinition.BUNDLER_ID
  
  companion object {
    /**
     * The name of the Vite bundler package.
     */
    const val VITE_PACKAGE = "vite"
    
    /**
     * The list of filenames used to resolve the Vite configuration file.
     */
    val VITE_FILENAMES = arrayOf(
      "vite.config.js",  // JavaScript module
      "vite.config.ts",  // TypeScript module
      "vite.config.mjs", // Explicit ECMAScript module
      "vite.config.cjs", // Explicit CommonJS module
    )
    
    /**
     * Returns an instance of the Vite configuration manager.
     *
     * @param project The project instance.
     */
    @JvmStatic
    fun getInstance(project: Project): ViteConfigManager {
      return project.service()
    }
  }
  
  /**
   * The manager registers itself as both listener and disposable parent, so the subscription lasts
   * exactly as long as this service.
   */
  init {
    // Reevaluate the configuration if the "node_modules/vite" directory is changed.
    NodeModulesDirectoryManager.getInstance(project).addNodeModulesPackageJsonListener(this, this)
  }
  
  /**
   * Returns the Vite configuration evaluation context.
   *
   * @param element The PSI element to search from.
   * @param directory The configuration directory.
   * @param preferGlobalConfig `true` if the global configuration file should be preferred or `false` if the configuration tree should be traversed.
   */
  override fun computeConfigEvaluationContext(
    element: PsiElement,
    directory: VirtualFile,
    preferGlobalConfig: Boolean,
  ): Optional<WebBundlerConfigEvaluationContext> {
    val result = if (preferGlobalConfig) {
      // A blank global path counts as unset, so no lookup is attempted for an empty string.
      getGlobalConfigPath()?.takeIf { it.isNotEmpty() }?.let { findFile(it) }
    } else {
      // The search walks upward from the directory and stops at the content root. Candidate names
      // are tried in array order, so ".js" wins over ".ts" when both exist in one folder.
      JSProjectUtil.findFileUpToContentRoot(project, directory, *VITE_FILENAMES)
    }
    
    return Optional.ofNullable(result?.let { WebBundlerConfigEvaluationContext(result, null, bundlerId) })
  }
  
  /**
   * Clears the cache and reschedules the Vite configurations when the "vite" package changes.
   *
   * @param packageName The package name.
   * @param packageJson The "package.json" file in the "node_modules/[vite]" directory.
   * @param changeType The change type.
   */
  override fun onPackageJsonChanged(packageName: String, packageJson: VirtualFile, changeType: NodeModulesPackageJsonListener.ChangeType) {
    // Changes to any other package are ignored, so only Vite upgrades or removals trigger
    // reevaluation.
    if (packageName == VITE_PACKAGE) {
      scheduleConfigEvaluation()
    }
  }
  
  /**
   * Clears the cache and reschedules all Vite configurations when a "node_modules" directory containing "vite" is added.
   *
   * @param nodeModules The "node_modules" directory.
   * @param changeType The change type.
   */
  override fun onNodeModulesDirectoryChanged(nodeModules: VirtualFile, changeType: NodeModulesPackageJsonListener.ChangeType) {
    // Only newly added node_modules folders that already contain "vite" matter; removals and
    // unrelated folders are ignored.
    if (changeType == NodeModulesPackageJsonListener.ChangeType.ADDED && nodeModules.findChild(VITE_PACKAGE) != null) {
      scheduleConfigEvaluation()
    }
  }

  /**
   * Removes all Vite configuration cache entries and reevaluates them.
   */
  private fun scheduleConfigEvaluation() {
    WebBundlerConfigCache.getInstance(project).apply {
      // Stale entries are dropped before the update is scheduled, so the update cannot reuse
      // outdated Vite results.
      removeAll(bundlerId)
      scheduleUpdate()
    }
  }
}
