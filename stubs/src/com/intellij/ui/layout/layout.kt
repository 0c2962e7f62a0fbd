// Stand-in for the host platform: validation builders and component predicates.
package com.intellij.ui.layout

import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

class ValidationInfoBuilder(val component: JComponent) {
  fun error(message: String): ValidationInfo = ValidationInfo(message, component)
  fun warning(message: String): ValidationInfo = ValidationInfo(message, component).asWarning()
}

/** A boolean that can change, for `visibleIf`/`enabledIf`. */
abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)

  operator fun not(): ComponentPredicate {
    val self = this
    return object : ComponentPredicate() {
      override fun invoke() = !self()
      override fun addListener(listener: (Boolean) -> Unit) = self.addListener { listener(!it) }
    }
  }
}
