/*
 * Tests the notes and selection snapshots and the identities their records are keyed by. Each
 * snapshot is taken from the builder, the state is then changed, and restoreAsync must bring back
 * exactly the recorded state, dropping anything added since. DiagramNodeIdentity and
 * DiagramEdgeIdentity must compare elements by what they represent rather than by instance.
 */
package com.intellij.diagram.state

import com.intellij.diagram.DiagramNoteNode
import com.intellij.diagram.DiagramRelationshipInfo
import com.intellij.diagram.TDiagram
import com.intellij.diagram.TEdge
import com.intellij.diagram.TNode
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class DiagramSnapshotsTest {
  private val d = TDiagram()
  private val model = d.model

  @Test
  fun `notes snapshot restores exactly the recorded notes`() {
    val snapshot = DiagramNotesSnapshot.Factory.getInstance().makeSnapshot(d.builder)
    model.removeNote(d.note)
    // A note added on B after the snapshot must be gone once the snapshot is restored.
    model.addNote(model.node("B"), "other")

    snapshot.restoreAsync(d.builder).get(5, TimeUnit.SECONDS)

    assertEquals(mapOf(model.node("A") to "note on A"), model.getNotes().mapValues { it.value.tooltip })
    assertTrue(snapshot.containsRecordFor(d.note))
    // The record belongs to the note node, not to the node it annotates.
    assertFalse(snapshot.containsRecordFor(model.node("A")))
  }

  @Test
  fun `selection snapshot restores exactly the recorded selection`() {
    val graph = d.builder.graph
    val noteEdge = model.getNoteEdges().single()
    // Selects node B, the note, edge A->B and the note's edge before the snapshot is taken.
    listOf(d.graphNode("B"), d.builder.getNode(d.note)!!).forEach { graph.setSelected(it, true) }
    listOf(d.edge("A"), noteEdge).forEach { graph.setSelected(d.builder.getEdge(it)!!, true) }
    val snapshot = DiagramSelectionSnapshot.Factory.getInstance().makeSnapshot(d.builder)
    graph.unselectAll()
    // Only A is selected now, so restoring must deselect it.
    graph.setSelected(d.graphNode("A"), true)

    snapshot.restoreAsync(d.builder).get(5, TimeUnit.SECONDS)

    // The selected graph nodes, in graph order, map back to B and the note.
    assertEquals(listOf(model.node("B"), d.note), graph.nodes().filter(graph::isSelected).map(d.builder::getNodeObject))
    assertTrue(graph.isSelected(d.builder.getEdge(d.edge("A"))!!) && graph.isSelected(d.builder.getEdge(noteEdge)!!))
    // B->C was never selected and stays unselected.
    assertFalse(graph.isSelected(d.builder.getEdge(d.edge("B"))!!))
    assertTrue(snapshot.containsRecordFor(d.note) && !snapshot.containsRecordFor(model.node("A")))
  }

  @Test
  fun `identities tell notes from nodes and edges by relationship`() {
    val a = TNode("A")
    // Equal node names give equal identities even for separate instances.
    assertEquals(DiagramNodeIdentity.of(a), DiagramNodeIdentity.of(TNode("A")))
    // A note's identity follows the node it annotates, not its text.
    assertEquals(DiagramNodeIdentity.of(DiagramNoteNode(a, "x")), DiagramNodeIdentity.of(DiagramNoteNode(TNode("A"), "y")))
    // A note never shares an identity with its own node.
    assertNotEquals(DiagramNodeIdentity.of(a), DiagramNodeIdentity.of(DiagramNoteNode(a, "x")))

    val edge = TEdge(a, TNode("B"))
    // Edge identity ignores the label.
    assertEquals(DiagramEdgeIdentity.of(edge), DiagramEdgeIdentity.of(TEdge(TNode("A"), TNode("B"), "renamed")))
    // A different relationship gives a different edge identity.
    assertNotEquals(DiagramEdgeIdentity.of(edge), DiagramEdgeIdentity.of(TEdge(a, TNode("B"), rel = object : DiagramRelationshipInfo {})))
  }
}
