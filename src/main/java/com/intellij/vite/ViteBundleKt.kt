package com.intellij.vite

import org.jetbrains.annotations.NonNls

/**
 * The name of the bundle resource file.
 */
@NonNls
private const val BUNDLE = "messages.ViteBundle"
