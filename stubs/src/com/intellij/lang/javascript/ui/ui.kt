// Stand-in for the host platform: generator settings customizers.
package com.intellij.lang.javascript.ui

import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.openapi.extensions.ExtensionPointName

interface ProjectGeneratorSettingsCustomizer {
  fun isApplicable(generatorName: String): Boolean
  fun addExtraFields(settingsStep: SettingsStep)

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ProjectGeneratorSettingsCustomizer>("JavaScript.projectGeneratorSettingsCustomizer")
  }
}
