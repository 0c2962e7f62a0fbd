// Stand-in for the host platform: the Run Anything provider of a package manager command.
package com.intellij.lang.javascript.buildTools.npm

import com.intellij.ide.actions.runAnything.activity.RunAnythingProvider
import com.intellij.openapi.actionSystem.DataContext
import javax.swing.Icon

/** Offers what is typed in Run Anything when it starts with [helpCommand] (e.g. `npm install`), shown with [icon]. */
open class NpmRunAnythingProvider(val helpCommand: String, private val icon: Icon) : RunAnythingProvider {
  override fun findMatchingValue(dataContext: DataContext, pattern: String): String? =
    pattern.trim().takeIf { it == helpCommand || it.startsWith("$helpCommand ") }

  override fun getIcon(value: String): Icon = icon
}
