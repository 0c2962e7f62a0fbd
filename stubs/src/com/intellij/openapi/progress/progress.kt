// Stand-in for the host platform: progress of background tasks, blocking on coroutines.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

interface ProgressIndicator {
  fun cancel()
  fun isCanceled(): Boolean
}

class EmptyProgressIndicator : ProgressIndicator {
  @Volatile private var canceled = false
  override fun cancel() { canceled = true }
  override fun isCanceled(): Boolean = canceled
}

interface PerformInBackgroundOption {
  fun shouldStartInBackground(): Boolean

  companion object {
    @JvmField
    val ALWAYS_BACKGROUND: PerformInBackgroundOption = object : PerformInBackgroundOption {
      override fun shouldStartInBackground() = true
    }
  }
}

/**
 * This stub only blocks on the action; unlike the platform's, it ignores the current progress
 * indicator, so cancelling that indicator does not cancel the action.
 */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }
