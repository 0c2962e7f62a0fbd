// Stand-in for the host platform: new-project templates.
package com.intellij.platform

import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.ui.ValidationInfo
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Unlike the platform's template, this one cannot create a module builder.
 */
interface ProjectTemplate {
  fun getName(): String
  fun getDescription(): String?
  fun getIcon(): Icon?
}

interface ProjectGeneratorPeer<T> {
  fun getComponent(): JComponent
  fun buildUI(settingsStep: SettingsStep)
  fun getSettings(): T
  fun validate(): ValidationInfo?
}

abstract class ProjectTemplatesFactory {
  abstract fun createTemplates(context: WizardContext?): Array<ProjectTemplate>

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ProjectTemplatesFactory>("com.intellij.projectTemplatesFactory")
  }
}
