/*
 * Fills the Database tool window with one panel for the project's DatabaseView service. The
 * panel's toolbar holds the "DatabaseView.OptionsGroup" actions. Those actions find the view by
 * asking the panel for DATABASE_VIEW_KEY data.
 */
package com.intellij.database.view

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JPanel

/** The Database tool window: the project's database view, with the view options in its toolbar. */
class DatabaseViewToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // The service type is inferred from the DatabaseViewPanel constructor. The content gets no
    // display name and is not lockable.
    val content = ContentFactory.getInstance().createContent(DatabaseViewPanel(project.service()), null, false)
    toolWindow.contentManager.addContent(content)
  }
}

/** The view's component; actions invoked from it find the view under [DatabaseView.DATABASE_VIEW_KEY]. */
private class DatabaseViewPanel(private val view: DatabaseView) : JPanel(BorderLayout()), DataProvider {
  init {
    val actionManager = ActionManager.getInstance()
    // Throws when no action group is registered under that id.
    val toolbar = actionManager.createActionToolbar("DatabaseViewToolbar", DefaultActionGroup(actionManager.getAction("DatabaseView.OptionsGroup")!!), true)
    // Makes the toolbar's actions take their data context from this panel, so getData below
    // answers them.
    toolbar.targetComponent = this
    add(toolbar.component, BorderLayout.NORTH)
  }

  /**
   * Answers only the view key; any other data id gets null.
   */
  override fun getData(dataId: String): Any? = if (DatabaseView.DATABASE_VIEW_KEY.`is`(dataId)) view else null
}
