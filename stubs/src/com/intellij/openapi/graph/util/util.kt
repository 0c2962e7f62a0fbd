// Stand-in for the host platform's graph API.
package com.intellij.openapi.graph.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture
import java.util.function.BiConsumer
import java.util.function.Consumer
import javax.swing.SwingUtilities

object Futures {
  @JvmStatic
  fun runInEdtAsync(action: Runnable): CompletableFuture<Void> = CompletableFuture.runAsync(action, SwingUtilities::invokeLater)

  @JvmStatic
  fun <T> logIfFailed(loggerClass: Class<*>): BiConsumer<T, Throwable?> = BiConsumer { _, error ->
    if (error != null) Logger.getInstance(loggerClass).warn(error)
  }

  /** Runs the task on a pooled thread; the title would label its progress in the status bar. */
  @JvmStatic
  fun runAsyncProgressInBackground(project: Project, title: String, canBeCancelled: Boolean,
                                   option: PerformInBackgroundOption, task: Consumer<ProgressIndicator>): CompletableFuture<Void> =
    CompletableFuture.runAsync { task.accept(EmptyProgressIndicator()) }
}
