// Stand-in for the host platform: operations on observable properties.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty

operator fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> = object : ObservableProperty<Boolean> {
  override fun get(): Boolean = !this@not.get()
  override fun afterChange(listener: (Boolean) -> Unit) = this@not.afterChange { listener(!it) }
  override fun afterChange(parentDisposable: Disposable, listener: (Boolean) -> Unit) =
    this@not.afterChange(parentDisposable) { listener(!it) }
}
