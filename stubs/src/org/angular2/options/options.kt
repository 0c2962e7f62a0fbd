// Stand-in for the host platform: Angular language service settings.
package org.angular2.options

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

enum class AngularServiceSettings { DISABLED, AUTO }

/**
 * Kept in memory only; the platform persists these settings.
 */
@Service(Service.Level.PROJECT)
class AngularSettings {
  var serviceType: AngularServiceSettings = AngularServiceSettings.AUTO
  var useTypesFromServer: Boolean = false
}

fun getAngularSettings(project: Project): AngularSettings = project.service()
