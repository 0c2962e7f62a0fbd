// Stand-in for the host platform: implicit usage extension.
package com.intellij.codeInsight.daemon

import com.intellij.psi.PsiElement

interface ImplicitUsageProvider {
  fun isImplicitUsage(element: PsiElement): Boolean
  fun isImplicitRead(element: PsiElement): Boolean
  fun isImplicitWrite(element: PsiElement): Boolean
}
