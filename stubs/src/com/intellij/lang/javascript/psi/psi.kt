// Stand-in for the host platform: JavaScript PSI and types.
package com.intellij.lang.javascript.psi

import com.intellij.psi.PsiElement

interface JSElement : PsiElement

class JSType(val typeText: String) {
  override fun toString(): String = typeText
}
