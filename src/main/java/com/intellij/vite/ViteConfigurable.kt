package com.intellij.vite

import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigurable
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfiguration
import com.intellij.openapi.project.Project

/**
 * The Vite bundler configuration settings component.
 *
 * @constructor Creates a new bundler configurable.
 */
class ViteConfigurable(project: Project) : WebBundlerConfigurable(project) {
  /**
   * This binds the settings page to the shared project service, so edits apply to the same state
   * that config lookup reads.
   */
  override val configManager = ViteConfigManager.getInstance(project)
  
  override fun getId(): String = "settings.vite"
  
  override fun getHelpTopic(): String = VITE_HELP_TOPIC
  
  override fun getDisplayName(): String = ViteBundle.message("vite.configuration.title")
  
  /**
   * Creates a new bundler configuration state.
   */
  override fun createConfiguration(): WebBundlerConfiguration {
    // A fresh state with no path or mode is returned. Callers are expected to copy the current
    // values into it.
    return ViteConfiguration()
  }
  
  companion object {
    /**
     * The help topic for the Vite configuration settings.
     */
    const val VITE_HELP_TOPIC = "procedure.vite"
  }
}
