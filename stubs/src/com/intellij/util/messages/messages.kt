// Stand-in for the host platform: the message bus.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

class MessageBus {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(): MessageBusConnection = MessageBusConnection { connections.remove(it) }.also(connections::add)

  /** A publisher calling every subscriber of the topic in turn. */
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args[0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> topic.displayName
        else -> connections.forEach { c -> c.handlers(topic).forEach { method.invoke(it, *(args ?: emptyArray())) } }
      }
    } as L
}

class MessageBusConnection internal constructor(private val onDispose: (MessageBusConnection) -> Unit) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
  }

  internal fun handlers(topic: Topic<*>): List<Any> = subscriptions.filter { it.first === topic }.map { it.second }

  override fun dispose() = onDispose(this)
}
