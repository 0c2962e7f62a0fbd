// Stand-in for the host platform: the host's action texts, answered with the action id.
package com.intellij.idea

object ActionsBundle {
  @JvmStatic
  fun actionText(actionId: String): String = actionId
}
