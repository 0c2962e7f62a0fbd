/*
 * Adds a deprecation warning to the React generator's settings step. The warning is shown in an
 * HTML viewer with error-coloured text. With no wizard context, its links open in the browser.
 * With a wizard context, activating any link switches the wizard to the Vite generator and
 * preselects its "react" template.
 */
package com.intellij.vite

import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.ide.util.projectWizard.switchToRequested
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.ui.ProjectGeneratorSettingsCustomizer
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.ui.HyperlinkAdapter
import com.intellij.util.ui.SwingHelper
import com.intellij.util.ui.UIUtil
import javax.swing.JEditorPane
import javax.swing.event.HyperlinkEvent

class ViteReactProjectGeneratorSettingsCustomizer : ProjectGeneratorSettingsCustomizer {
  override fun isApplicable(generatorName: String): Boolean = generatorName == "React"

  override fun addExtraFields(settingsStep: SettingsStep) {
    // The viewer uses the panel background and the error foreground colour so the message reads as
    // a warning.
    val custom = SwingHelper.createHtmlViewer(
      true, null,
      UIUtil.getPanelBackground(), UIUtil.getErrorForeground())

    custom.text = JavaScriptBundle.message("create.react.app.warning.deprecated")
    addHyperLinkListener(custom, settingsStep)
    settingsStep.addSettingsComponent(custom)
  }

  private fun addHyperLinkListener(custom: JEditorPane, settingsStep: SettingsStep) {
    // Without a wizard context there is nothing to switch to, so links simply open in the browser.
    if (settingsStep.context == null) {
      custom.addHyperlinkListener(BrowserHyperlinkListener.INSTANCE)
      return
    }
    custom.addHyperlinkListener(object: HyperlinkAdapter() {
      override fun hyperlinkActivated(e: HyperlinkEvent) {
        val context = settingsStep.context
        // The cast relies on the peer behind "NPW.Vite" being a `ViteProjectGeneratorPeer`; which
        // link was activated does not matter.
        context.switchToRequested("NPW.Vite") { settings -> (settings as ViteProjectGenerator.ViteProjectGeneratorPeer).setTemplate("react") }
      }
    })
  }
}
