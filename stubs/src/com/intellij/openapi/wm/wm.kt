// Stand-in for the host platform: tool windows of a project.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface ToolWindow {
  val id: String

  /** The content manager, when the tool window's content was created. */
  val contentManagerIfCreated: Any?
}

@Service(Service.Level.PROJECT)
class ToolWindowManager {
  private val toolWindows = LinkedHashMap<String, ToolWindow>()

  val toolWindowIds: Array<String>
    get() = toolWindows.keys.toTypedArray()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  fun registerToolWindow(toolWindow: ToolWindow) {
    toolWindows[toolWindow.id] = toolWindow
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
