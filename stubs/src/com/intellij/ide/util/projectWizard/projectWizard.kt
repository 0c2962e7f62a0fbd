// Stand-in for the host platform: the new-project wizard.
package com.intellij.ide.util.projectWizard

import com.intellij.ide.wizard.GeneratorNewProjectWizard
import com.intellij.ide.wizard.GeneratorNewProjectWizardBuilderAdapter
import com.intellij.lang.javascript.boilerplate.NpmPackageProjectGenerator
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.ProjectGeneratorPeer

/** The wizard's state; [requestedPlace] and [requestedPeer] are the page the wizard is asked to show. */
class WizardContext {
  var requestedPlace: String? = null
  var requestedPeer: ProjectGeneratorPeer<*>? = null
}

abstract class ModuleBuilder {
  abstract fun getBuilderId(): String?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ModuleBuilder>("com.intellij.moduleBuilder")
  }
}

/** Asks the wizard to show the generator page [placeId], its peer set up by [configure]. */
fun WizardContext.switchToRequested(placeId: String, configure: (ProjectGeneratorPeer<*>) -> Unit) {
  val builder = ModuleBuilder.EP_NAME.extensionList.find { it.getBuilderId() == placeId } as? GeneratorNewProjectWizardBuilderAdapter ?: return
  val peer = builder.wizard.createPeer()
  peer.getComponent()
  configure(peer)
  requestedPlace = placeId
  requestedPeer = peer
}

class WebTemplateNewProjectWizard(val template: NpmPackageProjectGenerator) : GeneratorNewProjectWizard {
  override val id: String get() = template.getId()
  override fun createPeer(): ProjectGeneratorPeer<*> = template.createPeer()
}
