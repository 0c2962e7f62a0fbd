package com.intellij.vite

import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigExecutor
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigManager
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerDefinition
import com.intellij.openapi.project.Project

/**
 * The definition of the Vite module bundler.
 */
class ViteBundlerDefinition : WebBundlerDefinition {
  /**
   * The unique bundler identifier.
   */
  override val id: String
    get() = BUNDLER_ID
  
  /**
   * The user-friendly bundler presentation.
   */
  override val presentation: String
    get() = BUNDLER_ID
  
  /**
   * Creates a new bundler config executor.
   *
   * @param project The project instance.
   */
  override fun createConfigExecutor(project: Project): WebBundlerConfigExecutor {
    // Each call builds a new executor bound to the given project, so executors are never shared
    // between projects.
    return ViteConfigExecutor(project)
  }
  
  /**
   * Returns the config manager.
   *
   * @param project The project instance.
   */
  override fun getConfigManager(project: Project): WebBundlerConfigManager {
    // The manager is a project-level service, so every call for the same project returns the same
    // instance and its cached state.
    return ViteConfigManager.getInstance(project)
  }
  
  companion object {
    /**
     * The bundler identifier.
     */
    const val BUNDLER_ID = "Vite"
  }
}
