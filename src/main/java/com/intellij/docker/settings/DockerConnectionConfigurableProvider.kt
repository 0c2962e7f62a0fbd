/*
 * Gives the settings dialog a page that edits a fresh, empty Docker connection configuration for
 * the project. Every Configurable call is forwarded to one DockerConnectionConfigurable.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

/** The Docker connection page for a new connection of the project. */
class DockerConnectionConfigurableProvider(private val project: Project) : ConfigurableProvider() {
  override fun createConfigurable(): Configurable = object : Configurable {
    // The page is created once per configurable, so it and its configuration are reused across
    // calls until disposeUIResources.
    private val myPage = DockerConnectionConfigurable(dockerTool, DockerCloudConfiguration(), project)

    override fun getDisplayName(): String = DockerBundle.message("settings.display.name")
    override fun createComponent(): JComponent = myPage.createComponent()
    override fun isModified(): Boolean = myPage.isModified()
    override fun apply() = myPage.apply()
    override fun reset() = myPage.reset()
    // The page is a Disposable and is released together with the UI.
    override fun disposeUIResources() = Disposer.dispose(myPage)
  }
}
