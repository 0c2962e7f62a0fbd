// Stand-in for the host platform: the providers of the Run Anything popup.
package com.intellij.ide.actions.runAnything.activity

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.Icon

interface RunAnythingProvider {
  /** The value this provider would run for the typed [pattern], or null when it does not handle it. */
  fun findMatchingValue(dataContext: DataContext, pattern: String): String?
  fun getIcon(value: String): Icon?

  companion object {
    val EP_NAME = ExtensionPointName<RunAnythingProvider>("com.intellij.runAnything.executionProvider")
  }
}
