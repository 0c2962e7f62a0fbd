// Stand-in for the host platform: file editors and the project's open editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class FileEditorManager {
  /** The text editor that has the focus; the stand-in host opens none, tests and the start may set it. */
  var selectedTextEditor: Editor? = null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}

interface FileEditor

interface TextEditor : FileEditor {
  val editor: Editor
}
