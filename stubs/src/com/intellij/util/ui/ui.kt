// Stand-in for the host platform: Swing helpers and colours of the current theme.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Font
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JEditorPane
import javax.swing.SwingUtilities
import javax.swing.UIManager

object UIUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) = if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)

  @JvmStatic
  fun getPanelBackground(): Color = UIManager.getColor("Panel.background") ?: Color.LIGHT_GRAY

  /**
   * This colour is fixed in the stub, while the platform takes it from the current theme.
   */
  @JvmStatic
  fun getErrorForeground(): Color = Color(0xC7, 0x22, 0x2D)

  /** Enables or disables the component and, when [recursively], every component inside it. */
  @JvmStatic
  fun setEnabled(component: Component, enabled: Boolean, recursively: Boolean) {
    component.isEnabled = enabled
    if (recursively && component is Container) component.components.forEach { setEnabled(it, enabled, true) }
  }
}

object JBUI {
  object CurrentTheme {
    object Validator {
      /**
       * This colour is also fixed here, not taken from the theme.
       */
      @JvmStatic
      fun warningBackgroundColor(): Color = Color(0xFFF5E6)
    }
  }
}

object SwingHelper {
  @JvmStatic
  fun <T> updateItems(comboBox: JComboBox<T>, items: List<T>, newSelectedItemIfSelectionCannotBePreserved: T?) {
    val selected = comboBox.selectedItem
    comboBox.model = DefaultComboBoxModel<T>().apply { addAll(items) }
    comboBox.selectedItem = if (items.any { it == selected }) selected else newSelectedItemIfSelectionCannotBePreserved
  }

  @JvmStatic
  fun createHtmlViewer(lineWrap: Boolean, font: Font?, background: Color?, foreground: Color?): JEditorPane =
    JEditorPane("text/html", "").apply {
      isEditable = false
      isOpaque = background != null
      background?.let { this.background = it }
      foreground?.let { this.foreground = it }
      font?.let { this.font = it }
    }
}
