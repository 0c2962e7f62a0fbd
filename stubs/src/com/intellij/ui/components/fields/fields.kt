// Stand-in for the host platform: a text field that can carry extensions (icons with actions) inside it.
package com.intellij.ui.components.fields

import javax.swing.JTextField

open class ExtendableTextField : JTextField() {
  /** Tooltips of the extensions added to the field. */
  val extensions = mutableListOf<String>()

  fun addExtension(tooltip: String) { extensions += tooltip }
}
