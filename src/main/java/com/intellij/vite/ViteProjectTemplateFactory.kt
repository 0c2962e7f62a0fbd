/*
 * Offers a single template, a fresh `ViteProjectGenerator`, whatever wizard context is passed in,
 * including null.
 */
package com.intellij.vite

import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.lang.javascript.boilerplate.JavaScriptNewTemplatesFactoryBase
import com.intellij.platform.ProjectTemplate

class ViteProjectTemplateFactory: JavaScriptNewTemplatesFactoryBase() {
  override fun createTemplates(context: WizardContext?): Array<ProjectTemplate> = arrayOf(ViteProjectGenerator())
}
