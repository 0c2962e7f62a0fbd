// Stand-in for the host platform: types from the TypeScript service.
package com.intellij.lang.typescript.resolve

import com.intellij.javascript.types.TSType
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

interface TypeScriptCompilerTypeFilter {
  fun isAcceptableType(type: TSType, element: PsiElement): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<TypeScriptCompilerTypeFilter>("JavaScript.tsCompilerTypeFilter")

    /** Whether every registered filter accepts the service's type for the element. */
    @JvmStatic
    fun isAcceptable(type: TSType, element: PsiElement): Boolean = EP_NAME.extensionList.all { it.isAcceptableType(type, element) }
  }
}

@Service(Service.Level.PROJECT)
class TypeScriptCompilerEvaluationFacade {
  /** No TypeScript service process runs in the stand-in host, so it answers no type. */
  fun getTSTypeFromService(element: PsiElement): TSType? = null
}
