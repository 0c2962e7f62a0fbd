// Stand-in for the host platform: the stand-in has no thread context, so capturing hands the code back as is.
package com.intellij.concurrency

import java.util.function.Function

object ThreadContext {
  @JvmStatic
  fun captureThreadContext(runnable: Runnable): Runnable = runnable

  @JvmStatic
  fun <T, R> captureThreadContext(function: Function<T, R>): Function<T, R> = function
}
