// Stand-in for the host platform: the host's action texts, answered with the action id, and how the host was started.
package com.intellij.idea

object ActionsBundle {
  @JvmStatic
  fun actionText(actionId: String): String = actionId
}

object AppMode {
  @JvmStatic
  fun isRunningFromDevBuild(): Boolean = System.getProperty("idea.is.dev.build").toBoolean()
}
