/*
 * Resolves localized diagram strings from the messages.DiagramBundle resource bundle, formatting
 * them with the given parameters; message is static for Java callers.
 */
package com.intellij.uml.utils

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.DiagramBundle"

object DiagramBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
