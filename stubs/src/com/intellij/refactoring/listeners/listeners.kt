// Stand-in for the host platform: hears of refactorings of the element a configuration points to.
package com.intellij.refactoring.listeners

import com.intellij.psi.PsiElement

interface RefactoringElementListener {
  fun elementMoved(newElement: PsiElement)
  fun elementRenamed(newElement: PsiElement)
}
