// Stand-in for the host platform: file choosers and path completion in text fields.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.Disposable
import javax.swing.JTextField

open class FileChooserFactory {
  /** The host pops up path completion while typing; the stand-in's fields are plain text fields. */
  open fun installFileCompletion(field: JTextField, descriptor: FileChooserDescriptor, showHidden: Boolean, parent: Disposable?) {}

  companion object {
    private val instance = FileChooserFactory()
    @JvmStatic fun getInstance(): FileChooserFactory = instance
  }
}
