// Stand-in for the host platform: language injection; an injected fragment's file has its host as context.
package com.intellij.lang.injection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost

class InjectedLanguageManager {
  fun getInjectionHost(element: PsiElement): PsiLanguageInjectionHost? = element.containingFile?.context as? PsiLanguageInjectionHost

  companion object {
    private val INSTANCE = InjectedLanguageManager()

    @JvmStatic
    fun getInstance(project: Project): InjectedLanguageManager = INSTANCE
  }
}
