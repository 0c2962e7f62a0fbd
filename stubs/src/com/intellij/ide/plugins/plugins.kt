// Stand-in for the host platform: how the IDE was started.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic
  fun isRunningFromSources(): Boolean = System.getProperty("idea.running.from.sources").toBoolean()
}
