/*
 * Tests DiagramSelectionService, whose calls each take the builder they act on. The tests cover
 * selecting nodes, notes, group nodes and edges and reading the selection back by kind, failing on
 * a node the graph does not hold, and keeping permanent highlight colours separately for each
 * builder.
 */
package com.intellij.diagram.util

import com.intellij.diagram.DiagramBuilder
import com.intellij.diagram.TDiagram
import com.intellij.diagram.TNode
import com.intellij.diagram.flush
import com.intellij.openapi.graph.builder.NodeGroupDescriptor
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.Color

class DiagramSelectionServiceTest {
  private val d = TDiagram()
  private val service = DiagramSelectionService.getInstance()
  private val b = d.builder

  @Test
  fun `selects and lists nodes, notes, groups and edges`() {
    val group = object : NodeGroupDescriptor {}
    d.model.groups += group
    b.queryUpdate().withDataReload().run()
    service.setSelected(b, d.model.node("B"), true)
    service.setSelected(b, d.edge("A"), true)
    // flush runs the queued graph work before the selection is read.
    b.flush()

    assertTrue(service.isSelected(b, d.model.node("B")) && !service.isSelected(b, d.model.node("A")))
    assertTrue(service.isSelected(b, d.edge("A")))
    assertEquals(d.model.node("B"), service.getSingleSelectedNode(b))
    assertEquals(d.edge("A"), service.getSingleSelectedEdge(b))

    service.setSelected(b, d.note, true)
    b.flush()
    // The group node is selected on the graph directly.
    b.graph.setSelected(b.getGroupNode(group)!!, true)
    assertEquals(listOf(d.model.node("B"), d.note), service.getSelectedNodes(b))
    // Excluding notes leaves only B; group nodes are listed on their own.
    assertEquals(listOf(d.model.node("B")), service.getSelectedNodesExceptNotes(b))
    assertEquals(listOf(group), service.getSelectedGroupNodes(b))
    assertEquals(listOf(d.edge("A")), service.getSelectedEdges(b))
    // With two nodes selected, there is no single selected node.
    assertNull(service.getSingleSelectedNode(b))
  }

  @Test
  fun `a node missing from the graph fails with its message`() {
    val error = assertThrows<NullPointerException> { service.isSelected(b, TNode("Z")) }
    // The message tells the caller to update the builder when the node is not in the graph.
    assertEquals("Node Z is not in the model. Or model was not updated. Call DiagramBuilder.update()", error.message)
  }

  @Test
  fun `permanent highlighting is kept per builder`() {
    service.setPermanentHighlighting(b, d.model.node("A"), Color.RED)
    // The lookup works with an equal but separate TNode.
    assertEquals(Color.RED, service.getPermanentHighlighting(b, TNode("A")))
    // A second builder over the same model has no highlight of its own.
    assertNull(service.getPermanentHighlighting(DiagramBuilder(d.project, d.model), d.model.node("A")))
    // Passing null clears the highlight.
    service.setPermanentHighlighting(b, d.model.node("A"), null)
    assertNull(service.getPermanentHighlighting(b, d.model.node("A")))
  }
}
