package com.intellij.webstorm.typeEngineWidget

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.util.Url

/**
 * Builds the type engine issue description and opens the product's bug report page with it.
 */
internal suspend fun performBugReport(project: Project, action: TypeScriptEngineBugReportAction, bugReportUrl: (String) -> Url) {
  val description = action.getIssueDescription(project)
  // The description goes through the caller's URL builder, so how it is placed in the link is
  // decided by bugReportUrl.
  BrowserUtil.browse(bugReportUrl(description).toExternalForm(), project)
}
