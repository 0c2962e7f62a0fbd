/*
 * Looks up messages by key in the messages.CodeWithMeBackendBundle resource bundle and fills in
 * the given parameters.
 */
package com.intellij.cwm.plugin

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CodeWithMeBackendBundle"

object CodeWithMeBackendBundle : DynamicBundle(BUNDLE) {
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
