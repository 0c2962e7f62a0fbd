// Stand-in for the host platform: events of the services view.
package com.intellij.execution.services

import com.intellij.util.messages.Topic

class ServiceEvent private constructor(val type: EventType, val contributorClass: Class<*>) {
  enum class EventType { RESET }

  companion object {
    /** Asks the services view to rebuild the part of the given contributor. */
    @JvmStatic
    fun createResetEvent(contributorClass: Class<*>): ServiceEvent = ServiceEvent(EventType.RESET, contributorClass)
  }
}

fun interface ServiceEventListener {
  fun handle(event: ServiceEvent)

  companion object {
    val TOPIC: Topic<ServiceEventListener> = Topic.create("services topic", ServiceEventListener::class.java)
  }
}
