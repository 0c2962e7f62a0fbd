// Stand-in for the host platform's graph API.
package com.intellij.openapi.graph.layout

import com.intellij.openapi.graph.view.Graph2D

interface Layouter {
  fun canLayout(graph: Graph2D): Boolean
  fun doLayout(graph: Graph2D)

  companion object {
    @JvmField
    val DUMB_UNAPPLICABLE: Layouter = object : Layouter {
      override fun canLayout(graph: Graph2D) = false
      override fun doLayout(graph: Graph2D) {}
    }
  }
}
