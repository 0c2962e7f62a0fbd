/*
 * Shows a modeless dialog with live TypeScript type-evaluation counters, and in development runs
 * it also offers a side-by-side type check for the selected element. Each counter label is bound
 * to an AtomicProperty, so any value set on the property appears in the dialog. These properties
 * are handed to actionPerformedWatcher, which runs as a coroutine tied to the dialog's lifetime.
 * The check button evaluates the selected element twice, first with service-powered types off and
 * then on, and logs both results.
 */
package com.intellij.lang.typescript.tsc

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.resolve.JSEvaluationCache
import com.intellij.lang.javascript.psi.resolve.JSEvaluationStatisticsCollector
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptServiceHolder
import com.intellij.lang.typescript.resolve.TypeScriptCompilerEvaluationFacade
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.application.readActionBlocking
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiModificationTrackerImpl
import com.intellij.psi.impl.PsiTreeChangeEventImpl
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.ui.components.dialog
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.application
import com.intellij.util.cancelOnDispose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

internal class TraceTypeScriptServiceTypeEvaluator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // All five properties start as empty strings. Each one is both the initial text and the
    // binding source of its value label.
    val responsesReceived = AtomicProperty("")
    val responsesGotFromCache = AtomicProperty("")
    val typeConversionSucceeded = AtomicProperty("")
    val typeConversionFailed = AtomicProperty("")
    val builtIn = AtomicProperty("")
    dialog("TypeScript Service Type Evaluator Tracer", panel {
      twoColumnsRow({ label("Responses received") },
                    { label(responsesReceived.get()).bindText(responsesReceived) })
      twoColumnsRow({ label("Responses got from cache") },
                    { label(responsesGotFromCache.get()).bindText(responsesGotFromCache) })
      twoColumnsRow({ label("Type conversion succeeded") },
                    { label(typeConversionSucceeded.get()).bindText(typeConversionSucceeded) })
      twoColumnsRow({ label("Type conversion failed") },
                    { label(typeConversionFailed.get()).bindText(typeConversionFailed) })
      twoColumnsRow({ label("Built-in evaluator usages") },
                    { label(builtIn.get()).bindText(builtIn) })

      // The evaluation button is added only in dev builds or when running from sources; other runs
      // show just the counters.
      if (AppMode.isRunningFromDevBuild() || PluginManagerCore.isRunningFromSources()) {
        separator()
        row {
          button("Evaluate Selected Element") {
            requestAndEvaluateType(e)
          }
        }
      }
    }, project = e.project, modality = DialogWrapper.IdeModalityType.MODELESS, createActions = { emptyList() }).apply {
      val tsServiceStatisticsCollector: TypeScriptCompilerServiceStatisticsCollector = application.service()
      val jsEvaluationStatisticsCollector: JSEvaluationStatisticsCollector = application.service()

      // The watcher runs on Dispatchers.Default within the collector's coroutine scope.
      // cancelOnDispose ties the job to the dialog's disposable, so disposing the dialog cancels
      // it.
      tsServiceStatisticsCollector.cs.launch(Dispatchers.Default) {
        actionPerformedWatcher(
          tsServiceStatisticsCollector, responsesReceived,
          jsEvaluationStatisticsCollector, responsesGotFromCache,
          typeConversionSucceeded, typeConversionFailed,
          builtIn
        )
      }.cancelOnDispose(disposable)

      show()
    }
  }

  private fun requestAndEvaluateType(e: AnActionEvent) {
    val project: Project = e.project ?: return
    // Both this line and the one above return silently when there is no project or the selection
    // does not exactly cover a JS element.
    val element = getElementAtSelection(project) ?: return

    // A tree change event drops the cached JS types
    (PsiModificationTracker.getInstance(project) as PsiModificationTrackerImpl)
      .treeChanged(PsiTreeChangeEventImpl(PsiManager.getInstance(project)))

    // The ten-minute service timeout is registered against this disposable, which the finally
    // block disposes even if either evaluation throws.
    val disposable = Disposer.newDisposable()
    JSLanguageServiceUtil.setTimeout(TimeUnit.MINUTES.toMillis(10), disposable)

    val settings = TypeScriptCompilerSettings.getSettings(project)

    try {
      // The first pass, with service-powered types off, gets the built-in evaluator's type. It
      // then drops the service's type-evaluation caches so the second pass cannot reuse cached
      // service results.
      val typeFromEvaluator = settings.computeWithServicePoweredTypesChanged(false) {
        JSEvaluationCache.getTypeFromEvaluator(element).also {
          TypeScriptServiceHolder.getForElement(element)
            ?.service
            ?.typeEvaluationSupport
            ?.dropCaches()
        }
      }
      // The second pass, with service-powered types on, asks the facade for the service type under
      // a modal progress and a read action. The evaluation location is set to the element itself.
      val typeFromService = settings.computeWithServicePoweredTypesChanged(true) {
        @Suppress("UnstableApiUsage")
        runWithModalProgressBlocking(project, "") {
          readActionBlocking {
            JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(element) {
              project.service<TypeScriptCompilerEvaluationFacade>()
                .getTSTypeFromService(element)
                ?.asJSType()
            }
          }
        }
      }
      // A null typeFromService means the facade returned no TS type for the element.
      Logger.getInstance(TraceTypeScriptServiceTypeEvaluator::class.java)
        .info("typeFromService: $typeFromService, typeFromEvaluator: $typeFromEvaluator")
    }
    finally {
      Disposer.dispose(disposable)
    }
  }

  /**
   * Resolves the editor selection to the single JS element whose host-file text range equals the
   * selection exactly, preferring injected-language elements at each end.
   */
  private fun getElementAtSelection(project: Project): JSElement? {
    val editor = FileEditorManager.getInstance(project)
                   .selectedTextEditor ?: return null
    val model = editor.selectionModel

    val psiFile = PsiDocumentManager.getInstance(project)
                    .getPsiFile(editor.document) ?: return null
    val ilm = InjectedLanguageManager.getInstance(project)

    val start = ilm.findInjectedElementAt(psiFile, model.selectionStart)
                ?: psiFile.findElementAt(model.selectionStart)
                ?: return null

    // The selection end is exclusive, so the last selected character is at selectionEnd - 1. For a
    // selection of 10..15, the lookup uses offset 14.
    val end = ilm.findInjectedElementAt(psiFile, model.selectionEnd - 1)
              ?: psiFile.findElementAt(model.selectionEnd - 1)
              ?: return null

    val commonParent = PsiTreeUtil.findCommonParent(start, end) ?: return null
    // Passing false lets the common parent itself qualify when it is already a JSElement.
    val element = PsiTreeUtil.getParentOfType(commonParent, JSElement::class.java, false) ?: return null
    // The range is mapped from injected-fragment offsets to host offsets so it can be compared
    // with the editor's selection offsets.
    val range = ilm.injectedToHost(element, element.textRange)

    // For example, selecting "a + b" at 4..9 in "x = a + b" matches the binary expression.
    // Selecting only "a +" (4..7) finds the same expression, but its range 4..9 differs, so the
    // method returns null.
    return if (range.startOffset == model.selectionStart && range.endOffset == model.selectionEnd) element else null
  }
}
