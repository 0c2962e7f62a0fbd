// Stand-in for the host platform's graph API.
package com.intellij.openapi.graph.builder

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.graph.settings.GraphSettings
import com.intellij.openapi.graph.view.Graph2D
import com.intellij.openapi.graph.view.Graph2DView
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.function.Supplier

interface GraphBuilder<N, E> {
  val graph: Graph2D
  val view: Graph2DView
  val graphPresentationModel: GraphPresentationModel
  val actionExecutor: GraphActionExecutor
}

object GraphDataKeys {
  @JvmField
  val GRAPH_BUILDER: DataKey<GraphBuilder<*, *>> = DataKey.create("Graph.Builder")
}

class GraphPresentationModel {
  val settings: GraphSettings = GraphSettings()
}

interface NodeGroupDescriptor

interface GraphIdentifiable {
  interface Node { interface Identity }
  interface Edge { interface Identity }
}

/** Graph changes run on the one graph thread; reads run with read access granted to the calling thread. */
class GraphActionExecutor {
  val graphExecutor: Executor get() = EXECUTOR

  fun <T> computeReadAction(action: Supplier<T>): T = withReadAccess(action)

  fun <T> suppressComputableReadLockAssertion(action: Supplier<T>): T = withReadAccess(action)

  fun runGraphActionAsync(action: Runnable): CompletableFuture<Void> = CompletableFuture.runAsync(action, EXECUTOR)

  fun assertReadAccess() = check(READ_ACCESS.get() > 0 || isGraphThread()) { "Read access is allowed from inside read-action only" }

  fun assertGraphThread() = check(isGraphThread()) { "Access is allowed from the graph thread only" }

  private fun <T> withReadAccess(action: Supplier<T>): T {
    READ_ACCESS.set(READ_ACCESS.get() + 1)
    try {
      return action.get()
    }
    finally {
      READ_ACCESS.set(READ_ACCESS.get() - 1)
    }
  }

  private fun isGraphThread() = Thread.currentThread().name == THREAD_NAME

  private companion object {
    const val THREAD_NAME = "Graph thread"
    val READ_ACCESS: ThreadLocal<Int> = ThreadLocal.withInitial { 0 }
    val EXECUTOR: Executor = Executors.newSingleThreadExecutor { Thread(it, THREAD_NAME).apply { isDaemon = true } }
  }
}
