// Stand-in for the host platform: client properties of components and the notification panel.
package com.intellij.ui

import com.intellij.openapi.util.Key
import com.intellij.ui.components.fields.ExtendableTextField
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JPanel

object ClientProperty {
  @JvmStatic
  fun isTrue(component: JComponent, key: Any): Boolean = component.getClientProperty(key) == true

  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun <T> get(component: Component?, key: Key<T>): T? = (component as? JComponent)?.getClientProperty(key) as T?

  @JvmStatic
  fun <T> put(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)

  @JvmStatic
  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}

/** A panel with a message, shown above an editor or a tool window. */
open class EditorNotificationPanel(background: Color?) : JPanel() {
  var text: String = ""

  /** Run when the user closes the panel. */
  private var myCloseAction: Runnable? = null

  init {
    this.background = background
  }

  fun setCloseAction(action: Runnable) {
    myCloseAction = action
  }
}

/** A one-line editor of a command line (the host adds an expand button). */
class RawCommandLineEditor : JPanel(BorderLayout()) {
  val editorField = ExtendableTextField()

  init {
    add(editorField, BorderLayout.CENTER)
  }

  var text: String?
    get() = editorField.text
    set(value) { editorField.text = value }
}
