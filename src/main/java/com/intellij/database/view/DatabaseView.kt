package com.intellij.database.view

import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.openapi.actionSystem.DataKey

/** The project's database view, shown in the Database tool window; actions invoked from it find it under [DATABASE_VIEW_KEY]. */
class DatabaseView {
  /**
   * One options object per view; toggles change it in place.
   */
  val mutableViewOptions: DvMutableViewOptions = DvMutableViewOptions()

  companion object {
    // A field, not a getter, for Java callers.
    @JvmField
    val DATABASE_VIEW_KEY: DataKey<DatabaseView> = DataKey.create("DATABASE_VIEW")
  }
}
