/*
 * Tests the Diagram.CopyToClipboard.PlainText action. The clipboard is first primed with a marker,
 * the action then runs with or without a graph builder in its context, and the resulting clipboard
 * text is compared.
 */
package com.intellij.diagram.actions.export.clipboard

import com.intellij.diagram.TDiagram
import com.intellij.diagram.waitFor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.graph.builder.GraphDataKeys
import com.intellij.openapi.ide.CopyPasteManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

class DiagramCopyToClipboardAsTextActionTest {
  private val action = ActionManager.getInstance().getAction("Diagram.CopyToClipboard.PlainText")!!
  private val clipboard = CopyPasteManager.getInstance()

  private fun perform(d: TDiagram?) = action.actionPerformed(AnActionEvent.createEvent(
    action, SimpleDataContext.builder().add(GraphDataKeys.GRAPH_BUILDER, d?.builder).build(), null, ActionPlaces.UNKNOWN, ActionUiKind.NONE, null))

  private fun text(): String? = clipboard.getContents(DataFlavor.stringFlavor)

  @Test
  fun `copies nodes and edges as plain text`() {
    clipboard.setContents(StringSelection("before"))
    perform(TDiagram())
    // The copy can finish later, so the test polls until the marker is replaced.
    waitFor { text() != "before" }
    // One line per node, then one per edge as source -> target, with ": label" only when the label
    // is not empty.
    assertEquals("A\nB\nC\nA -> B: uses\nB -> C\n", text())
  }

  @Test
  fun `without a builder nothing is copied`() {
    clipboard.setContents(StringSelection("before"))
    perform(null)
    // With a null builder the marker stays on the clipboard.
    assertEquals("before", text())
  }
}
