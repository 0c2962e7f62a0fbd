// Stand-in for the host platform: intention actions.
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
  val text: String
  fun invoke(project: Project, editor: Editor?, file: PsiFile?)
}
