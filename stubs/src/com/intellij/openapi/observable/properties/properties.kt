// Stand-in for the host platform: observable properties.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

interface ObservableProperty<T> {
  fun get(): T
  fun afterChange(listener: (T) -> Unit)
  fun afterChange(parentDisposable: Disposable, listener: (T) -> Unit)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}

open class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
  private val value = AtomicReference(initial)
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value.get()

  override fun set(value: T) {
    this.value.set(value)
    listeners.forEach { it(value) }
  }

  override fun afterChange(listener: (T) -> Unit) {
    listeners.add(listener)
  }

  override fun afterChange(parentDisposable: Disposable, listener: (T) -> Unit) {
    listeners.add(listener)
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }
}

class AtomicBooleanProperty(initial: Boolean) : AtomicProperty<Boolean>(initial)

interface GraphProperty<T> : ObservableMutableProperty<T>

class PropertyGraph {
  /**
   * The property is a plain atomic property that this stub's graph does not link to others, unlike
   * the platform's, whose graph passes changes on between dependent properties.
   */
  fun <T> property(initial: T): GraphProperty<T> = object : AtomicProperty<T>(initial), GraphProperty<T> {}
}
