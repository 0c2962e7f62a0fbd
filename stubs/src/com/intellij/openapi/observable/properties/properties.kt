// Stand-in for the host platform: observable properties.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

interface ObservableMutableProperty<T> {
  fun get(): T
  fun set(value: T)
  fun afterChange(listener: (T) -> Unit)
}

interface GraphProperty<T> : ObservableMutableProperty<T>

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
}

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = object : AtomicProperty<T>(initial), GraphProperty<T> {}
}
