// Stand-in for the host platform: whether the shared JavaScript runtime settings page is on
// (a host setting, the registry key `javascript.runtime.settings.page`, off by default).
package com.intellij.javascript.runtime.settings

import com.intellij.openapi.util.registry.Registry

fun isJavaScriptRuntimeSettingsPageEnabled(): Boolean = Registry.`is`("javascript.runtime.settings.page", false)
