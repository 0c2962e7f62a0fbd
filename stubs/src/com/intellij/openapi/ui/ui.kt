// Stand-in for the host platform: dialog panels with their bindings and validations.
package com.intellij.openapi.ui

import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.StatusText
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** A panel built by the UI DSL: it applies, resets and compares its bound properties and validates its fields. */
class DialogPanel : JPanel(GridBagLayout()) {
  val applyCallbacks = ArrayList<() -> Unit>()
  val resetCallbacks = ArrayList<() -> Unit>()
  val isModifiedCallbacks = ArrayList<() -> Boolean>()
  val validationsOnApply = LinkedHashMap<JComponent, MutableList<() -> ValidationInfo?>>()
  val validationsOnInput = LinkedHashMap<JComponent, MutableList<() -> ValidationInfo?>>()

  /** The latest input validation result per component, as the host would show it beside the field. */
  val inputErrors = LinkedHashMap<JComponent, ValidationInfo>()

  fun apply() = applyCallbacks.forEach { it() }
  fun reset() = resetCallbacks.forEach { it() }
  fun isModified(): Boolean = isModifiedCallbacks.any { it() }

  fun validateAll(): List<ValidationInfo> = validationsOnApply.values.flatten().mapNotNull { it() }

  fun validateInput(component: JComponent) {
    val info = validationsOnInput[component].orEmpty().firstNotNullOfOrNull { it() }
    if (info == null) inputErrors.remove(component) else inputErrors[component] = info
    component.toolTipText = info?.message
  }
}

val TextFieldWithBrowseButton.emptyText: StatusText get() = (textField as JBTextField).emptyText
