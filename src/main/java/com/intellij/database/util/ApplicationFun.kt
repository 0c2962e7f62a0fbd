/*
 * Lets Java callers ask whether the application runs in internal mode.
 */
package com.intellij.database.util

import com.intellij.openapi.application.ApplicationManager

object ApplicationFun {
  @JvmStatic
  fun isApplicationInternalMode(): Boolean = ApplicationManager.getApplication().isInternal
}
