// Stand-in for the host platform: whether the shared JavaScript runtime settings page is on
// (a host setting, the registry key `javascript.runtime.settings.page`, off by default).
package com.intellij.javascript.runtime.settings

import com.intellij.openapi.util.registry.Registry

fun isJavaScriptRuntimeSettingsPageEnabled(): Boolean = Registry.`is`("javascript.runtime.settings.page", false)

/** The JavaScript runtime a project uses; null until chosen, which the host treats as Node.js. */
@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.PROJECT)
class JSRuntimeConfiguration {
  var runtimeType: com.intellij.javascript.runtime.JSRuntimeType? = null

  companion object {
    @JvmStatic fun getInstance(project: com.intellij.openapi.project.Project): JSRuntimeConfiguration =
      project.getService(JSRuntimeConfiguration::class.java)
  }
}
