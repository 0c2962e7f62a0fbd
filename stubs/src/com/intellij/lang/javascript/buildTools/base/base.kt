// Stand-in for the host platform: helpers of the JavaScript build tools UI.
package com.intellij.lang.javascript.buildTools.base

import java.awt.Component
import java.awt.Container
import javax.swing.UIManager

object JsbtUtil {
  /** Gives the component and its children the default text field font instead of a monospaced one. */
  fun resetFontToDefault(component: Component) {
    component.font = UIManager.getFont("TextField.font")
    (component as? Container)?.components?.forEach { resetFontToDefault(it) }
  }
}
