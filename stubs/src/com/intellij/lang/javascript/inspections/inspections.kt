// Stand-in for the host platform: config files counted as used.
package com.intellij.lang.javascript.inspections

import com.intellij.codeInsight.daemon.ImplicitUsageProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

abstract class JSConfigImplicitUsageProvider : ImplicitUsageProvider {
  /** File names without the script extension. */
  abstract val configNames: Set<String>

  override fun isImplicitUsage(element: PsiElement): Boolean {
    val name = (element as? PsiFile)?.name ?: return false
    return name.substringAfterLast('.', "") in SCRIPT_EXTENSIONS && name.substringBeforeLast('.') in configNames
  }

  override fun isImplicitRead(element: PsiElement): Boolean = false
  override fun isImplicitWrite(element: PsiElement): Boolean = false

  private companion object {
    val SCRIPT_EXTENSIONS = setOf("js", "ts", "mjs", "cjs", "mts", "cts", "jsx", "tsx")
  }
}
