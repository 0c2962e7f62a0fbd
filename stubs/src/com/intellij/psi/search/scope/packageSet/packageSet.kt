// Stand-in for the host platform: named scopes of files.
package com.intellij.psi.search.scope.packageSet

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Unlike the platform's set, this one has no text form or copy.
 */
fun interface PackageSet {
  fun contains(file: PsiFile, holder: NamedScopesHolder?): Boolean
}

class NamedScope(val scopeId: String, val value: PackageSet?)

open class NamedScopesHolder

@Service(Service.Level.PROJECT)
class NamedScopeManager : NamedScopesHolder() {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): NamedScopeManager = project.getService(NamedScopeManager::class.java)
  }
}

object CustomScopesProviderEx {
  private val ALL = NamedScope("All", PackageSet { _, _ -> true })

  @JvmStatic
  fun getAllScope(): NamedScope = ALL
}
