// Stand-in for the host platform: registry keys with the defaults the descriptor declares
// (`<registryKey key defaultValue/>`); a JVM system property of the key's name (`-D<key>=<value>`) wins over the
// default, a value set at run time over both.
package com.intellij.openapi.util.registry

import com.intellij.openapi.extensions.PluginDescriptor
import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  fun asString(): String = Registry.values[key] ?: System.getProperty(key)
                           ?: PluginDescriptor.extensions("com.intellij.registryKey").firstOrNull { it["key"] == key }?.get("defaultValue")
                           ?: throw MissingResourceException("Registry key $key is not defined", "Registry", key)

  fun asBoolean(): Boolean = asString().toBoolean()
  fun asInteger(): Int = asString().trim().toInt()

  fun setValue(value: String) {
    Registry.values[key] = value
  }
  fun setValue(value: Boolean) = setValue(value.toString())
  fun setValue(value: Int) = setValue(value.toString())

  fun resetToDefault() {
    Registry.values.remove(key)
  }
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()

  @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key)
  @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = runCatching { get(key).asBoolean() }.getOrDefault(defaultValue)
  @JvmStatic fun intValue(key: String): Int = get(key).asInteger()
  @JvmStatic fun intValue(key: String, defaultValue: Int): Int = runCatching { get(key).asInteger() }.getOrDefault(defaultValue)
  @JvmStatic fun stringValue(key: String): String = get(key).asString()
}
