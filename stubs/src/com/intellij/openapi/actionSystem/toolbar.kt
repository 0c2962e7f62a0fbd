// Stand-in for the host platform: action toolbars, data providers, and the menu items that show actions.
package com.intellij.openapi.actionSystem

import java.awt.Component
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

/** A component's data for the actions invoked from it or from the components within it. */
fun interface DataProvider {
  fun getData(dataId: String): Any?
}

/** The actions of [group] in a row; they are performed with the data of [targetComponent] and the components around it. */
class ActionToolbar internal constructor(private val place: String, private val group: ActionGroup) {
  var targetComponent: JComponent? = null

  val component: JComponent by lazy { JMenuBar().apply { group.getChildren(null).forEach { add(actionMenuItem(it, ::event)) } } }

  private fun event(action: AnAction): AnActionEvent {
    val context = DataContext { id ->
      generateSequence<Component>(targetComponent) { it.parent }.filterIsInstance<DataProvider>().firstNotNullOfOrNull { it.getData(id) }
    }
    return AnActionEvent.createEvent(context, action.templatePresentation.clone(), place, ActionUiKind.TOOLBAR, null)
  }
}

/** A group as a menu filled when opened, a toggle as a check box, any other action as an item; [event] makes their events. */
internal fun actionMenuItem(action: AnAction, event: (AnAction) -> AnActionEvent): JMenuItem {
  if (action is ActionGroup) {
    return JMenu(action.templateText ?: action.javaClass.simpleName).apply {
      addMenuListener(object : MenuListener {
        override fun menuSelected(e: MenuEvent) {
          removeAll()
          action.getChildren(event(action)).forEach { child -> if (child is Separator) addSeparator() else add(actionMenuItem(child, event)) }
        }
        override fun menuDeselected(e: MenuEvent) {}
        override fun menuCanceled(e: MenuEvent) {}
      })
    }
  }
  val e = event(action)
  // Updated once when the item is made; the host updates its actions again as state changes.
  action.update(e)
  val text = e.presentation.text ?: action.javaClass.simpleName
  return (if (action is ToggleAction) JCheckBoxMenuItem(text, action.isSelected(e)) else JMenuItem(text)).apply {
    isEnabled = e.presentation.isEnabled
    isVisible = e.presentation.isVisible
    addActionListener {
      val event = event(action)
      action.update(event)
      if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
    }
  }
}
