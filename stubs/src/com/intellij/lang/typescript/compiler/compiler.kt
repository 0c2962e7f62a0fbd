// Stand-in for the host platform: TypeScript compiler settings and services.
package com.intellij.lang.typescript.compiler

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import kotlinx.coroutines.flow.MutableSharedFlow

@Service(Service.Level.PROJECT)
class TypeScriptCompilerSettings {
  var useService: Boolean = true
  var useTypesFromServer: Boolean = false
    private set

  fun setUseServicePoweredTypesManually(value: Boolean) {
    useTypesFromServer = value
  }

  fun <T> computeWithServicePoweredTypesChanged(value: Boolean, compute: () -> T): T {
    val old = useTypesFromServer
    useTypesFromServer = value
    try {
      return compute()
    }
    finally {
      useTypesFromServer = old
    }
  }

  companion object {
    @JvmStatic
    fun getSettings(project: Project): TypeScriptCompilerSettings = project.service()
  }
}

object TypeScriptCompilerConfigUtil {
  @JvmStatic
  fun isEffectiveUseTypesFromServer(useService: Boolean, useTypesFromServer: Boolean): Boolean = useService && useTypesFromServer
}

/** Emits when the type engine widget should show its popup with the explanatory tooltip. */
@Service(Service.Level.PROJECT)
class TypeScriptEngineWidgetPopupService {
  val showTooltipFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}

interface TypeScriptTypeEvaluationSupport {
  fun dropCaches()
}

interface TypeScriptService {
  val typeEvaluationSupport: TypeScriptTypeEvaluationSupport?
}

/** The running TypeScript service for a file; none runs in the stand-in host. */
class TypeScriptServiceHolder(val service: TypeScriptService) {
  companion object {
    /** No TypeScript service process runs in the stand-in host. */
    @JvmStatic
    fun getForElement(element: PsiElement): TypeScriptServiceHolder? = null
  }
}
