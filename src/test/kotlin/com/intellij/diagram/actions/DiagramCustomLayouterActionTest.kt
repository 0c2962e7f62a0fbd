/*
 * Tests the Diagram.CustomLayouter action. With a provider layouter the action is enabled and
 * moves the nodes. Without a layouter, with a builder that is not a DiagramBuilder, or with no
 * builder, nothing moves. perform builds an event that carries only the graph builder, runs update
 * and then actionPerformed, and returns the event so its presentation can be checked.
 */
package com.intellij.diagram.actions

import com.intellij.diagram.Collapse
import com.intellij.diagram.DiagramEdge
import com.intellij.diagram.DiagramNode
import com.intellij.diagram.TDiagram
import com.intellij.diagram.TProvider
import com.intellij.diagram.flush
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.graph.builder.GraphBuilder
import com.intellij.openapi.graph.builder.GraphDataKeys
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DiagramCustomLayouterActionTest {
  private val action = ActionManager.getInstance().getAction("Diagram.CustomLayouter")!!

  private fun perform(builder: GraphBuilder<*, *>?): AnActionEvent {
    val context = SimpleDataContext.builder().add(GraphDataKeys.GRAPH_BUILDER, builder).build()
    return AnActionEvent.createEvent(action, context, null, ActionPlaces.UNKNOWN, ActionUiKind.NONE, null).also {
      action.update(it)
      action.actionPerformed(it)
    }
  }

  @Test
  fun `applies the provider's custom layouter`() {
    val d = TDiagram(TProvider(Collapse))
    assertTrue(perform(d.builder).presentation.isEnabled)
    // flush waits for the queued graph work before the position is read.
    d.builder.flush()
    // Collapse moved B from (200, 10) to (-1, -1).
    assertEquals(-1.0 to -1.0, d.position("B"))
  }

  @Test
  fun `without a provider layouter or a diagram builder nothing is laid out`() {
    val plain = TDiagram()
    perform(plain.builder)
    val other = TDiagram(TProvider(Collapse))
    // A delegating wrapper behaves like the builder but is not a DiagramBuilder, and the layout is
    // expected to stay unchanged.
    perform(object : GraphBuilder<DiagramNode<*>, DiagramEdge<*>> by other.builder {})
    listOf(plain, other).forEach { it.builder.flush() }
    // B keeps the x = 200 given to it by TDiagram.
    assertEquals(200.0 to 10.0, plain.position("B"))
    assertEquals(200.0 to 10.0, other.position("B"))
    // With no builder in the context, the action is disabled.
    assertFalse(perform(null).presentation.isEnabled)
  }
}
