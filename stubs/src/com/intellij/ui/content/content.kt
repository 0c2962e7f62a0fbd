// Stand-in for the host platform: the contents of a tool window.
package com.intellij.ui.content

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class Content(val component: JComponent)

class ContentFactory {
  /**
   * displayName and isLockable are ignored.
   */
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content = Content(component)

  companion object {
    private val instance = ContentFactory()

    @JvmStatic
    fun getInstance(): ContentFactory = instance
  }
}

/** Shows the contents of a tool window of [project]; actions invoked within find the project. */
class ContentManager(private val project: Project) {
  val component: JComponent = object : JPanel(BorderLayout()), DataProvider {
    override fun getData(dataId: String): Any? = if (CommonDataKeys.PROJECT.`is`(dataId)) project else null
  }

  fun addContent(content: Content) {
    component.add(content.component)
  }
}
