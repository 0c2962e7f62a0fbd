/*
 * Supplies the Bun settings page as a standalone configurable only while the shared JavaScript
 * runtime settings page is disabled; when that page is enabled, this provider creates nothing.
 */
package com.intellij.javascript.bun.settings

import com.intellij.javascript.runtime.settings.isJavaScriptRuntimeSettingsPageEnabled
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.project.Project

class BunSettingsConfigurableProvider(private val project: Project) : ConfigurableProvider() {
    override fun createConfigurable(): Configurable {
        return BunSettingsConfigurable(project)
    }

    override fun canCreateConfigurable(): Boolean {
        return !isJavaScriptRuntimeSettingsPageEnabled()
    }
}
