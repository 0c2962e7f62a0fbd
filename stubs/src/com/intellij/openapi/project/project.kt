// Stand-in for the host platform: dumb-mode-aware actions.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.util.function.Supplier
import javax.swing.Icon

interface DumbAware

abstract class DumbAwareAction : AnAction, DumbAware {
  constructor() : super()
  constructor(text: String?) : super(text)
  constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)
  constructor(text: Supplier<String>) : super(text)
  constructor(text: Supplier<String>, icon: Icon?) : super(text, icon)

  companion object {
    @JvmStatic
    fun create(text: String?, perform: (AnActionEvent) -> Unit): DumbAwareAction = object : DumbAwareAction(text) {
      override fun actionPerformed(e: AnActionEvent) = perform(e)
    }
  }
}

/** The stand-in never indexes, so it is always in smart mode. */
class DumbService(val project: Project) {
  fun runReadActionInSmartMode(runnable: Runnable) = com.intellij.openapi.application.ApplicationManager.getApplication().runReadAction(runnable)

  companion object {
    // Each call makes a new DumbService in this stub, unlike the platform, where this returns the
    // project's single service.
    @JvmStatic fun getInstance(project: Project): DumbService = DumbService(project)
  }
}
