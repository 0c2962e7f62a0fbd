/*
 * Looks up localized messages by key in the messages.ViteBundle resource and fills their
 * placeholders with the given parameters.
 */
package com.intellij.vite

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

/**
 * The name of the bundle resource file.
 */
@NonNls
private const val BUNDLE = "messages.ViteBundle"

object ViteBundle : DynamicBundle(BUNDLE) {
  /**
   * The spread operator passes each vararg as its own format argument rather than as one array.
   */
  @Nls
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
