// Stand-in for the host platform: a one-line editor of a command line (the host adds an expand button).
package com.intellij.ui

import com.intellij.ui.components.fields.ExtendableTextField
import java.awt.BorderLayout
import javax.swing.JPanel

class RawCommandLineEditor : JPanel(BorderLayout()) {
  val editorField = ExtendableTextField()

  init {
    add(editorField, BorderLayout.CENTER)
  }

  var text: String?
    get() = editorField.text
    set(value) { editorField.text = value }
}
