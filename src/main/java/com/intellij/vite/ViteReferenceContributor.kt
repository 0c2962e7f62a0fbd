/*
 * Plugs Vite into the shared web bundler reference contribution by handing it each project's Vite
 * config manager.
 */
package com.intellij.vite

import com.intellij.lang.javascript.buildTools.bundler.WebBundlerReferenceContributor
import com.intellij.openapi.project.Project

class ViteReferenceContributor :
  WebBundlerReferenceContributor<ViteConfigManager>() {
  override fun getConfigManager(project: Project): ViteConfigManager = ViteConfigManager.getInstance(project)
}
