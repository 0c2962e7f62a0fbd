// Stand-in for the host platform: UI DSL members the Docker pages use.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import javax.swing.JButton

/** A button with the action's icon and text as tooltip, performing it when pressed. */
fun Row.actionButton(action: AnAction): Cell<JButton> =
  cell(JButton(action.templatePresentation.icon).apply {
    toolTipText = action.templateText
    addActionListener { action.actionPerformed(AnActionEvent.createEvent(action, DataContext.EMPTY_CONTEXT, null, "ActionButton", ActionUiKind.TOOLBAR, null)) }
  })
