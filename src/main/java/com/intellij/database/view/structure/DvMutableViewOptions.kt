/*
 * Holds the flags of a database view that the user can change, and the listeners to tell after a
 * change. Setting a flag notifies nobody. The code that changes flags must then call fireChanged,
 * which runs every listener in the order they were added.
 */
package com.intellij.database.view.structure

import java.util.concurrent.CopyOnWriteArrayList

/** The options of a database view the user can change; [fireChanged] tells its listeners after a change. */
class DvMutableViewOptions {
  var groupDataSources: Boolean = true
  var groupNamespaces: Boolean = false
  var groupAuxiliaries: Boolean = true
  var groupSchemaObjects: Boolean = false
  var groupObjectElements: Boolean = true
  var separateRoutines: Boolean = false
  var unnestMinors: Boolean = false
  var sortNatural: Boolean = true
  var sortForest: Boolean = false
  var showAllNamespaces: Boolean = false
  var showEmptyGroups: Boolean = false
  var showIntermediate: Boolean = false
  var showGenerated: Boolean = false
  var showVirtuals: Boolean = true
  var detailsComments: Boolean = false
  var introLastTime: Boolean = false
  var introLevel: Boolean = false
  var withDetailLevels: Boolean = false
  var decorateForestBold: Boolean = false

  /**
   * The copy-on-write list lets listeners be added while fireChanged is iterating. A listener
   * added during a pass does not run in that pass.
   */
  private val listeners = CopyOnWriteArrayList<Runnable>()

  /**
   * The same listener added twice runs twice on each fireChanged.
   */
  fun addListener(listener: Runnable) {
    listeners.add(listener)
  }

  fun fireChanged() {
    listeners.forEach(Runnable::run)
  }
}
