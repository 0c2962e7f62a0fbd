// Stand-in for the host platform's graph API.
package com.intellij.openapi.graph.view

import com.intellij.openapi.graph.YPoint
import com.intellij.openapi.graph.base.Edge
import com.intellij.openapi.graph.base.EdgeCursor
import com.intellij.openapi.graph.base.Node
import com.intellij.openapi.graph.base.NodeCursor
import javax.swing.JComponent
import javax.swing.JPanel

class NodeLayout(var x: Double = 0.0, var y: Double = 0.0, var width: Double = 100.0, var height: Double = 40.0)

class EdgeLayout {
  var sourcePoint: YPoint = YPoint(0.0, 0.0)
  var targetPoint: YPoint = YPoint(0.0, 0.0)
  private val points = ArrayList<YPoint>()
  fun pointCount(): Int = points.size
  fun getPoint(index: Int): YPoint = points[index]
  fun addPoint(x: Double, y: Double) { points.add(YPoint(x, y)) }
  fun clearPoints() = points.clear()
}

/** Nodes, edges, their layouts and the selection; elements marked for a partial layout are kept until it runs. */
class Graph2D {
  private val nodeLayouts = LinkedHashMap<Node, NodeLayout>()
  private val edgeLayouts = LinkedHashMap<Edge, EdgeLayout>()
  private val selection = HashSet<Any>()
  val nodesForPartialLayout: MutableSet<Node> = LinkedHashSet()
  val edgesForPartialLayout: MutableSet<Edge> = LinkedHashSet()

  fun createNode(): Node = Node().also { nodeLayouts[it] = NodeLayout() }
  fun createEdge(source: Node, target: Node): Edge = Edge(source, target).also { edgeLayouts[it] = EdgeLayout() }
  fun removeNode(node: Node) {
    edgeLayouts.keys.filter { it.source == node || it.target == node }.forEach(::removeEdge)
    nodeLayouts.remove(node)
    selection.remove(node)
  }
  fun removeEdge(edge: Edge) {
    edgeLayouts.remove(edge)
    selection.remove(edge)
  }
  fun nodes(): List<Node> = nodeLayouts.keys.toList()
  fun edges(): List<Edge> = edgeLayouts.keys.toList()
  fun getNodeLayout(node: Node): NodeLayout = nodeLayouts.getValue(node)
  fun getEdgeLayout(edge: Edge): EdgeLayout = edgeLayouts.getValue(edge)
  fun setLocation(node: Node, x: Double, y: Double) = getNodeLayout(node).let { it.x = x; it.y = y }
  fun isSelected(node: Node): Boolean = node in selection
  fun isSelected(edge: Edge): Boolean = edge in selection
  fun setSelected(node: Node, selected: Boolean) = select(node, selected)
  fun setSelected(edge: Edge, selected: Boolean) = select(edge, selected)
  private fun select(element: Any, selected: Boolean) { if (selected) selection.add(element) else selection.remove(element) }
  fun unselectAll() = selection.clear()
  fun selectedNodes(): NodeCursor = NodeCursor(nodeLayouts.keys.filter { it in selection })
  fun selectedEdges(): EdgeCursor = EdgeCursor(edgeLayouts.keys.filter { it in selection })
}

class Graph2DView(val graph2D: Graph2D) {
  /**
   * The component is an empty JPanel in this stub, unlike the platform's Graph2DView, whose
   * component draws the graph.
   */
  val jComponent: JComponent = JPanel()
}
