// Stand-in for the host platform: language injections; the stand-in host injects no languages.
package com.intellij.lang.injection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

@Service(Service.Level.PROJECT)
class InjectedLanguageManager {
  fun findInjectedElementAt(hostFile: PsiFile, hostOffset: Int): PsiElement? = null

  /** Without injections every element lies in its host file, so its range is already a host range. */
  fun injectedToHost(element: PsiElement, range: TextRange): TextRange = range

  companion object {
    @JvmStatic
    fun getInstance(project: Project): InjectedLanguageManager = project.service()
  }
}
