// Stand-in for the host platform: progress of background tasks.
package com.intellij.openapi.progress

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
