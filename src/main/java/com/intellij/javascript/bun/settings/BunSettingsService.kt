/*
 * Stores per-project Bun settings in bun.xml under the name BunSettings. The state holds only the
 * Bun path, as a nullable string that stays null until one is saved.
 */
package com.intellij.javascript.bun.settings

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project

const val DEFAULT_BUN_PATH = "bun"

@Service(Service.Level.PROJECT)
@State(name = "BunSettings", storages = [Storage("bun.xml")])
class BunSettingsService : SimplePersistentStateComponent<BunSettingsService.BunSettingsState>(
    BunSettingsState()
) {
    class BunSettingsState : BaseState() {
        var bunPath by string()
    }

    companion object {
        /**
         * Returns the project-level instance, and throws through serviceNotFoundError when the
         * service cannot be obtained, so callers never get null.
         */
        fun getService(project: Project): BunSettingsService {
            return project.getService(BunSettingsService::class.java)
                ?: throw serviceNotFoundError(project, BunSettingsService::class.java)
        }
    }
}
