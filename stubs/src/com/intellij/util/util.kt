// Stand-in for the host platform.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

/** Cancels the job when the disposable is disposed. */
fun kotlinx.coroutines.Job.cancelOnDispose(disposable: com.intellij.openapi.Disposable) {
  com.intellij.openapi.util.Disposer.register(disposable) { cancel() }
}

interface Url {
  fun toExternalForm(): String
}

object Urls {
  @JvmStatic
  fun newFromEncoded(url: String): Url = object : Url {
    override fun toExternalForm(): String = url
    override fun toString(): String = url
  }
}
