/*
 * Tests DiagramLayoutSnapshot on the shared fixture. A snapshot taken from the builder records
 * node, group node and edge layouts, and restoring it puts them back after they are moved. The
 * second test adds a node and an edge after the snapshot and checks that
 * restoreLayoutingNewNodesAsync restores recorded elements while only unrecorded ones get a fresh
 * layout.
 */
package com.intellij.diagram.state

import com.intellij.diagram.TDiagram
import com.intellij.openapi.graph.YPoint
import com.intellij.openapi.graph.builder.NodeGroupDescriptor
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class DiagramLayoutSnapshotTest {
  private val d = TDiagram()
  private val graph = d.builder.graph
  private val group = object : NodeGroupDescriptor {}

  /**
   * Lists the bend points of the first edge leaving the node as (x, y) pairs.
   */
  private fun bends(from: String) = graph.getEdgeLayout(d.builder.getEdge(d.edge(from))!!).let { l -> (0 until l.pointCount()).map { l.getPoint(it).x to l.getPoint(it).y } }

  @Test
  fun `restoring puts nodes, groups, ports and bends back`() {
    d.model.groups += group
    d.builder.queryUpdate().withDataReload().run()
    graph.setLocation(d.builder.getGroupNode(group)!!, 5.0, 6.0)
    // Adds one bend at (50, 60) and sets the edge's source port to (1, 2).
    graph.getEdgeLayout(d.builder.getEdge(d.edge("A"))!!).apply { addPoint(50.0, 60.0); sourcePoint = YPoint(1.0, 2.0) }
    val snapshot = DiagramLayoutSnapshot.Factory.getInstance().makeSnapshot(d.builder)

    // Moves A, the group and the edge so that restoring must undo each change.
    graph.setLocation(d.graphNode("A"), 99.0, 99.0)
    graph.setLocation(d.builder.getGroupNode(group)!!, 0.0, 0.0)
    graph.getEdgeLayout(d.builder.getEdge(d.edge("A"))!!).apply { clearPoints(); addPoint(7.0, 7.0); sourcePoint = YPoint(0.0, 0.0) }
    snapshot.restoreAsync(d.builder).get(5, TimeUnit.SECONDS)

    // A returns to its fixture place (0, 10).
    assertEquals(0.0 to 10.0, d.position("A"))
    assertEquals(5.0, graph.getNodeLayout(d.builder.getGroupNode(group)!!).x)
    assertEquals(listOf(50.0 to 60.0), bends("A"))
    assertEquals(1.0, graph.getEdgeLayout(d.builder.getEdge(d.edge("A"))!!).sourcePoint.x)
  }

  @Test
  fun `restoring with new nodes lays out only the elements without a record`() {
    val snapshot = DiagramLayoutSnapshot.Factory.getInstance().makeSnapshot(d.builder)
    // D and edge C->D are new, so the snapshot holds no record of them.
    d.model.names += "D"
    d.model.links += Triple("C", "D", "")
    d.model.refreshDataModel()
    d.builder.queryUpdate().withDataReload().run()
    // A bend on the unrecorded edge C->D, which the fresh layout must clear.
    graph.getEdgeLayout(d.builder.getEdge(d.edge("C"))!!).addPoint(3.0, 3.0)
    graph.setLocation(d.graphNode("B"), 99.0, 99.0)

    snapshot.restoreLayoutingNewNodesAsync(d.builder).get(5, TimeUnit.SECONDS)

    assertEquals(200.0 to 10.0, d.position("B"))
    // D is placed at (540, 0) by the layout of new elements, while B goes back to (200, 10).
    assertEquals(540.0 to 0.0, d.position("D"))
    assertEquals(emptyList<Any>(), bends("C"))
    assertTrue(snapshot.containsRecordFor(d.model.node("C")) && !snapshot.containsRecordFor(d.model.node("D")))
  }
}
