// Stand-in for the host platform: tool windows of a project (created through their factories), status bar widgets
// and IDE frames.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JFrame

interface ToolWindow {
  val id: String

  /** The content manager, when the tool window's content was created. */
  val contentManagerIfCreated: ContentManager?

  /** The content manager; the first request has the tool window's factory create the content. */
  val contentManager: ContentManager
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** The descriptor's `<toolWindow id factoryClass/>` tool windows of the project. */
@Service(Service.Level.PROJECT)
class ToolWindowManager(private val project: Project) {
  private val toolWindows = LinkedHashMap<String, ToolWindow>()

  init {
    for (bean in PluginDescriptor.extensions("com.intellij.toolWindow")) {
      val id = bean["id"] ?: continue
      toolWindows[id] = object : ToolWindow {
        override val id = id
        override var contentManagerIfCreated: ContentManager? = null
        override val contentManager: ContentManager
          get() = contentManagerIfCreated ?: ContentManager(project).also {
            contentManagerIfCreated = it
            (PluginDescriptor.instantiate(bean["factoryClass"]!!, project) as ToolWindowFactory).createToolWindowContent(project, this)
          }
      }
    }
  }

  val toolWindowIds: Array<String>
    get() = toolWindows.keys.toTypedArray()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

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
