/*
 * Builds the Database View's options menu as a single action group of toggle actions, each created
 * by `of` from a boolean property of DvMutableViewOptions, a name, a tooltip, the shared supplier
 * and a change callback. Each toggle finds its options through the supplier, which reads the
 * DatabaseView from the event's data context, and is given a callback that calls fireChanged on
 * those same options. Separators split the menu into sections for grouping, what to show and
 * details. Some toggles take a trailing update lambda that enables or hides them based on other
 * options or on the project's DvTreeStructureService.
 */
package com.intellij.database.view

import com.intellij.database.DatabaseBundle
import com.intellij.database.actions.DvOptionToggleAction.Companion.of
import com.intellij.database.console.DatabaseServiceViewContributor
import com.intellij.database.util.ApplicationFun
import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.database.view.structure.DvTreeStructureService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware

/**
 * Marked DumbAware so the platform keeps the group available while indexes are being built; all
 * child actions are created once, in the initializer.
 */
internal class DatabaseViewOptionsGroup : DefaultActionGroup(), DumbAware {
  init {
    // Returns null when the event carries no DatabaseView, so every toggle and every update check
    // below must cope with null options.
    val supplier = { event : AnActionEvent ->
      (event.getData(DatabaseView.DATABASE_VIEW_KEY))?.mutableViewOptions
    }
    // Shared change callback for most toggles; it does nothing when the supplier yields null.
    val fireChanged = { event : AnActionEvent ->
      supplier(event)?.fireChanged()
    }
    // addAll keeps the listed order, so the argument order is the menu order. The data-source
    // toggle is hidden while the tree structure context uses nice folders; a missing project,
    // service or context counts as not using them, so the toggle stays visible.
    addAll(Separator(DatabaseBundle.message("dv.option.separator.viewInGroups")), of(
      DvMutableViewOptions::groupDataSources,
      DatabaseBundle.message("dv.option.group.dataSources.name"),
      DatabaseBundle.message("dv.option.group.dataSources.tooltip"),
      supplier,
      {
        // Changing data-source grouping notifies options listeners and also refreshes the
        // project's database services view. The refresh is skipped when the event has no project.
        supplier(it)?.fireChanged()
        it.project?.let { DatabaseServiceViewContributor.refreshView(it) }
      }
    ) { it.presentation.isVisible = it.project?.service<DvTreeStructureService>()?.context?.useNiceFolders != true },
           of(
             DvMutableViewOptions::groupNamespaces,
             DatabaseBundle.message("dv.option.group.namespaces.name"),
             DatabaseBundle.message("dv.option.group.namespaces.tooltip"),
             supplier,
             fireChanged),
           of(
             DvMutableViewOptions::groupAuxiliaries,
             DatabaseBundle.message("dv.option.group.auxiliaries.name"),
             DatabaseBundle.message("dv.option.group.auxiliaries.tooltip"),
             supplier,
             fireChanged),
           of(
             DvMutableViewOptions::groupSchemaObjects,
             DatabaseBundle.message("dv.option.group.schemaObjects.name"),
             DatabaseBundle.message("dv.option.group.schemaObjects.tooltip"),
             supplier,
             fireChanged),
           of(
             DvMutableViewOptions::groupObjectElements,
             DatabaseBundle.message("dv.option.group.objectElements.name"),
             DatabaseBundle.message("dv.option.group.objectElements.tooltip"),
             supplier,
             fireChanged),
           Separator(),
           of(
             DvMutableViewOptions::separateRoutines,
             DatabaseBundle.message("dv.option.separate.routines.name"),
             DatabaseBundle.message("dv.option.separate.routines.tooltip"),
             supplier,
             fireChanged),
           of(
             DvMutableViewOptions::unnestMinors,
             DatabaseBundle.message("dv.option.unnest.minors.name"),
             DatabaseBundle.message("dv.option.unnest.minors.tooltip"),
             supplier,
             fireChanged) {
             // Enabled only when groupSchemaObjects is true. With null options, `== true` yields
             // false, so the toggle is disabled instead of throwing.
             val opts = supplier(it)
             it.presentation.isEnabled = opts?.groupSchemaObjects == true
           },
           of(
             DvMutableViewOptions::sortNatural,
             DatabaseBundle.message("dv.option.sort.natural.name"),
             DatabaseBundle.message("dv.option.sort.natural.tooltip"),
             supplier,
             fireChanged),
           of(
             DvMutableViewOptions::sortForest,
             DatabaseBundle.message("dv.option.sort.forest.name"),
             DatabaseBundle.message("dv.option.sort.forest.tooltip"),
             supplier,
             fireChanged),
           Separator(DatabaseBundle.message("dv.option.separator.whatToShow")),
           of(
             DvMutableViewOptions::showAllNamespaces,
             DatabaseBundle.message("dv.option.show.allNamespaces.name"),
             DatabaseBundle.message("dv.option.show.allNamespaces.tooltip"),
             supplier,
             fireChanged),
           of(
             DvMutableViewOptions::showEmptyGroups,
             DatabaseBundle.message("dv.option.show.emptyGroups.name"),
             DatabaseBundle.message("dv.option.show.emptyGroups.tooltip"),
             supplier,
             fireChanged) {
             // Enabled when either grouping option is on. For example, groupObjectElements false
             // and groupSchemaObjects true gives enabled, while both false or null options gives
             // disabled.
             val opts = supplier(it)
             it.presentation.isEnabled = opts?.groupObjectElements == true || opts?.groupSchemaObjects == true
           },
           of(
             DvMutableViewOptions::showIntermediate,
             DatabaseBundle.message("dv.option.show.intermediate.name"),
             DatabaseBundle.message("dv.option.show.intermediate.tooltip"),
             supplier,
             fireChanged),
           of(
             DvMutableViewOptions::showGenerated,
             DatabaseBundle.message("dv.option.show.generated.name"),
             DatabaseBundle.message("dv.option.show.generated.tooltip"),
             supplier,
             fireChanged),
           of(
             DvMutableViewOptions::showVirtuals,
             DatabaseBundle.message("dv.option.show.virtuals.name"),
             DatabaseBundle.message("dv.option.show.virtuals.tooltip"),
             supplier,
             fireChanged),
           Separator(DatabaseBundle.message("dv.option.separator.details")),
           of(
             DvMutableViewOptions::detailsComments,
             DatabaseBundle.message("dv.option.details.comments.name"),
             DatabaseBundle.message("dv.option.details.comments.tooltip"),
             supplier,
             fireChanged),
           of(
             DvMutableViewOptions::introLastTime,
             DatabaseBundle.message("dv.option.details.intro.lastTime.name"),
             DatabaseBundle.message("dv.option.details.intro.lastTime.tooltip"),
             supplier,
             fireChanged) {
             // Unlike most checks here, this one reads the view options held by the tree structure
             // context, not the event's options.
             val presentation = it.presentation
             val project = it.project
             val vo = project?.service<DvTreeStructureService>()?.context?.vo
             // Enabled only when withCommentsNotDetails is exactly false. A null project, service,
             // context or vo yields null, which is not equal to false, so the toggle is disabled.
             presentation.isEnabled = vo?.withCommentsNotDetails == false
           },
           of(
             DvMutableViewOptions::introLevel,
             DatabaseBundle.message("dv.option.details.intro.introLevel.name"),
             DatabaseBundle.message("dv.option.details.intro.introLevel.tooltip"),
             supplier,
             fireChanged) {
             // Enabled and visible only when the project has data sources that support multilevel.
             // Otherwise the toggle is removed from the menu rather than greyed out.
             val presentation = it.presentation
             val project = it.project
             presentation.setEnabledAndVisible(
               project?.service<DvTreeStructureService>()?.hasDataSourcesThatSupportMultilevel() == true)
           },
           of(
             DvMutableViewOptions::withDetailLevels,
             DatabaseBundle.message("dv.option.details.intro.detailLevel.name"),
             DatabaseBundle.message("dv.option.details.intro.detailLevel.tooltip"),
             supplier,
             fireChanged) {
             // Requires multilevel support plus either internal mode or the option already being
             // on. Outside internal mode, the user can only switch it off. After that, the next
             // update hides it because withDetailLevels is false.
             val opts = supplier(it)
             val presentation = it.presentation
             val project = it.project
             presentation.setEnabledAndVisible(
               project?.service<DvTreeStructureService>()?.hasDataSourcesThatSupportMultilevel() == true &&
               (ApplicationFun.isApplicationInternalMode() || opts?.withDetailLevels == true
               ))
           },
           of(
             DvMutableViewOptions::decorateForestBold,
             DatabaseBundle.message("dv.option.decorate.forest.bold.name"),
             DatabaseBundle.message("dv.option.decorate.forest.bold.tooltip"),
             supplier,
             fireChanged)
    )
  }
}
