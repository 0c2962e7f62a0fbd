// Stand-in for the host platform: UI DSL bindings to observable properties, and spacing.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import javax.swing.AbstractButton
import javax.swing.JLabel

open class IntelliJSpacingConfiguration {
  open val horizontalSmallGap: Int = 6
  open val dialogUnscaledGaps: UnscaledGaps = UnscaledGaps(8, 12, 8, 12)
}

fun <T : JLabel> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> = apply {
  component.text = property.get()
  property.afterChange { component.text = it }
}

fun <T : AbstractButton> Cell<T>.bindSelected(property: ObservableMutableProperty<Boolean>): Cell<T> = apply {
  component.isSelected = property.get()
  component.addItemListener { if (property.get() != component.isSelected) property.set(component.isSelected) }
  property.afterChange { if (component.isSelected != it) component.isSelected = it }
}
