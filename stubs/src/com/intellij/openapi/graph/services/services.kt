// Stand-in for the host platform's graph API.
package com.intellij.openapi.graph.services

import com.intellij.openapi.graph.base.Edge
import com.intellij.openapi.graph.base.Node
import com.intellij.openapi.graph.builder.GraphBuilder
import com.intellij.openapi.graph.layout.Layouter
import com.intellij.openapi.graph.view.Graph2D
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

class GraphLayoutService {
  fun queryLayout(builder: GraphBuilder<*, *>): GraphLayoutQueryParams = GraphLayoutQueryParams(builder)

  /** Places the marked nodes in a column right of the others, which stay where they are. */
  fun getPartialLayouter(coreLayouter: Layouter, fromSketch: Boolean): Layouter = object : Layouter {
    override fun canLayout(graph: Graph2D) = true
    // The core layouter and the sketch flag are ignored, unlike the host's partial layouter, which
    // lays the marked elements out with the given core layouter.
    override fun doLayout(graph: Graph2D) {
      val fixed = graph.nodes() - graph.nodesForPartialLayout
      val x = (fixed.maxOfOrNull { graph.getNodeLayout(it).let { l -> l.x + l.width } } ?: 0.0) + GAP
      var y = 0.0
      for (node in graph.nodesForPartialLayout) {
        graph.setLocation(node, x, y)
        y += graph.getNodeLayout(node).height + GAP
      }
      graph.edgesForPartialLayout.forEach { graph.getEdgeLayout(it).clearPoints() }
      graph.nodesForPartialLayout.clear()
      graph.edgesForPartialLayout.clear()
    }
  }

  fun markElementsForPartialLayout(graph: Graph2D, nodes: List<Node>, edges: List<Edge>) {
    graph.nodesForPartialLayout.addAll(nodes)
    graph.edgesForPartialLayout.addAll(edges)
  }

  /** Runs the chosen layouter on the graph thread; without one only the view would be animated and fitted. */
  class GraphLayoutQueryParams(private val builder: GraphBuilder<*, *>) {
    private var layouter: Layouter? = null

    fun withLayouter(layouter: Layouter): GraphLayoutQueryParams = apply { this.layouter = layouter }
    /**
     * This and the next two options do nothing here: the layout is applied at once, without
     * animation, and the view is not fitted to the content.
     */
    fun animated(): GraphLayoutQueryParams = this
    fun withAnimationDuration(millis: Int): GraphLayoutQueryParams = this
    fun withFitContent(option: FitContentOption): GraphLayoutQueryParams = this

    fun runAsync(): CompletableFuture<Void> = builder.actionExecutor.runGraphActionAsync {
      layouter?.takeIf { it.canLayout(builder.graph) }?.doLayout(builder.graph)
    }

    enum class FitContentOption { BEFORE, NEVER }
  }

  companion object {
    private const val GAP = 40.0
    private val INSTANCE = GraphLayoutService()

    @JvmStatic
    fun getInstance(): GraphLayoutService = INSTANCE
  }
}

class GraphSelectionService {
  fun forEachSelectedNode(graph: Graph2D, action: Consumer<Node>) {
    val cursor = graph.selectedNodes()
    while (cursor.ok()) { action.accept(cursor.node()); cursor.next() }
  }

  fun forEachSelectedEdge(graph: Graph2D, action: Consumer<Edge>) {
    val cursor = graph.selectedEdges()
    while (cursor.ok()) { action.accept(cursor.edge()); cursor.next() }
  }

  fun getSingleSelectedNode(graph: Graph2D): Node? = graph.selectedNodes().takeIf { it.size() == 1 }?.node()

  fun getSingleSelectedEdge(graph: Graph2D): Edge? = graph.selectedEdges().takeIf { it.size() == 1 }?.edge()

  companion object {
    private val INSTANCE = GraphSelectionService()

    @JvmStatic
    fun getInstance(): GraphSelectionService = INSTANCE
  }
}
