// Stand-in for the host platform: feedback and problem reporting.
package com.intellij.ide.actions

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP)
class ReportFeedbackService(val coroutineScope: CoroutineScope) {
  /** The URL the log upload answered with; the stand-in host uploads nowhere, so none unless set. */
  var uploadedLogsUrl: String? = null

  suspend fun collectLogs(project: Project?): String? = uploadedLogsUrl

  companion object {
    @JvmStatic
    fun getInstance(): ReportFeedbackService = service()
  }
}

object SendFeedbackAction {
  @JvmStatic
  fun getDescription(project: Project?): String =
    "\nOS: ${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})" +
    "\nRuntime version: ${System.getProperty("java.runtime.version")} ${System.getProperty("java.vendor")}\n"
}
