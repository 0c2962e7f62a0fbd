package com.intellij.database.console

import com.intellij.execution.services.ServiceEvent
import com.intellij.execution.services.ServiceEventListener
import com.intellij.openapi.project.Project

/** Contributes the database consoles and sessions to the services view. */
class DatabaseServiceViewContributor {
  companion object {
    /** Makes the services view of the project rebuild the database part. */
    @JvmStatic
    fun refreshView(project: Project) {
      // The reset event names this class, so only the database part is rebuilt; listeners run
      // before this returns.
      project.messageBus.syncPublisher(ServiceEventListener.TOPIC)
        .handle(ServiceEvent.createResetEvent(DatabaseServiceViewContributor::class.java))
    }
  }
}
