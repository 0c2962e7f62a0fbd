/*
 * Looks up Docker messages by key in the messages.DockerBundle resource bundle and formats them
 * with the given parameters.
 */
package com.intellij.docker.i18n

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.DockerBundle"

object DockerBundle : DynamicBundle(BUNDLE) {
  @Nls
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
