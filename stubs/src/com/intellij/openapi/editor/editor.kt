// Stand-in for the host platform: documents and text editors.
package com.intellij.openapi.editor

class Document(val text: CharSequence)

class SelectionModel {
  var selectionStart: Int = 0
    private set
  var selectionEnd: Int = 0
    private set

  fun setSelection(start: Int, end: Int) {
    selectionStart = minOf(start, end)
    selectionEnd = maxOf(start, end)
  }
}

class Editor(val document: Document) {
  val selectionModel = SelectionModel()
}
