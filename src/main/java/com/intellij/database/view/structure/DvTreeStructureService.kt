package com.intellij.database.view.structure

import java.util.concurrent.CopyOnWriteArrayList

/** Structure of the database view tree of a project. */
class DvTreeStructureService {
  /** Context the tree was last built with; null until it is built. */
  @Volatile
  var context: DvTreeContext? = null

  /** Data sources shown in the tree. */
  val dataSources: MutableList<DvDataSource> = CopyOnWriteArrayList()

  /**
   * False when there are no data sources; iterates a snapshot, so adds during the check do not
   * disturb it.
   */
  fun hasDataSourcesThatSupportMultilevel(): Boolean = dataSources.any { it.supportsMultilevel }
}

/** What a tree was built with: the view options then in force and whether nice folders are used. */
class DvTreeContext(val vo: DvViewOptions, val useNiceFolders: Boolean)

/** View options as applied to a built tree. */
class DvViewOptions(val withCommentsNotDetails: Boolean)

/** A data source of the tree; [supportsMultilevel] when its database is introspected in several levels. */
class DvDataSource(val name: String, val supportsMultilevel: Boolean)
