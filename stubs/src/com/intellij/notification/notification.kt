// Stand-in for the host platform: notifications, kept per project until expired.
package com.intellij.notification

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) {
    // This stub only logs and records the notification and shows nothing, unlike the platform,
    // which displays it in the IDE.
    Logger.getInstance(Notification::class.java).info("$type: $content")
    NotificationsManager.getNotificationsManager().shown[this] = project
  }

  fun expire() { NotificationsManager.getNotificationsManager().shown.remove(this) }
}

class NotificationsManager {
  internal val shown: MutableMap<Notification, Project?> = java.util.Collections.synchronizedMap(LinkedHashMap())

  fun <T : Notification> getNotificationsOfType(type: Class<T>, project: Project?): List<T> =
    synchronized(shown) { shown.filter { type.isInstance(it.key) && (project == null || it.value === project) }.keys.map(type::cast) }

  companion object {
    private val INSTANCE = NotificationsManager()

    @JvmStatic
    fun getNotificationsManager(): NotificationsManager = INSTANCE
  }
}
