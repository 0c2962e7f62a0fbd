/*
 * Exposes three observable boolean properties that mirror whether TypeScript, Angular and Vue use
 * server-provided types, each seeded from the project's stored settings at construction. When a
 * property changes, its afterChange listener writes the new value back to the matching settings
 * object and asks the project's TypeScriptServiceRestartService to restart services, but only when
 * the stored state actually differs. All three properties share one PropertyGraph.
 */
package com.intellij.webstorm.typeEngineWidget

import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.ui.TypeScriptServiceRestartService
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import org.angular2.options.AngularServiceSettings
import org.angular2.options.getAngularSettings
import org.jetbrains.vuejs.options.VueServiceSettings
import org.jetbrains.vuejs.options.getVueSettings

internal class SettingsModel(private val project: Project) {
  private val propertyGraph = PropertyGraph()
  /**
   * Read once at construction, so these flags do not follow later changes to the service type.
   */
  val angularServiceEnabled = getAngularSettings(project).serviceType == AngularServiceSettings.AUTO
  val vueServiceEnabled = getVueSettings(project).serviceType == VueServiceSettings.AUTO

  val tsandtsx: GraphProperty<Boolean> = propertyGraph.property(TypeScriptCompilerSettings.getSettings(project).useTypesFromServer).also {
    it.afterChange {
      val settings = TypeScriptCompilerSettings.getSettings(project)
      // Compares the effective state before and after the toggle, taking useService into account,
      // so a toggle that leaves the effective engine unchanged neither writes the setting nor
      // restarts services.
      val oldServiceUsed = TypeScriptCompilerConfigUtil.isEffectiveUseTypesFromServer(settings.useService, settings.useTypesFromServer)
      val newServiceUsed = TypeScriptCompilerConfigUtil.isEffectiveUseTypesFromServer(settings.useService, tsandtsx.get())
      if (oldServiceUsed != newServiceUsed) {
        settings.setUseServicePoweredTypesManually(tsandtsx.get())
        restartServices()
      }
    }
  }

  val angular: GraphProperty<Boolean> = propertyGraph.property(getAngularSettings(project).useTypesFromServer).also {
    it.afterChange {
      val settings = getAngularSettings(project)
      // Setting the property to the value already stored causes no write and no restart.
      if (settings.useTypesFromServer != angular.get()) {
        settings.useTypesFromServer = angular.get()
        restartServices()
      }
    }
  }

  val vue: GraphProperty<Boolean> = propertyGraph.property(getVueSettings(project).useTypesFromServer).also {
    it.afterChange {
      val settings = getVueSettings(project)
      if (settings.useTypesFromServer != vue.get()) {
        settings.useTypesFromServer = vue.get()
        restartServices()
      }
    }
  }

  private fun restartServices() {
    project.getService(TypeScriptServiceRestartService::class.java).restartServices(true)
  }
}
