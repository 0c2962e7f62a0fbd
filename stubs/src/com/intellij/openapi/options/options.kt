// Stand-in for the host platform: settings pages built with the UI DSL.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

abstract class BoundConfigurable(private val displayName: String, private val helpTopic: String? = null) : Configurable {
  private var myPanel: DialogPanel? = null

  protected val panel: DialogPanel get() = myPanel ?: createPanel().also { myPanel = it }

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName
  override fun getHelpTopic(): String? = helpTopic
  override fun createComponent(): JComponent = panel
  override fun isModified(): Boolean = panel.isModified()

  /** Runs the apply validations first and refuses with the first error's message. */
  override fun apply() {
    panel.validateAll().firstOrNull { !it.warning }?.let { throw ConfigurationException(it.message) }
    panel.apply()
  }

  override fun reset() = panel.reset()

  override fun disposeUIResources() {
    myPanel = null
  }
}

abstract class BoundSearchableConfigurable(displayName: String, helpTopic: String?, private val _id: String = helpTopic ?: displayName)
  : BoundConfigurable(displayName, helpTopic), SearchableConfigurable {
  override fun getId(): String = _id
}
