/*
 * Holds the persisted attach URL and the default WebSocket address on port 6499, which the editor
 * shows as its empty-state hint.
 */
@file:JvmName("BunAttachConfigurationOptionsKt")

package com.intellij.javascript.bun.runConfiguration.attach

import com.intellij.execution.configurations.LocatableRunConfigurationOptions

class BunAttachConfigurationOptions : LocatableRunConfigurationOptions() {
  var url by string()
}

internal const val DEFAULT_ATTACH_PORT: Int = 6499

internal const val DEFAULT_ATTACH_URL: String = "ws://localhost:$DEFAULT_ATTACH_PORT"
