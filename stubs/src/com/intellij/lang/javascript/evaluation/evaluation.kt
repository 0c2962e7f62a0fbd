// Stand-in for the host platform: the location types are evaluated for.
package com.intellij.lang.javascript.evaluation

import com.intellij.psi.PsiElement

object JSTypeEvaluationLocationProvider {
  private val location = ThreadLocal<PsiElement?>()

  @JvmStatic
  fun <T> withTypeEvaluationLocation(element: PsiElement, compute: () -> T): T {
    val old = location.get()
    location.set(element)
    try {
      return compute()
    }
    finally {
      location.set(old)
    }
  }
}
