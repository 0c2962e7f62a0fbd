// Stand-in for the host platform: PSI tree helpers and the PSI modification counter.
package com.intellij.psi.util

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiModificationTrackerImpl

interface PsiModificationTracker {
  val modificationCount: Long

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiModificationTracker = project.service<PsiModificationTrackerImpl>()
  }
}

object PsiTreeUtil {
  @JvmStatic
  fun findCommonParent(element1: PsiElement, element2: PsiElement): PsiElement? {
    val parents1 = generateSequence(element1) { it.parent }.toSet()
    return generateSequence(element2) { it.parent }.firstOrNull { it in parents1 }
  }

  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? {
    val start = if (strict) element?.parent else element
    return generateSequence(start) { it.parent }.firstOrNull(aClass::isInstance)?.let(aClass::cast)
  }
}
