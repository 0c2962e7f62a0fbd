// Stand-in for the host platform's graph API.
package com.intellij.openapi.graph.builder.actions.layout

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.graph.builder.GraphBuilder
import com.intellij.openapi.graph.builder.GraphDataKeys
import com.intellij.openapi.graph.layout.Layouter
import com.intellij.openapi.graph.services.GraphLayoutService
import com.intellij.openapi.project.Project

/** Lays the graph of the builder in the data context out with the layouter the subclass picks. */
abstract class CustomLayouterAction : AnAction() {
  protected abstract fun getLayouter(project: Project?, builder: GraphBuilder<*, *>): Layouter?

  override fun actionPerformed(e: AnActionEvent) {
    val builder = e.getData(GraphDataKeys.GRAPH_BUILDER) ?: return
    val layouter = getLayouter(e.project, builder) ?: return
    if (layouter.canLayout(builder.graph)) {
      GraphLayoutService.getInstance().queryLayout(builder).withLayouter(layouter).runAsync()
    }
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.getData(GraphDataKeys.GRAPH_BUILDER) != null
  }
}
