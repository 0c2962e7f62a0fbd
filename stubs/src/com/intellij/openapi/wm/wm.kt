// Stand-in for the host platform: tool windows of a project, status bar widgets and IDE frames.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JFrame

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

interface StatusBarWidget : Disposable {
  fun ID(): String
  override fun dispose() {}
}

interface CustomStatusBarWidget : StatusBarWidget {
  fun getComponent(): JComponent
}

interface StatusBarWidgetFactory {
  fun createWidget(project: Project, scope: CoroutineScope): StatusBarWidget = createWidget(project)

  /** Without a scope of its own, the widget's scope lives as long as the project. */
  fun createWidget(project: Project): StatusBarWidget {
    val scope = CoroutineScope(SupervisorJob())
    Disposer.register(project) { scope.cancel() }
    return createWidget(project, scope)
  }
}

interface IdeFrame {
  val component: JComponent
}

class WindowManager {
  private val frames = ConcurrentHashMap<Project, JFrame>()

  fun getFrame(project: Project?): JFrame? = project?.let { frames[it] }

  fun setFrame(project: Project, frame: JFrame) {
    frames[project] = frame
  }

  companion object {
    private val instance = WindowManager()

    @JvmStatic
    fun getInstance(): WindowManager = instance
  }
}
