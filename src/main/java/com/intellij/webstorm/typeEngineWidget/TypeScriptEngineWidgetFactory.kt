/*
 * Creates the TypeScript type engine status bar widget for a project, handing it the coroutine
 * scope the status bar passes to the factory.
 */
package com.intellij.webstorm.typeEngineWidget

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import kotlinx.coroutines.CoroutineScope

internal class TypeScriptEngineWidgetFactory : StatusBarWidgetFactory {
  override fun createWidget(project: Project, scope: CoroutineScope): StatusBarWidget = TypeScriptEngineWidget(project, scope)
}
