// Stand-in for the host platform: the frame around a tool window's content.
package com.intellij.toolWindow

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class InternalDecoratorImpl : JPanel(BorderLayout()) {
  /** Shown above the content. */
  var headerComponent: JComponent? = null
    set(value) {
      field?.let(::remove)
      field = value
      value?.let { add(it, BorderLayout.NORTH) }
    }
}
