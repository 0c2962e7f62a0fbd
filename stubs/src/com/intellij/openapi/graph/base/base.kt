// Stand-in for the host platform's graph API.
package com.intellij.openapi.graph.base

class Node

class Edge(val source: Node, val target: Node)

class NodeCursor(private val nodes: List<Node>) {
  private var index = 0
  fun ok(): Boolean = index < nodes.size
  fun node(): Node = nodes[index]
  fun next() { index++ }
  fun size(): Int = nodes.size
}

class EdgeCursor(private val edges: List<Edge>) {
  private var index = 0
  fun ok(): Boolean = index < edges.size
  fun edge(): Edge = edges[index]
  fun next() { index++ }
  fun size(): Int = edges.size
}
