// Stand-in for the host platform: language injection; an injected fragment's file has its host as context.
package com.intellij.lang.injection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost

class InjectedLanguageManager {
  fun getInjectionHost(element: PsiElement): PsiLanguageInjectionHost? = element.containingFile?.context as? PsiLanguageInjectionHost

  /** The stand-in keeps no injected fragments by host offset, so none is found there. */
  fun findInjectedElementAt(hostFile: PsiFile, hostOffset: Int): PsiElement? = null

  /** The range of an element of a host file is already a host range. */
  fun injectedToHost(element: PsiElement, range: TextRange): TextRange = range

  companion object {
    private val INSTANCE = InjectedLanguageManager()

    /**
     * Ignores the project, unlike the platform, which keeps one manager per project.
     */
    @JvmStatic
    fun getInstance(project: Project): InjectedLanguageManager = INSTANCE
  }
}
