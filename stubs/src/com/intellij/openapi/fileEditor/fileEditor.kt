// Stand-in for the host platform: file editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor

interface FileEditor

interface TextEditor : FileEditor {
  val editor: Editor
}
