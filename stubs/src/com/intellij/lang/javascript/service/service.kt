// Stand-in for the host platform: language service settings.
package com.intellij.lang.javascript.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

object JSLanguageServiceUtil {
  /** How long a language service request may take, in milliseconds. */
  @Volatile
  var timeout: Long = 20_000L
    private set

  /** Uses the timeout until the disposable is disposed. */
  @JvmStatic
  fun setTimeout(millis: Long, disposable: Disposable) {
    val old = timeout
    timeout = millis
    Disposer.register(disposable) { timeout = old }
  }
}
