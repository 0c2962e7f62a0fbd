/*
 * Supplies localized strings for the type engine widget: msg looks up a key in
 * messages.TypeEngineWidgetBundle and formats it with the given parameters.
 */
package com.intellij.webstorm.typeEngineWidget

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.TypeEngineWidgetBundle"

internal object TypeEngineWidgetBundle : DynamicBundle(BUNDLE)

@Nls
internal fun msg(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
  TypeEngineWidgetBundle.getMessage(key, *params)
