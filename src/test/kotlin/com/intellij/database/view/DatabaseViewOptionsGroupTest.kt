/*
 * Exercises the DatabaseView.OptionsGroup action group against a DatabaseView: its menu in the
 * Database tool window, the order of its entries, how each toggle flips one flag of the view's
 * mutable options and notifies listeners, and how enablement depends on other flags, the tree
 * context and the data sources. Helpers build popup events whose data context carries the project
 * and, optionally, the view. They also find a toggle by its template text and read every Boolean
 * option by reflection, so a test can diff the options before and after an action.
 */
package com.intellij.database.view

import com.intellij.database.console.DatabaseServiceViewContributor
import com.intellij.database.view.structure.DvDataSource
import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.database.view.structure.DvTreeContext
import com.intellij.database.view.structure.DvTreeStructureService
import com.intellij.database.view.structure.DvViewOptions
import com.intellij.execution.services.ServiceEvent
import com.intellij.execution.services.ServiceEventListener
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JMenu
import javax.swing.JMenuItem
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties

class DatabaseViewOptionsGroupTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Lazy because JUnit injects the TempDir field only after the instance is built, and reading dir
   * in a plain initializer would hit the uninitialized lateinit.
   */
  private val project by lazy { Project("db", dir) }
  private val view = DatabaseView()
  /**
   * Most tests act on this standalone view's options; the first test reads the project's
   * DatabaseView service instead.
   */
  private val options = view.mutableViewOptions
  private val group = ActionManager.getInstance().getAction("DatabaseView.OptionsGroup") as ActionGroup

  /**
   * With withView = false, takeIf yields null for DATABASE_VIEW_KEY, so the third test can check
   * how toggles behave when no view is in the context.
   */
  private fun event(withView: Boolean = true): AnActionEvent = AnActionEvent.createEvent(
    SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(DatabaseView.DATABASE_VIEW_KEY, view.takeIf { withView }).build(),
    null, ActionPlaces.POPUP, ActionUiKind.POPUP, null)

  /**
   * single fails if zero or several toggles share the template text, so entry names must stay
   * unique.
   */
  private fun toggle(name: String) = group.getChildren(null).filterIsInstance<ToggleAction>().single { it.templateText == name }

  /**
   * Runs the toggle's update on a fresh event and returns (isEnabled, isVisible); for example,
   * false to true means the entry is shown but greyed out.
   */
  private fun shown(name: String) = event().also { toggle(name).update(it) }.presentation.let { it.isEnabled to it.isVisible }

  /**
   * Maps each mutable Boolean property of DvMutableViewOptions by name to its current value;
   * comparing two such maps shows exactly which flags an action changed.
   */
  private fun flags() = DvMutableViewOptions::class.memberProperties.filterIsInstance<KMutableProperty1<DvMutableViewOptions, Boolean>>()
    .associate { it.name to it.get(options) }

  @Test
  fun `the Database tool window shows the project's view, and its toolbar toggles the view's options`() {
    // The !! fails the test if no Database tool window is registered.
    val component = ToolWindowManager.getInstance(project).getToolWindow("Database")!!.contentManager.component
    // Recursively collects JMenu components; the cast assumes every non-menu component is a
    // Container.
    fun menus(c: Component): List<JMenu> = if (c is JMenu) listOf(c) else (c as Container).components.flatMap(::menus)
    val menu = menus(component).single()
    fun item(name: String): JMenuItem {
      // Setting isSelected false and then true opens the menu again, so each lookup reads the
      // items after the previous click.
      menu.isSelected = false
      menu.isSelected = true
      return menu.menuComponents.filterIsInstance<JMenuItem>().single { it.text == name }
    }
    val options = project.service<DatabaseView>().mutableViewOptions
    var changes = 0
    // Counts listener calls so the test can assert that one click fires exactly one change.
    options.addListener { changes++ }
    assertEquals("Database View Options", menu.text)
    // Unnest Minor Objects starts disabled because schema objects are not grouped yet; after the
    // Schema Objects click it must be enabled.
    assertFalse(item("Unnest Minor Objects").isEnabled)
    item("Schema Objects").doClick()
    assertTrue(options.groupSchemaObjects)
    assertEquals(1, changes)
    assertTrue(item("Schema Objects").isSelected && item("Unnest Minor Objects").isEnabled)
  }

  @Test
  fun `the menu holds the options in order and each toggle flips its own flag and fires the change`() {
    // An entry starting with -- is a separator followed by its title, if any; "--View in Groups"
    // is a titled separator and "--" an untitled one.
    assertEquals(listOf("--View in Groups", "Data Sources", "Namespaces", "Auxiliaries", "Schema Objects", "Object Elements", "--",
                        "Separate Procedures and Functions", "Unnest Minor Objects", "Natural Order", "Sort by Forest",
                        "--What to Show", "All Namespaces", "Empty Groups", "Intermediate Objects", "Generated Objects", "Virtual Objects",
                        "--Details", "Comments Instead of Details", "Last Introspection Time", "Introspection Level", "Detail Levels", "Bold Forest"),
                 group.getChildren(null).map { if (it is Separator) "--" + (it.text ?: "") else it.templateText })
    var changes = 0
    options.addListener { changes++ }
    // Performs each toggle once, in menu order, and finds the single flag it changed; single fails
    // if an action changed no flag or several.
    val flipped = group.getChildren(null).filterIsInstance<ToggleAction>().map { action ->
      val before = flags()
      action.actionPerformed(event())
      val changed = flags().entries.single { before[it.key] != it.value }
      // isSelected must report the flag's value after the flip.
      assertEquals(changed.value, action.isSelected(event()))
      changed.key
    }
    // The flag names match the toggle entries above one to one, in the same order.
    assertEquals(listOf("groupDataSources", "groupNamespaces", "groupAuxiliaries", "groupSchemaObjects", "groupObjectElements",
                        "separateRoutines", "unnestMinors", "sortNatural", "sortForest", "showAllNamespaces", "showEmptyGroups",
                        "showIntermediate", "showGenerated", "showVirtuals", "detailsComments", "introLastTime", "introLevel",
                        "withDetailLevels", "decorateForestBold"), flipped)
    // There are 19 toggles and each fires exactly one listener call.
    assertEquals(19, changes)
  }

  @Test
  fun `only data source grouping refreshes the services view, and without a database view toggles do nothing`() {
    val events = ArrayList<ServiceEvent>()
    // Collects the services view events published on the project's message bus.
    project.messageBus.connect().subscribe(ServiceEventListener.TOPIC, ServiceEventListener(events::add))
    // Toggling Namespaces publishes nothing; only Data Sources publishes an event, for
    // DatabaseServiceViewContributor.
    toggle("Namespaces").actionPerformed(event())
    assertEquals(emptyList<ServiceEvent>(), events)
    toggle("Data Sources").actionPerformed(event())
    assertEquals(listOf(DatabaseServiceViewContributor::class.java), events.map { it.contributorClass })

    // Without a view in the context, every toggle reports unselected, and performing it changes no
    // flag and publishes no further event.
    val before = flags()
    group.getChildren(null).filterIsInstance<ToggleAction>().forEach {
      assertEquals(false, it.isSelected(event(withView = false)))
      it.actionPerformed(event(withView = false))
    }
    assertEquals(before, flags())
    assertEquals(1, events.size)
    // Without a view, update leaves the toggle visible but disabled.
    assertEquals(false to true, event(withView = false).also { toggle("Unnest Minor Objects").update(it) }.presentation.let { it.isEnabled to it.isVisible })
  }

  @Test
  fun `unnesting and empty groups are enabled by the grouping of schema objects and object elements`() {
    // The rule checked below is that Unnest Minor Objects is enabled only by groupSchemaObjects,
    // while Empty Groups is enabled by either groupSchemaObjects or groupObjectElements.
    options.groupSchemaObjects = false
    options.groupObjectElements = false
    assertEquals(false to true, shown("Unnest Minor Objects"))
    assertEquals(false to true, shown("Empty Groups"))
    options.groupObjectElements = true
    assertEquals(false to true, shown("Unnest Minor Objects"))
    assertEquals(true to true, shown("Empty Groups"))
    options.groupObjectElements = false
    options.groupSchemaObjects = true
    assertEquals(true to true, shown("Unnest Minor Objects"))
    assertEquals(true to true, shown("Empty Groups"))
  }

  @Test
  fun `the tree context and the data sources decide data source grouping and the introspection details`() {
    val service = project.service<DvTreeStructureService>()
    // With the default context, Data Sources is enabled and shown, Last Introspection Time is
    // shown but disabled, and both introspection level entries are hidden.
    assertEquals(listOf(true to true, false to true, false to false, false to false),
                 listOf("Data Sources", "Last Introspection Time", "Introspection Level", "Detail Levels").map(::shown))
    // This context, without nice folders, enables both Data Sources and Last Introspection Time.
    service.context = DvTreeContext(DvViewOptions(withCommentsNotDetails = false), useNiceFolders = false)
    assertEquals(true to true, shown("Data Sources"))
    assertEquals(true to true, shown("Last Introspection Time"))
    // This context keeps Data Sources enabled but hides it, and disables Last Introspection Time.
    service.context = DvTreeContext(DvViewOptions(withCommentsNotDetails = true), useNiceFolders = true)
    assertEquals(true to false, shown("Data Sources"))
    assertEquals(false to true, shown("Last Introspection Time"))

    // A data source without multilevel support keeps Introspection Level hidden; adding one that
    // supports it shows and enables the entry.
    service.dataSources += DvDataSource("pg", supportsMultilevel = false)
    assertEquals(false to false, shown("Introspection Level"))
    service.dataSources += DvDataSource("oracle", supportsMultilevel = true)
    assertEquals(true to true, shown("Introspection Level"))
    // Detail Levels stays hidden until withDetailLevels is set or the application runs in internal
    // mode.
    assertEquals(false to false, shown("Detail Levels"))
    options.withDetailLevels = true
    assertEquals(true to true, shown("Detail Levels"))
    options.withDetailLevels = false
    val application = ApplicationManager.getApplication()
    application.isInternal = true
    try {
      assertEquals(true to true, shown("Detail Levels"))
    }
    finally {
      // Restores the normal mode even if the assertion fails, so later tests are not affected.
      application.isInternal = false
    }
  }
}
