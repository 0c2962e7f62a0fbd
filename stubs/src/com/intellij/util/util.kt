// Stand-in for the host platform.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

fun interface Processor<T> {
  fun process(t: T): Boolean
}

object CommonProcessors {
  open class CollectProcessor<T> : Processor<T> {
    val results: MutableCollection<T> = ArrayList()
    override fun process(t: T): Boolean {
      results.add(t)
      return true
    }
  }
}
