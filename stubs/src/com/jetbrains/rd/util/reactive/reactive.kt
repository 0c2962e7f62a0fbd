// Stand-in for the host platform: viewable collections and properties of the reactive library.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class ViewableMap<K : Any, V : Any> private constructor(private val map: LinkedHashMap<K, V>) : MutableMap<K, V> by map {
  constructor() : this(LinkedHashMap())

  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)
  }

  private val handlers = CopyOnWriteArrayList<(Event<K, V>) -> Unit>()

  /** Tells the handler of every entry there is and of every later change, while the lifetime lasts. */
  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    map.forEach { (k, v) -> handler(Event.Add(k, v)) }
  }

  /**
   * Replacing an existing key's value fires Add in this stub; the rd map fires an Update event.
   */
  override fun put(key: K, value: V): V? = map.put(key, value).also { fire(Event.Add(key, value)) }

  override fun remove(key: K): V? = map.remove(key)?.also { fire(Event.Remove(key, it)) }

  private fun fire(event: Event<K, V>) = handlers.forEach { it(event) }
}

class Property<T>(initial: T) {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  var value: T = initial
    set(v) {
      if (v == field) return
      field = v
      handlers.forEach { it(v) }
    }

  /** Tells the handler of the value now and of every change, while the lifetime lasts. */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    handler(value)
  }
}

/** Runs the action whenever the property is false, now or later. */
fun Property<Boolean>.whenFalse(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  advise(lifetime) { if (!it) action(lifetime) }
