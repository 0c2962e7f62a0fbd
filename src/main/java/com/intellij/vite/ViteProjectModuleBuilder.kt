/*
 * Exposes `ViteProjectGenerator` in the new-project wizard by wrapping it as a web template
 * wizard.
 */
package com.intellij.vite

import com.intellij.ide.util.projectWizard.WebTemplateNewProjectWizard
import com.intellij.ide.wizard.GeneratorNewProjectWizardBuilderAdapter

class ViteProjectModuleBuilder : GeneratorNewProjectWizardBuilderAdapter(WebTemplateNewProjectWizard(ViteProjectGenerator()))
