/*
 * Answers, per language, whether the project's settings make server-provided types take effect.
 * TypeScript defers to the compiler config helper, which combines useService with
 * useTypesFromServer. Angular and Vue each need the AUTO service type together with
 * useTypesFromServer. Each check reads the current settings on every call.
 */
package com.intellij.webstorm.typeEngineWidget.survey

import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.openapi.project.Project
import org.angular2.options.AngularServiceSettings
import org.angular2.options.getAngularSettings
import org.jetbrains.vuejs.options.VueServiceSettings
import org.jetbrains.vuejs.options.getVueSettings

/**
 * Whether the service-powered type engine is in effect for each language.
 */
internal object TypeEngineSettingsUtil {
  fun isEnabledForTS(project: Project): Boolean {
    val settings = TypeScriptCompilerSettings.getSettings(project)
    return TypeScriptCompilerConfigUtil.isEffectiveUseTypesFromServer(settings.useService, settings.useTypesFromServer)
  }

  /**
   * Both conditions must hold, so a non-AUTO service type turns this off even when
   * useTypesFromServer is true.
   */
  fun isEnabledForAngular(project: Project): Boolean =
    getAngularSettings(project).let { it.serviceType == AngularServiceSettings.AUTO && it.useTypesFromServer }

  fun isEnabledForVue(project: Project): Boolean =
    getVueSettings(project).let { it.serviceType == VueServiceSettings.AUTO && it.useTypesFromServer }
}
