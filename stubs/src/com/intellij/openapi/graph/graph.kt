// Stand-in for the host platform's graph API.
package com.intellij.openapi.graph

class YPoint(val x: Double, val y: Double)

class GraphManager {
  fun createYPoint(x: Double, y: Double): YPoint = YPoint(x, y)

  companion object {
    private val INSTANCE = GraphManager()

    @JvmStatic
    fun getGraphManager(): GraphManager = INSTANCE
  }
}
