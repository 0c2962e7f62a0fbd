/*
 * Checks what the diagram update service's refresh request does to a builder: a full request
 * reloads the model, lays it out again, restores saved positions and places nodes the reload
 * added, while presentation-only requests and journey views turn some of those steps off. The
 * model gains node D and a C-to-D link before any refresh, so D reaches the builder only through a
 * reload.
 */
package com.intellij.diagram.util

import com.intellij.diagram.Collapse
import com.intellij.diagram.DiagramBuilder
import com.intellij.diagram.TDiagram
import com.intellij.diagram.TNode
import com.intellij.diagram.state.DiagramLayoutSnapshot
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class DiagramUpdateServiceTest {
  private val d = TDiagram()
  private val service = DiagramUpdateService.getInstance()

  init {
    d.model.names += "D"
    d.model.links += Triple("C", "D", "")
    d.builder.graphPresentationModel.settings.currentLayouter = Collapse
  }

  @Test
  fun `refresh reloads, relayouts, restores the layout and places new nodes`() {
    // get with a five-second limit blocks until the async refresh ends, so a hang fails the test
    // instead of stalling it.
    service.requestDataModelRefreshPreservingLayout(d.builder).runAsync().get(5, TimeUnit.SECONDS)

    assertEquals(1, d.model.refreshes)
    assertEquals(listOf(0.0 to 10.0, 200.0 to 10.0, 400.0 to 10.0), listOf("A", "B", "C").map(d::position))
    // D, new after the reload, is placed apart from the restored row of A, B and C.
    assertEquals(540.0 to 0.0, d.position("D"))
    assertNotNull(d.builder.getEdge(d.edge("C")))
  }

  @Test
  fun `the query reaches the model builder when another builder asked`() {
    val preview = DiagramBuilder(d.project, d.model)
    service.requestDataModelRefreshPreservingLayout(preview).runAsync().get(5, TimeUnit.SECONDS)

    assertNotNull(preview.getNode(d.model.node("D")))
    assertNotNull(d.builder.getNode(d.model.node("D")))
  }

  @Test
  fun `presentation updates relayout but skip reload and restore`() {
    val snapshot = DiagramLayoutSnapshot.Factory.getInstance().makeSnapshot(d.builder)
    // The third argument true asks for a presentation-only update that uses the given snapshot.
    val params = service.requestDataModelRefreshPreservingLayout(d.builder, snapshot, true)
    assertTrue(params.doUpdateNodePresentations() && params.doPresentationUpdate() && !params.doReloadData())

    params.runAsync().get(5, TimeUnit.SECONDS)
    assertEquals(0, d.model.refreshes)
    assertEquals(-1.0 to -1.0, d.position("A"))
    assertNull(d.builder.getNode(TNode("D")))
  }

  @Test
  fun `a journey view gets neither reload nor relayout`() {
    d.builder.view.jComponent.putClientProperty("Journey-View-Component-Key", true)
    val params = service.requestDataModelRefreshPreservingLayout(d.builder)
    assertFalse(params.doReloadData() || params.doUpdateNodePresentations())
    assertNull(params.layouter)
    assertTrue(params.doPresentationUpdate())
  }
}
