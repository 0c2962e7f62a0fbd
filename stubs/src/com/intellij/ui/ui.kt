// Stand-in for the host platform: client properties of Swing components.
package com.intellij.ui

import javax.swing.JComponent

object ClientProperty {
  @JvmStatic
  fun isTrue(component: JComponent, key: Any): Boolean = component.getClientProperty(key) == true
}
