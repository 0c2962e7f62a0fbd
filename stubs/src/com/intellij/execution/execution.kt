// Stand-in for the host platform: where a run was asked for, and what a started run gives.
package com.intellij.execution

import com.intellij.psi.PsiElement
import com.intellij.openapi.vfs.VirtualFile

class Location(val psiElement: PsiElement) {
  val virtualFile: VirtualFile? get() = psiElement.containingFile?.virtualFile
}

interface ExecutionResult
