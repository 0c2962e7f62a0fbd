/*
 * Identifies the Bun debug adapter by id "bun" and a localized display name.
 */
package com.intellij.javascript.bun

import com.intellij.platform.dap.DebugAdapterId

@Suppress("UnstableApiUsage")
object BunDebugAdapter : DebugAdapterId("bun", BunBundle.message("bun.debug.adapter.presentable.name"))
