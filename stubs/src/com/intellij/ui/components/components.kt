// Stand-in for the host platform: links and dialogs built from a panel.
package com.intellij.ui.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent

/**
 * Drawn as plain borderless button text, without the colour and underline of the platform's link.
 */
class ActionLink(text: String, listener: (ActionEvent) -> Unit) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    addActionListener(listener)
  }
}

fun dialog(
  title: String,
  panel: JComponent,
  project: Project? = null,
  modality: DialogWrapper.IdeModalityType = DialogWrapper.IdeModalityType.IDE,
  createActions: () -> List<Action> = { emptyList() },
): DialogWrapper = DialogWrapper(project, title, panel, modality, createActions())
