// Stand-in for the host platform: shared parts of run configuration editors.
package com.intellij.execution.ui

import com.intellij.ui.components.fields.ExtendableTextField

object CommonProgramParametersPanel {
  /** Adds the field's "Insert Macro" extension. */
  fun addMacroSupport(textField: ExtendableTextField) = textField.addExtension("Insert Macro...")
}
