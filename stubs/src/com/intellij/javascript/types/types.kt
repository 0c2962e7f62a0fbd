// Stand-in for the host platform: types answered by the TypeScript service.
package com.intellij.javascript.types

import com.intellij.lang.javascript.psi.JSType
import com.intellij.psi.PsiElement

open class TSType(val typeText: String) {
  fun asJSType(): JSType = JSType(typeText)
}

class TSSymbol(val escapedName: String, private val declarations: List<PsiElement>) {
  fun findPsiDeclarations(): List<PsiElement> = declarations
}

class TSObjectType(typeText: String, val symbol: TSSymbol?, val aliasSymbol: TSSymbol? = null) : TSType(typeText)
