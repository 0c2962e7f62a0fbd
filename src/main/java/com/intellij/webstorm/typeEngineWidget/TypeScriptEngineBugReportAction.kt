/*
 * Defines an action that, when a project is open and a bug-report URL is configured, launches a
 * bug report from a coroutine in ReportFeedbackService's scope. getIssueDescription assembles the
 * report body: a Markdown template, a line with the type engine settings and first-usage date, and
 * the generic feedback description. If the user agrees in a dialog to upload logs, a link to them
 * is added.
 */
package com.intellij.webstorm.typeEngineWidget

import com.intellij.ide.IdeBundle
import com.intellij.ide.actions.ReportFeedbackService
import com.intellij.ide.actions.SendFeedbackAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.ide.customization.ExternalProductResourceUrls
import com.intellij.webstorm.typeEngineWidget.survey.TypeEngineSettingsUtil
import com.intellij.webstorm.typeEngineWidget.survey.WebStormTypeEngineState
import com.intellij.webstorm.typeEngineWidget.survey.WebStormTypeEngineSurveyState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class TypeScriptEngineBugReportAction : DumbAwareAction() {

  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(e.project != null)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update only reads e.project, so it can run on a background thread.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Without a configured bug-report URL the action does nothing and shows no message.
    val bugReportUrl = ExternalProductResourceUrls.getInstance().bugReportUrl ?: return
    service<ReportFeedbackService>().coroutineScope.launch {
      performBugReport(project, this@TypeScriptEngineBugReportAction, bugReportUrl)
    }
  }

  suspend fun getIssueDescription(project: Project): String {
    // The yes/no dialog must be shown on the EDT, and the coroutine suspends until the user
    // answers.
    val uploadLogs = withContext(Dispatchers.EDT) {
      confirmLogsUploading(project)
    }

    return buildString {
      append("\n\n")
      append(genTypeEngineIssueDescription())
      append(generateTypeEngineStateInfo(project))
      append(SendFeedbackAction.getDescription(project))
    }.let { stepsReproducingDescription ->
      if (!uploadLogs) {
        return@let stepsReproducingDescription
      }

      // Logs are collected only after consent, and a null or empty URL from collectLogs adds
      // nothing, so the body then matches the declined case.
      val logsUrl = ReportFeedbackService.getInstance().collectLogs(project)
      return@let stepsReproducingDescription +
                 if (!logsUrl.isNullOrEmpty())
                   "\nAuto-uploaded logs URL (accessible to JetBrains employees only): $logsUrl"
                 else StringUtil.EMPTY
    }
  }

  private fun confirmLogsUploading(project: Project): Boolean {
    val title = IdeBundle.message("reportProblemAction.upload.logs.title")
    val message = IdeBundle.message("reportProblemAction.upload.logs.message", ApplicationNamesInfo.getInstance().fullProductName)
    return MessageDialogBuilder.yesNo(title, message).ask(project)
  }

  private fun genTypeEngineIssueDescription(): String {
    return """## Problem description

### Steps to reproduce
*If possible, please attach your project or provide a link to its source code.*


1. 

### Expected result:
  
 
 
### Actual result:



### Performance issue:
*If you are experiencing performance issues, collect a CPU usage [snapshot](https://intellij-support.jetbrains.com/hc/en-us/articles/207241235-Reporting-performance-problems) while reproducing the problem.*

### Additional information
"""
  }

  private fun generateTypeEngineStateInfo(project: Project): String {
    val typeEngineState: WebStormTypeEngineState = WebStormTypeEngineSurveyState.getInstance().getState()
    val isTsServiceEnabled = TypeEngineSettingsUtil.isEnabledForTS(project)
    val isAngularServiceEnabled = TypeEngineSettingsUtil.isEnabledForAngular(project)
    val isVueServiceEnabled = TypeEngineSettingsUtil.isEnabledForVue(project)

    // trimIndent drops the blank first and last lines and the common four-space indent, so this
    // yields a single line with no trailing newline, for example "Service-powered type engine
    // configuration: TS: true, Angular: false, Vue: false, First usage: N/A" when no first usage
    // is recorded.
    return """
    Service-powered type engine configuration: TS: $isTsServiceEnabled, Angular: $isAngularServiceEnabled, Vue: $isVueServiceEnabled, First usage: ${typeEngineState.firstTrackedUsage ?: "N/A"}
  """.trimIndent()
  }
}
