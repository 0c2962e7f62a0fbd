/*
 * Names the Bun runtime with the id "bun" and a localized label. Run configuration setup compares
 * the project's runtime with this object.
 */
package com.intellij.javascript.bun.settings

import com.intellij.javascript.bun.BunBundle
import com.intellij.javascript.runtime.JSRuntimeType

object BunRuntimeType : JSRuntimeType {
    override val id: String
        get() = "bun"
    override val displayName: String
        get() = BunBundle.message("settings.bun.name")
}
