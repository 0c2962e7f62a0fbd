// Stand-in for the host platform: generator pages of the new-project wizard.
package com.intellij.ide.wizard

import com.intellij.ide.util.projectWizard.ModuleBuilder
import com.intellij.platform.ProjectGeneratorPeer

interface GeneratorNewProjectWizard {
  val id: String
  fun createPeer(): ProjectGeneratorPeer<*>
}

open class GeneratorNewProjectWizardBuilderAdapter(val wizard: GeneratorNewProjectWizard) : ModuleBuilder() {
  override fun getBuilderId(): String = "NPW.${wizard.id}"
}
