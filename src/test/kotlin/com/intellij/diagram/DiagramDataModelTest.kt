/*
 * Tests DiagramDataModel's note handling, bulk removal, file matching, scope switching, lazy node
 * content manager and smart-mode refresh, each on a fresh TDiagram with nodes A, B and C and a
 * note on A. El is a minimal PSI element bound to a project and an optional containing file. file
 * creates a plain PSI file over a new temp file, optionally with an injection context, so hasFile
 * and the scope checks run without real sources.
 */
package com.intellij.diagram

import com.intellij.diagram.settings.DiagramConfiguration
import com.intellij.notification.Notification
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PlainPsiFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.search.scope.packageSet.CustomScopesProviderEx
import com.intellij.psi.search.scope.packageSet.NamedScope
import com.intellij.psi.search.scope.packageSet.PackageSet
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Cursor
import java.nio.file.Files
import javax.swing.SwingUtilities

class DiagramDataModelTest {
  private val d = TDiagram()
  private val model = d.model

  private class El(private val project: Project, private val file: PsiFile?) : UserDataHolderBase(), PsiLanguageInjectionHost {
    override fun getProject() = project
    override fun getContainingFile() = file
  }

  private fun file(name: String, context: PsiElement? = null): PsiFile =
    object : PlainPsiFile(d.project, VirtualFile(Files.createFile(Files.createTempDirectory("psi").resolve(name)))) {
      override fun getContext() = context
    }

  @Test
  fun `one note per node, replaced in place, removed with its edge`() {
    val a = model.node("A")
    // A second note on A returns null, yet the tooltip of A's existing note is replaced in place.
    assertNull(model.addNote(a, "again"))
    assertEquals("again", model.getNotes()[a]!!.tooltip)
    // Empty text adds no note for B, so A keeps the only note.
    assertNull(model.addNote(model.node("B"), ""))
    assertEquals(setOf(a), model.getNotes().keys)
    assertEquals(a, model.getNoteEdges().single().source)

    // Removing the note also removes its edge from A.
    model.removeNote(d.note)
    assertTrue(model.getNotes().isEmpty() && model.getNoteEdges().isEmpty())
  }

  @Test
  fun `removeAll drops notes then nodes`() {
    model.removeAll()
    assertTrue(model.getNotes().isEmpty())
    // Notes are gone and the TModel override recorded the removal of A, B and C in that order.
    assertEquals(listOf("A", "B", "C"), model.removed)
  }

  @Test
  fun `hasFile matches elements in the file or injected into it`() {
    val hostFile = file("host.html")
    // The injected file's context lies in host.html, so an element in injected.js must match both
    // files.
    val injected = file("injected.js", El(d.project, hostFile))
    model.elements["A"] = El(d.project, injected)
    // The refresh makes the El in injected.js node A's identifying element.
    model.refreshDataModel()

    assertTrue(model.hasFile(hostFile))
    assertTrue(model.hasFile(injected))
    assertFalse(model.hasFile(file("other.js")))
    // A null file never matches.
    assertFalse(model.hasFile(null))
  }

  @Test
  fun `an element outside the scope switches it to All with a notification`() {
    val inside = file("inside.js")
    val scopeManager = model.scopeManager!!
    // A custom scope that contains only inside.js.
    scopeManager.currentScope = NamedScope("Mine", PackageSet { file, _ -> file == inside })

    model.setupScopeManager(El(d.project, inside), true)
    assertEquals("Mine", scopeManager.currentScope!!.scopeId)

    // An element outside the current scope resets the scope to All.
    model.setupScopeManager(El(d.project, file("outside.js")), true)
    assertSame(CustomScopesProviderEx.getAllScope(), scopeManager.currentScope)
    // Drains pending event-queue work so the notification is in place before it is read.
    SwingUtilities.invokeAndWait {}
    val shown = NotificationsManager.getNotificationsManager().getNotificationsOfType(Notification::class.java, d.project)
    assertEquals("Scope has been changed to <b>All</b>", shown.single().content)
  }

  @Test
  fun `the content manager is built on first use with the default categories`() {
    // Enables Fields by default before the manager is first requested; Methods stays off.
    DiagramConfiguration.getInstance().setEnabledByDefault(model.provider, "Fields", true)
    val manager = model.nodeContentManager as TContentManager
    assertTrue(manager.isCategoryEnabled(TContentManager.FIELDS))
    assertFalse(manager.isCategoryEnabled(TContentManager.METHODS))
    assertSame(model, manager.dataModel)
    // A second read returns the same instance, so the manager is built once.
    assertSame(manager, model.nodeContentManager)
  }

  @Test
  fun `refreshDataModelInSmartMode skips a disposed builder and refreshes keeping the layout`() {
    // A null builder is ignored without error.
    DiagramDataModel.refreshDataModelInSmartMode(null)
    model.names += "D"
    // Collapse would move every node to (-1, -1) if the refresh applied it, so B staying at (200,
    // 10) shows the layout is kept.
    d.builder.graphPresentationModel.settings.currentLayouter = Collapse
    DiagramDataModel.refreshDataModelInSmartMode(d.builder)
    // Waits for one refresh that adds D to the graph and places it right of x = 400.
    waitFor { model.refreshes == 1 && d.builder.getNode(model.node("D")) != null && d.position("D").first > 400 }
    assertEquals(200.0 to 10.0, d.position("B"))

    // Once the builder is disposed, the refresh is skipped: the cursor is back to default and the
    // count stays at 1.
    Disposer.dispose(d.builder)
    DiagramDataModel.refreshDataModelInSmartMode(d.builder)
    assertEquals(Cursor.DEFAULT_CURSOR, d.builder.view.jComponent.cursor.type)
    assertEquals(1, model.refreshes)
  }
}
