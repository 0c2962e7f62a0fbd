/*
 * Registers the attach configuration type under the id BunAttachConfiguration with a lazily
 * created icon. Its template configurations are BunAttachConfiguration instances, and the options
 * class override supplies BunAttachConfigurationOptions to hold their stored state.
 */
package com.intellij.javascript.bun.runConfiguration.attach

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.javascript.bun.BunBundle
import com.intellij.javascript.bun.JavascriptBunIcons
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue

class BunAttachConfigurationType : SimpleConfigurationType(
  "BunAttachConfiguration",
  BunBundle.message("bun.attach.configuration.name"),
  BunBundle.message("bun.attach.configuration.description"),
  NotNullLazyValue.createValue { JavascriptBunIcons.Bun },
) {
  override fun createTemplateConfiguration(project: Project): RunConfiguration {
    // The template takes the type's description text as its name.
    return BunAttachConfiguration(project, this, configurationTypeDescription)
  }

  override fun getOptionsClass(): Class<out BaseState> {
    return BunAttachConfigurationOptions::class.java
  }
}
