/*
 * Offers Bun as a JavaScript runtime choice. It reports BunRuntimeType as its type and builds a
 * new BunSettingsConfigurable for the given project each time one is requested.
 */
package com.intellij.javascript.bun.settings

import com.intellij.javascript.runtime.JSRuntimeProvider
import com.intellij.javascript.runtime.JSRuntimeType
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

class BunRuntimeProvider : JSRuntimeProvider {
    override val runtimeType: JSRuntimeType
        get() = BunRuntimeType

    override fun createSettingsConfigurable(project: Project): Configurable {
        return BunSettingsConfigurable(project)
    }
}
