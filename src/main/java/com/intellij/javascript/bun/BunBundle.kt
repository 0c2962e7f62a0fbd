/*
 * Looks up Bun messages by key in the messages.BunBundle resource bundle and formats them with the
 * given parameters.
 */
package com.intellij.javascript.bun

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.BunBundle"

object BunBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
