/*
 * Drives the TraceTypeScriptServiceTypeEvaluator action end to end. It opens the dialog on the
 * Swing thread, finds labels and buttons by walking the component tree, and polls counter labels
 * until they show the expected values. The test first checks that outside dev builds the dialog
 * has no buttons. It then builds a small fake PSI tree for "let a = 42;", selects ranges in an
 * editor and clicks "Evaluate Selected Element". Finally it closes the dialog and waits until the
 * statistics collector's coroutine scope has no child jobs, so the dialog's watchers must stop on
 * close.
 */
package com.intellij.lang.typescript.tsc

import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.resolve.JSEvaluationCache
import com.intellij.lang.javascript.psi.resolve.JSEvaluationStatisticsCollector
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.SwingUtilities

class TraceTypeScriptServiceTypeEvaluatorTest {
  @TempDir
  lateinit var dir: Path
  private val project by lazy { Project("p", dir) }

  /**
   * A node's range runs from start to start plus text length, so the literal "42" at 8 covers
   * 8..10. Parents are assigned in init from the kids list, so a tree is built bottom-up by
   * passing children into constructors.
   */
  private open inner class Node(private val text: String, private val start: Int, private val kids: List<Node> = emptyList()) :
    UserDataHolderBase(), JSElement {
    private var parent: PsiElement? = null
    init { kids.forEach { it.parent = this } }
    override fun getProject(): Project = this@TraceTypeScriptServiceTypeEvaluatorTest.project
    override fun getText(): String = text
    override fun getTextRange(): TextRange = TextRange(start, start + text.length)
    override fun getParent(): PsiElement? = parent
    override fun getChildren(): Array<PsiElement> = kids.toTypedArray()
  }

  /**
   * Pre-order, depth-first walk over a component and every nested container.
   */
  private fun Component.all(): Sequence<Component> =
    sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())

  private fun openDialog(): Container {
    val action = ActionManager.getInstance().getAction("TraceTypeScriptServiceTypeEvaluator")!!
    val event = AnActionEvent.createEvent(action, SimpleDataContext.getProjectContext(project), null, "test", ActionUiKind.MAIN_MENU, null)
    SwingUtilities.invokeAndWait { action.actionPerformed(event) }
    // Relies on the action opening a dialog that becomes the newest open one.
    return DialogWrapper.openDialogs.last().centerPanel
  }

  /**
   * A counter's value is read from the label right after the label holding its name. If no label
   * matches, indexOfFirst gives -1 and the first label is returned.
   */
  private fun Container.counter(name: String): JLabel =
    all().filterIsInstance<JLabel>().toList().let { labels -> labels[labels.indexOfFirst { it.text == name } + 1] }

  /**
   * Polls every 20 ms and fails with a timeout after 3 seconds.
   */
  private fun awaitText(label: JLabel, text: String) = runBlocking {
    withTimeout(3000) { while (label.text != text) delay(20) }
  }

  @Test
  fun `tracer shows live counters and evaluates exactly the selected element in dev runs`() {
    // Set before the dialog opens. With "false", the dialog must contain no JButton at all.
    System.setProperty("idea.is.dev.build", "false")
    val plain = openDialog()
    assertTrue(plain.all().none { it is JButton })
    DialogWrapper.openDialogs.last().close()

    System.setProperty("idea.is.dev.build", "true")
    val literal = Node("42", 8)
    val file = object : Node("let a = 42;", 0, listOf(Node("let a = 42", 0, listOf(literal)))), PsiFile {
      override fun getVirtualFile() = VirtualFile(dir.resolve("a.ts"))
      override fun getContainingFile() = this
    }
    val editor = Editor(PsiDocumentManager.getInstance(project).getDocument(file))
    FileEditorManager.getInstance(project).selectedTextEditor = editor
    val statistics = service<JSEvaluationStatisticsCollector>()
    // Evaluates once before the dialog opens and reads the baselines right after. Later checks
    // then compare counters relative to these values, not as absolute numbers.
    JSEvaluationCache.getTypeFromEvaluator(literal)
    val used = statistics.evaluatorUsages.get()
    val cacheHits = statistics.cacheHits.get().toString()

    val dialog = openDialog()
    val builtIn = dialog.counter("Built-in evaluator usages")
    awaitText(builtIn, "$used")
    val evaluate = dialog.all().filterIsInstance<JButton>().single { it.text == "Evaluate Selected Element" }
    // Selection 8..9 covers only part of "42" (8..10), so this click must not evaluate. Selection
    // 8..10 matches the literal exactly, and only that raises the built-in usage count, by one.
    editor.selectionModel.setSelection(8, 9)
    SwingUtilities.invokeAndWait { evaluate.doClick() }
    editor.selectionModel.setSelection(8, 10)
    SwingUtilities.invokeAndWait { evaluate.doClick() }
    awaitText(builtIn, "${used + 1}")
    assertEquals(used + 1, statistics.evaluatorUsages.get())
    // The selected evaluation leaves the cache hit count unchanged and records no failed
    // conversion.
    assertEquals(cacheHits, dialog.counter("Responses got from cache").text)
    assertEquals("0", dialog.counter("Type conversion failed").text)
    assertEquals(20_000L, JSLanguageServiceUtil.timeout)

    DialogWrapper.openDialogs.last().close()
    val watchers = service<TypeScriptCompilerServiceStatisticsCollector>().cs.coroutineContext[Job]!!
    // Waits up to 3 seconds for every child job of the collector's scope to finish.
    runBlocking { withTimeout(3000) { while (watchers.children.any()) delay(20) } }
  }
}
