/*
 * Edits the attach URL in a single full-width text field whose empty state shows the default URL.
 * Reset copies the stored URL in and shows null as an empty field, and apply writes the trimmed
 * text back.
 */
package com.intellij.javascript.bun.runConfiguration.attach

import com.intellij.javascript.bun.BunBundle
import com.intellij.openapi.options.SettingsEditor
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.JPanel

class BunAttachConfigurationEditor : SettingsEditor<BunAttachConfiguration>() {

  private val url: TextFieldWithEmptyState = TextFieldWithEmptyState(DEFAULT_ATTACH_URL)

  private lateinit var panel: JPanel

  override fun resetEditorFrom(configuration: BunAttachConfiguration) {
    url.setText(configuration.url ?: "")
  }

  override fun applyEditorTo(configuration: BunAttachConfiguration) {
    // Because of the trim, a blank field is stored as an empty string rather than null.
    configuration.url = url.text.trim()
  }

  override fun createEditor(): JComponent {
    // The panel is built once and reused on later calls
    if (this::panel.isInitialized) return panel
    panel = panel {
      row(BunBundle.message("bun.url.label")) {
        cell(url).align(AlignX.FILL)
      }
    }
    return panel
  }
}
