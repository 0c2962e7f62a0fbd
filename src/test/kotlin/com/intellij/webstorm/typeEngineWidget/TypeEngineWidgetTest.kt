/*
 * Tests the TypeScript type engine status bar widget, its popup, the settings model behind the
 * popup's checkboxes, and the bug report action. The widget comes from its registered factory, and
 * its popup is found by polling the popup factory for children of the widget label. Bug report
 * text is captured by replacing the bug report URL builder with a function that completes a
 * deferred value with the description. The helper then waits for the feedback service's jobs. The
 * bug report URL, dialog answer and uploaded logs URL are reset after every test so stubs do not
 * carry over. Restarts are counted through the project's restart service.
 */
package com.intellij.webstorm.typeEngineWidget

import com.intellij.ide.actions.ReportFeedbackService
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptEngineWidgetPopupService
import com.intellij.lang.typescript.compiler.ui.TypeScriptServiceRestartService
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.platform.ide.customization.ExternalProductResourceUrls
import com.intellij.ui.components.ActionLink
import com.intellij.util.Urls
import icons.JavaScriptLanguageIcons
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.angular2.options.AngularServiceSettings
import org.angular2.options.getAngularSettings
import org.jetbrains.vuejs.options.getVueSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.SwingUtilities

class TypeEngineWidgetTest {
  @TempDir
  lateinit var dir: Path
  private val project by lazy { Project("p", dir) }
  /**
   * Read on every access, so it reflects all restarts up to that point.
   */
  private val restarts get() = project.service<TypeScriptServiceRestartService>().restarts.get()

  @AfterEach
  fun reset() {
    ExternalProductResourceUrls.getInstance().bugReportUrl = null
    MessageDialogBuilder.answer = null
    ReportFeedbackService.getInstance().uploadedLogsUrl = null
  }

  /**
   * Pre-order, depth-first walk over a component and every nested container.
   */
  private fun Component.all(): Sequence<Component> =
    sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())

  private fun widgetLabel(): JLabel {
    // single fails unless exactly one widget factory has this id.
    val bean = PluginDescriptor.extensions("com.intellij.statusBarWidgetFactory").single { it["id"] == "TypeScriptEngineStatusBarWidget" }
    val widget = (PluginDescriptor.instance(bean) as StatusBarWidgetFactory).createWidget(project) as CustomStatusBarWidget
    assertEquals("TypeScriptEngineStatusBarWidget", widget.ID())
    return widget.getComponent() as JLabel
  }

  /**
   * Polls every 20 ms for up to 3 seconds, then expects exactly one child popup.
   */
  private fun popupOf(label: JLabel) = runBlocking {
    withTimeout(3000) { while (JBPopupFactory.getInstance().getChildPopups(label).isEmpty()) kotlinx.coroutines.delay(20) }
    JBPopupFactory.getInstance().getChildPopups(label).single()
  }

  /**
   * The stub receives the description and returns a placeholder URL. The wait joins every running
   * report job before awaiting the description and fails after 3 seconds.
   */
  private fun reportDescription(perform: () -> Unit): String = runBlocking {
    val description = CompletableDeferred<String>()
    ExternalProductResourceUrls.getInstance().bugReportUrl = { description.complete(it); Urls.newFromEncoded("https://bugs.invalid/new") }
    perform()
    withTimeout(3000) { reportJobs().forEach { it.join() }; description.await() }
  }

  /**
   * Child jobs of the feedback service's scope. They are used both to wait for reports and to
   * check that none were started.
   */
  private fun reportJobs() = ReportFeedbackService.getInstance().coroutineScope.coroutineContext[Job]!!.children.toList()

  @Test
  fun `status bar widget opens the engine popup on a left click`() {
    // With the Angular service disabled, its popup checkbox is disabled while Vue stays enabled.
    getAngularSettings(project).serviceType = AngularServiceSettings.DISABLED
    val label = widgetLabel()
    // Shows the "Off" icon while server types are unused. After the TS checkbox is clicked, a
    // newly created widget shows the on icon.
    assertEquals(JavaScriptLanguageIcons.Typescript.TypeScriptServiceBasedTypeEngineOff, label.icon)
    SwingUtilities.invokeAndWait {
      label.dispatchEvent(MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1))
    }
    val content = popupOf(label).content
    val boxes = content.all().filterIsInstance<JCheckBox>().associateBy { it.text }
    assertEquals(listOf("TypeScript and TSX", "Angular", "Vue"), boxes.keys.toList())
    assertFalse(boxes.getValue("Angular").isEnabled)
    assertTrue(boxes.getValue("Vue").isEnabled)
    SwingUtilities.invokeAndWait { boxes.getValue("TypeScript and TSX").doClick() }
    assertTrue(TypeScriptCompilerSettings.getSettings(project).useTypesFromServer)
    assertEquals(JavaScriptLanguageIcons.Typescript.TypeScriptServiceBasedTypeEngine, widgetLabel().icon)

    // Declining the dialog leaves logs out, but the report still records the TS setting as true.
    MessageDialogBuilder.answer = false
    val link = content.all().filterIsInstance<ActionLink>().single()
    assertTrue(reportDescription { SwingUtilities.invokeAndWait { link.doClick() } }.contains("TS: true"))
  }

  @Test
  fun `tooltip requests open the popup without an IDE frame`() {
    val label = widgetLabel()
    val flow = project.service<TypeScriptEngineWidgetPopupService>().showTooltipFlow
    // Waits for the flow to have a subscriber first; without one, tryEmit's value would reach no
    // one.
    runBlocking { withTimeout(3000) { flow.subscriptionCount.first { it > 0 } } }
    flow.tryEmit(Unit)
    assertTrue(popupOf(label).isVisible)
  }

  @Test
  fun `TS toggle stores and restarts only when the effective value changes`() {
    val settings = TypeScriptCompilerSettings.getSettings(project)
    // With the service off, setting TS to true stores nothing and triggers no restart. With it on,
    // the same call stores true and restarts once. A new SettingsModel is created after each
    // settings change.
    settings.useService = false
    SettingsModel(project).tsandtsx.set(true)
    assertFalse(settings.useTypesFromServer)
    assertEquals(0, restarts)
    settings.useService = true
    SettingsModel(project).tsandtsx.set(true)
    assertTrue(settings.useTypesFromServer)
    assertEquals(1, restarts)
  }

  @Test
  fun `Angular and Vue toggles store and restart only on a different value`() {
    val model = SettingsModel(project)
    // Angular is already true, so setting true is no change and causes no restart. Vue starts
    // false, so setting it stores true and restarts once.
    getAngularSettings(project).useTypesFromServer = true
    model.angular.set(true)
    assertEquals(0, restarts)
    model.vue.set(true)
    assertTrue(getVueSettings(project).useTypesFromServer)
    assertEquals(1, restarts)
  }

  /**
   * Runs the action only if update leaves it enabled and visible, and returns that state. The
   * project enters the data context only when it is not null.
   */
  private fun perform(project: Project?): Boolean {
    val action = ActionManager.getInstance().getAction("TypeScriptEngineBugReportAction")!!
    val context = SimpleDataContext.builder().apply { if (project != null) add(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT, project) }.build()
    val event = AnActionEvent.createEvent(action, context, null, "test", ActionUiKind.TOOLBAR, null)
    action.update(event)
    if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
    return event.presentation.isEnabledAndVisible
  }

  @Test
  fun `bug report needs a project and a URL and adds logs only when agreed`() {
    // Without a project the action is hidden. With a project but no bug report URL stub, no report
    // job is started.
    assertFalse(perform(null))
    assertTrue(perform(project))
    assertTrue(reportJobs().isEmpty())

    ReportFeedbackService.getInstance().uploadedLogsUrl = "https://logs.invalid/1"
    MessageDialogBuilder.answer = true
    val agreed = reportDescription { perform(project) }
    // With logs agreed, the description holds the configuration section and ends with the uploaded
    // logs URL. Declining leaves that URL out.
    assertTrue(agreed.contains("### Additional information\nService-powered type engine configuration: TS: false, Angular: false, Vue: false, First usage: N/A"))
    assertTrue(agreed.endsWith("Auto-uploaded logs URL (accessible to JetBrains employees only): https://logs.invalid/1"))
    MessageDialogBuilder.answer = false
    assertFalse(reportDescription { perform(project) }.contains("logs URL"))
  }
}
