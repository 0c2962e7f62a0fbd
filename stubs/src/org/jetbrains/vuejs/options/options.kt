// Stand-in for the host platform: Vue language service settings.
package org.jetbrains.vuejs.options

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

enum class VueServiceSettings { AUTO, DISABLED }

/**
 * Kept in memory only; the platform persists these settings.
 */
@Service(Service.Level.PROJECT)
class VueSettings {
  var serviceType: VueServiceSettings = VueServiceSettings.AUTO
  var useTypesFromServer: Boolean = false
}

fun getVueSettings(project: Project): VueSettings = project.service()
