@file:JvmName("BunAttachConfigurationOptionsKt")

package com.intellij.javascript.bun.runConfiguration.attach

internal const val DEFAULT_ATTACH_PORT: Int = 6499

internal const val DEFAULT_ATTACH_URL: String = "ws://localhost:$DEFAULT_ATTACH_PORT"
