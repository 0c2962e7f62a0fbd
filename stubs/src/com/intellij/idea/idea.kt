// Stand-in for the host platform: how the host was started.
package com.intellij.idea

object AppMode {
  @JvmStatic
  fun isRunningFromDevBuild(): Boolean = System.getProperty("idea.is.dev.build").toBoolean()
}
